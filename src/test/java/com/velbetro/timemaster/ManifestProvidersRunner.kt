package com.velbetro.timemaster

import app.billing.model.SessionType
import app.billing.repository.BillingRepository
import app.settings.Settings
import app.timer.TimerDurations
import com.android.billingclient.api.BillingClient
import com.velbetro.timemaster.ui.MainApplication
import com.velbetro.timemaster.ui.activity.MainActivity
import org.greenrobot.eventbus.EventBus
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * The host's part: Robolectric leaves installContentProviders off, so the manifest's InitProvider
 * would not run before Application.onCreate as it does on a device. This switches it on, and
 * starts each test as a new process does, with the app's singletons empty and the billing
 * stand-in owning nothing.
 */
class ManifestProvidersRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val idle = sandbox.bootstrappedClass<Any>(SessionType::class.java).enumConstants.first { it.toString() == "Idl" }
        listOf(
            Triple(Settings::class.java, "instance", null), Triple(BillingRepository::class.java, "INSTANCE", null),
            Triple(EventBus::class.java, "defaultInstance", null), Triple(MainApplication::class.java, "isSplashShown", false),
            Triple(MainActivity::class.java, "alive", true), Triple(TimerDurations::class.java, "cycleCount", 0),
            Triple(TimerDurations::class.java, "currentState", idle), Triple(TimerDurations::class.java, "workCache", -1L),
            Triple(TimerDurations::class.java, "breakCache", -1L), Triple(TimerDurations::class.java, "longBreakCache", -1L),
            Triple(BillingClient::class.java, "ownedPurchasesForTest", emptyList<Any>())
        ).forEach { (cls, name, value) ->
            sandbox.bootstrappedClass<Any>(cls).getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

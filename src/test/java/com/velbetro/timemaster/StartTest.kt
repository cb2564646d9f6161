/*
 * Starts the app through its launcher intent and follows each started activity as the system
 * would. Every screen reached has its visible texts printed. texts() collects, depth first, the
 * non-blank text of each shown TextView, and the other test classes use it to check what a screen
 * displays. The two tests check that a first run goes from the slogan screen to the tutorial
 * guide, and a later run goes to the main screen.
 */
package com.velbetro.timemaster

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velbetro.timemaster.ui.MainApplication
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.TutorialGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the app as a device does and prints what each screen shows (the README's start command). */
fun launch(): Activity {
    val context = RuntimeEnvironment.getApplication()
    // The launcher activity is resolved from the manifest's launch intent; the !! fails if the
    // package has none.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return show(Robolectric.buildActivity(cls, intent).setup().get())
}

/** Opens the screen that [from] started last, as the system would. */
fun next(from: Activity): Activity {
    // Takes the next recorded started intent, so each started activity can be followed only once.
    val intent: Intent = shadowOf(from).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return show(Robolectric.buildActivity(cls, intent).setup().get())
}

/**
 * A view that is not shown hides its whole subtree. Buttons count because they are TextViews, and
 * texts come in child order.
 */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun show(activity: Activity): Activity {
    // Prints one line such as "[MainActivity] 30:00 | Start".
    println("[${activity.javaClass.simpleName}] " + texts(activity.window.decorView).joinToString(" | "))
    return activity
}

@RunWith(ManifestProvidersRunner::class)
class StartTest {
    @Test
    fun firstRunShowsSloganThenGuide() {
        val splash = launch()
        assertTrue(texts(splash.window.decorView).contains(splash.getString(com.xfanteam.timemaster.R.string.slogan)))
        splash.recreate()
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(next(splash) is TutorialGuideActivity)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun laterRunShowsMainScreenWithWorkTime() {
        // With the tutorial already seen, the splash leads to the main screen, which shows the
        // default 30-minute work time as "30:00".
        app.settings.Settings.getInstance().setShouldShowTutorialGuide(false)
        val splash = launch()
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        val main = next(splash)
        assertTrue(main is MainActivity)
        assertTrue(texts(main.window.decorView).contains("30:00"))
    }
}

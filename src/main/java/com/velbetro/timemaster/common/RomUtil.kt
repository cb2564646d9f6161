/*
 * Detects device traits by reading system properties through reflection and checking installed
 * packages through PackageManager. It combines both checks to test for a Huawei device.
 */
package com.velbetro.timemaster.common

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

object RomUtil {
    /**
     * SystemProperties is hidden from the public SDK, so it is reached by reflection. Any failure
     * prints the trace and returns null.
     */
    private fun getSystemProperty(propName: String): String? {
        var value: String? = null
        try {
            value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, propName) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.applicationContext.packageManager ?: return false
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * A non-empty EMUI version property settles the answer at once; otherwise the presence of the
     * Huawei system manager package decides it.
     */
    fun isHuaweiDevice(context: Context): Boolean {
        return if (TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
            isPackageInstalled(context, "com.huawei.systemmanager")
        } else {
            true
        }
    }
}

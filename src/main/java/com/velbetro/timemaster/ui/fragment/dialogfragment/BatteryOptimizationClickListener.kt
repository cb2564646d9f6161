/*
 * Positive-button handler that sends the user to the system prompt for exempting this app from
 * battery optimization.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.settings.Settings
import com.velbetro.timemaster.common.CrashReporter

class BatteryOptimizationClickListener(
    private val builder: AlertDialog.Builder,
    private val fragment: BatteryOptimizationDialogFragment)
    : DialogInterface.OnClickListener {

    @SuppressLint("BatteryLife")
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // The request-ignore action exists only from API 23 (M), so on older devices the click
        // does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${builder.context.packageName}")
        try {
            fragment.startActivity(intent)
        } catch (e: Exception) {
            // If starting the activity throws, the dialog is flagged never to show again and the
            // exception is reported.
            Settings.getInstance().setNeverShowIgnoringBatteryOptimization(true)
            CrashReporter.recordException(e)
        }
    }
}

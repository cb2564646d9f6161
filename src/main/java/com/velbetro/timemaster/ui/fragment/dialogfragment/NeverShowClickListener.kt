/*
 * Stateless singleton click handler that records in Settings that the battery optimization dialog
 * should not be shown again.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.content.DialogInterface
import app.settings.Settings

object NeverShowClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        Settings.getInstance().setNeverShowIgnoringBatteryOptimization(true)
    }
}

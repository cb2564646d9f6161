/*
 * Builds the alert that asks the user to ignore battery optimization, with three buttons. The
 * neutral button stores the never-show flag through NeverShowClickListener, and the negative
 * button just closes. The positive button hands off to BatteryOptimizationClickListener, which
 * launches the system request through this fragment.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.xfanteam.timemaster.R

class BatteryOptimizationDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): BatteryOptimizationDialogFragment {
            return BatteryOptimizationDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.dialog_title_ignore_battery_optimization)
        val appName = getString(R.string.app_name)
        // The app name fills three placeholders in the message string, so the same value is passed
        // three times.
        builder.setMessage(getString(R.string.dialog_content_ignore_battery_optimization,
            appName, appName, appName))
        builder.setNeutralButton(R.string.btn_never_show, NeverShowClickListener)
        builder.setNegativeButton(R.string.btn_cancel, null)
        builder.setPositiveButton(R.string.btn_confirm,
            BatteryOptimizationClickListener(builder, this))

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Time dialog for the break length. It accepts 0 to 90 inclusive, shows a toast for anything else,
 * and forwards valid values to the host activity if it implements SetBreakTimeDurationListener.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.widget.Toast
import com.xfanteam.timemaster.R

class SetBreakTimeDurationDialogFragment : SetTimeDialogFragment() {

    override fun onDurationSet(value: Int) {
        if (value < 0 || value > 90) {
            Toast.makeText(context, R.string.toast_invalid_break_time_duration, Toast.LENGTH_LONG).show()
            return
        }

        val parent = activity

        // A host that lacks the interface silently drops the value.
        if (parent is SetBreakTimeDurationListener) {
            parent.onBreakDurationSet(value)
        }
    }

    override val dialogTitle: String
        get() = getString(R.string.dialog_title_break_duration)

    interface SetBreakTimeDurationListener {
        fun onBreakDurationSet(minutes: Int)
    }
}

/*
 * Checks a work-session length entered in the shared time dialog. A value outside the limit gets a
 * toast, and a valid value goes to the host activity through SetWorkTimeDurationListener.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.widget.Toast
import com.xfanteam.timemaster.R

class SetWorkTimeDurationDialogFragment : SetTimeDialogFragment() {

    override fun onDurationSet(value: Int) {
        // Accepts 1..90 inclusive.
        if (1 > value || 90 < value) {
            // The method returns right after the toast, so an out-of-range value never reaches the
            // host, and the dialog is left to the base class.
            Toast.makeText(context, R.string.toast_invalid_work_time_duration, Toast.LENGTH_LONG).show()
            return
        }

        val parent = activity

        // Delivered only when the host activity implements the listener.
        if (parent is SetWorkTimeDurationListener) {
            parent.onWorkDurationChanged(value)
        }
    }

    override val dialogTitle: String
        get() = getString(R.string.dialog_title_work_duration)

    interface SetWorkTimeDurationListener {
        fun onWorkDurationChanged(minutes: Int)
    }
}

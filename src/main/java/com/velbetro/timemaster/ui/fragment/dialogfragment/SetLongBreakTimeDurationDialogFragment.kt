/*
 * Time dialog for the long break length. Unlike the short break, 0 is rejected, so only 1 to 90
 * passes, and valid values go to a host activity implementing SetLongBreakTimeDurationListener.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.widget.Toast
import com.xfanteam.timemaster.R

class SetLongBreakTimeDurationDialogFragment : SetTimeDialogFragment() {

    override fun onDurationSet(value: Int) {
        if (1 > value || 90 < value) {
            Toast.makeText(context, R.string.toast_invalid_long_break_time_duration, Toast.LENGTH_LONG).show()
            return
        }

        val parent = activity

        // Otherwise the value is dropped without notice.
        if (parent is SetLongBreakTimeDurationListener) {
            parent.onLongBreakDurationSet(value)
        }
    }

    override val dialogTitle: String
        get() = getString(R.string.dialog_title_long_break_duration)

    interface SetLongBreakTimeDurationListener {
        fun onLongBreakDurationSet(minutes: Int)
    }
}

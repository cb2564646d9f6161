/*
 * Count dialog for the number of work sessions before a long break. Only 2 to 8 inclusive is
 * accepted, so 1 or 9 shows a toast, and accepted counts go to a host implementing
 * SetWorkSessionsBeforeLongBreakListener.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.widget.Toast
import com.xfanteam.timemaster.R

class SetWorkSessionsBeforeLongBreakDialogFragment : SetTimeDialogFragment() {

    override fun onDurationSet(value: Int) {
        if (2 > value || 8 < value) {
            Toast.makeText(context, R.string.toast_invalid_work_sessions, Toast.LENGTH_LONG).show()
            return
        }

        val parent = activity

        // Hosts that do not implement it never receive the count.
        if (parent is SetWorkSessionsBeforeLongBreakListener) {
            parent.onWorkSessionsSet(value)
        }
    }

    override val dialogTitle: String
        get() = getString(R.string.dialog_title_work_sessions_before_long_break)

    interface SetWorkSessionsBeforeLongBreakListener {
        fun onWorkSessionsSet(count: Int)
    }
}

/*
 * Base numeric-input dialog whose subclasses supply the title and the validation in onDurationSet.
 * onCreateDialog inflates a single text field and wires confirm and cancel buttons. These parse
 * the field's text and pass the number to onDurationSet or onDurationCancelled.
 */
package com.velbetro.timemaster.ui.fragment.dialogfragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.xfanteam.timemaster.R
import android.content.DialogInterface

abstract class SetTimeDialogFragment : DialogFragment() {

    abstract fun onDurationSet(value: Int)

    open fun onDurationCancelled(value: Int) {}

    abstract val dialogTitle: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_view_set_time, null)

        val timeDuration = view.findViewById<EditText>(R.id.et_time_duration)

        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(dialogTitle)
        builder.setView(view)
        // An empty field skips the callback. Otherwise the text is parsed as an Int, so "25" gives
        // 25.
        builder.setPositiveButton(R.string.btn_confirm, DialogInterface.OnClickListener { dialog, _ ->
            if (timeDuration.text.isEmpty()) return@OnClickListener
            onDurationSet(timeDuration.text.toString().toInt())
            dialog.dismiss()
        })
        // Cancel also skips its callback on empty input, and the default onDurationCancelled
        // ignores the value.
        builder.setNegativeButton(R.string.btn_cancel, DialogInterface.OnClickListener { dialog, _ ->
            if (timeDuration.text.isEmpty()) return@OnClickListener
            onDurationCancelled(timeDuration.text.toString().toInt())
            dialog.dismiss()
        })

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

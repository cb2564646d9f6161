package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.xfanteam.timemaster.R

/**
 * A title and a switch. A user toggle asks the listener's interceptCheckedChange first, and a
 * refused change puts the switch back without onCheckedChanged.
 */
class TextSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface CheckedChangeListener {
        fun interceptCheckedChange(switch: TextSwitch, isChecked: Boolean): Boolean = true

        fun onCheckedChanged(switch: TextSwitch, isChecked: Boolean)
    }

    val title: TextView

    private val switchButton: SwitchCompat

    private var listener: CheckedChangeListener? = null

    // Set while the switch is changed from code, so the listener is not told
    private var silent = false

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_text_switch, this)
        title = rootView.findViewById(R.id.tv_title)
        switchButton = rootView.findViewById(R.id.switch_button)
        switchButton.setOnCheckedChangeListener { _, isChecked ->
            val listener = this.listener
            if (silent || listener == null) return@setOnCheckedChangeListener
            if (listener.interceptCheckedChange(this, isChecked)) {
                listener.onCheckedChanged(this, isChecked)
            } else {
                setSwitchChecked(!isChecked)
            }
        }
        setOnClickListener { switchButton.toggle() }
    }

    fun setOnCheckedChangeListener(listener: CheckedChangeListener) {
        this.listener = listener
    }

    /**
     * Sets the switch without telling the listener.
     */
    fun setSwitchChecked(checked: Boolean) {
        silent = true
        switchButton.isChecked = checked
        silent = false
    }

    /**
     * Sets the switch without the listener, e.g. once a warning dialog has been confirmed.
     */
    fun setCheckedDirectly(checked: Boolean) {
        setSwitchChecked(checked)
    }
}

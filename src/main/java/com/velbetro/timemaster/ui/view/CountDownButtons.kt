/*
 * Inflates the six count-down buttons and routes each click to the listener. setCurrentState alone
 * decides which buttons are visible, from the state code and the long-break settings. Settings are
 * read again on every call, so visibility follows setting changes only when the state is pushed
 * again.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import app.settings.Settings
import app.timer.TimerDurations

import com.xfanteam.timemaster.R

/**
 * Shows only the buttons the count down state allows, using the service's state codes.
 */
class CountDownButtons @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface CountDownButtonsListener {
        fun onWorkClick()
        fun onBreakClick()
        fun onLongBreakClick()
        fun onPauseClick()
        fun onResumeClick()
        fun onStopClick()
    }

    private var listener: CountDownButtonsListener? = null

    private val workButton: Button

    private val breakButton: Button

    private val longBreakButton: Button

    private val pauseButton: Button

    private val resumeButton: Button

    private val stopButton: Button

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_count_down_buttons, this)
        workButton = rootView.findViewById(R.id.btn_work)
        breakButton = rootView.findViewById(R.id.btn_break)
        longBreakButton = rootView.findViewById(R.id.btn_long_break)
        pauseButton = rootView.findViewById(R.id.btn_pause)
        resumeButton = rootView.findViewById(R.id.btn_resume)
        stopButton = rootView.findViewById(R.id.btn_stop)
        // Clicks made before setCountButtonsListener is called are dropped by the safe call.
        workButton.setOnClickListener { listener?.onWorkClick() }
        breakButton.setOnClickListener { listener?.onBreakClick() }
        longBreakButton.setOnClickListener { listener?.onLongBreakClick() }
        pauseButton.setOnClickListener { listener?.onPauseClick() }
        resumeButton.setOnClickListener { listener?.onResumeClick() }
        stopButton.setOnClickListener { listener?.onStopClick() }
    }

    fun setCountButtonsListener(listener: CountDownButtonsListener) {
        this.listener = listener
    }

    /**
     * code: -1 idle, 1 started, 2 paused, 3 resumed, 4 stopped, 5 finished. Idle, stopped and
     * finished offer work plus long break where the finish notification offers it, else break.
     */
    fun setCurrentState(code: Int) {
        val running = code == 1 || code == 3
        val paused = code == 2
        // A code outside the listed ones leaves running, paused and choosing all false, so every
        // button is hidden.
        val choosing = code == -1 || code == 4 || code == 5
        // A long break is due only when long breaks are enabled and the configured session count
        // equals TimerDurations.cycleCount exactly. For example, a setting of 4 with cycleCount 4
        // offers long break, while cycleCount 3 or 5 offers a normal break.
        val longBreakDue = Settings.getInstance().isLongBreak() &&
                Settings.getInstance().getWorkSessionsBeforeLongBreak() == TimerDurations.cycleCount
        pauseButton.visibility = visibleIf(running)
        resumeButton.visibility = visibleIf(paused)
        // Stop stays available both while running and while paused.
        stopButton.visibility = visibleIf(running || paused)
        workButton.visibility = visibleIf(choosing)
        // When choosing, exactly one of long break and break is shown, because the two conditions
        // are complements.
        longBreakButton.visibility = visibleIf(choosing && longBreakDue)
        breakButton.visibility = visibleIf(choosing && !longBreakDue)
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
     */
    private fun visibleIf(shown: Boolean): Int = if (shown) View.VISIBLE else View.GONE
}

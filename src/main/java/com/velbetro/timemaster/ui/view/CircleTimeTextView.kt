/*
 * setTotalTime stores the session length and shows it full. updateTime derives the arc share from
 * the seconds left, and showTime clamps both values and triggers a redraw. onDraw paints a full
 * track circle, then an arc for the remaining share. The running flag gates only the tap: start
 * sets it and notifies the listener, while stop, reset and setInitialState change it silently.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.xfanteam.timemaster.R

import java.util.Locale

/**
 * Shows the time left as mm:ss inside a circle whose arc is the share of the session left.
 * A tap while not running starts the count down through the listener.
 */
class CircleTimeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class IndicatorType { Work, Break }

    interface TimeTextListener {
        fun onTimeTextClick()
    }

    private val timeView: TextView

    /**
     * Converts 8 dp to pixels, so at density 2 the stroke is 16 px. Both paints and the radius
     * calculation in onDraw use this value.
     */
    private val strokeWidth = 8 * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleTimeTextView.strokeWidth
        color = ContextCompat.getColor(context, R.color.circle_track)
    }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleTimeTextView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.circle_work)
    }

    private val arcBounds = RectF()

    private var listener: TimeTextListener? = null

    private var totalTime = 0L

    // Share of the session left, from 0 to 1
    private var share = 1f

    private var running = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_circle_time_text, this)
        timeView = findViewById(R.id.tv_time)
        // A FrameLayout skips onDraw by default, so without this the circle and arc would never be
        // drawn.
        setWillNotDraw(false)
        setOnClickListener {
            if (!running) start()
        }
    }

    fun setFanCircleTextViewListener(listener: TimeTextListener) {
        this.listener = listener
    }

    /**
     * Shows the whole of ms and a full arc.
     */
    fun setTotalTime(ms: Long) {
        totalTime = ms
        // Integer division truncates, so 1500 ms shows as 00:01.
        showTime(ms / 1000, 1f)
    }

    fun start() {
        running = true
        listener?.onTimeTextClick()
    }

    fun stop() {
        running = false
    }

    fun reset() {
        running = false
        showTime(totalTime / 1000, 1f)
    }

    /**
     * Marks the view running or not without calling the listener.
     */
    fun setInitialState(running: Boolean) {
        this.running = running
    }

    fun updateTime(leftSeconds: Long, totalMs: Long) {
        // For example, 90 seconds left of 300000 ms gives 90000 / 300000 = 0.3. A totalMs of zero
        // or less gives share 0 instead of dividing by zero. The stored totalTime is not used
        // here.
        showTime(leftSeconds, if (totalMs > 0) leftSeconds * 1000f / totalMs else 0f)
    }

    fun setIndicator(type: IndicatorType) {
        val colorRes = when (type) {
            IndicatorType.Work -> R.color.circle_work
            IndicatorType.Break -> R.color.circle_break
        }
        arcPaint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    private fun showTime(seconds: Long, share: Float) {
        // Negative seconds show as 00:00. Minutes are not capped, so 125 gives "02:05" and 6000
        // gives "100:00".
        val s = seconds.coerceAtLeast(0)
        timeView.text = String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        this.share = share.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke straddles the path, so the stroke width is subtracted to keep the ring
        // inside the view. A 200 px square with a 16 px stroke gives radius 92. A view too small
        // for the stroke draws nothing.
        val radius = (minOf(width, height) - strokeWidth) / 2
        if (radius <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, radius, trackPaint)
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // Starting at -90 degrees puts the arc's start at the top, and it sweeps clockwise. A
        // share of 0.3 sweeps 108 degrees.
        canvas.drawArc(arcBounds, -90f, 360f * share, false, arcPaint)
    }
}

/*
 * Shows a horizontal row of indicator icons, one per work session, each tinted by progress. The
 * view owns a RecyclerView whose private adapter holds the session count, the current index and a
 * running flag. Both public methods forward to the adapter, and every change rebinds all items.
 * Sessions before the current index are tinted done. The current session is tinted running only
 * while the flag is set; otherwise it is undone, like the later sessions.
 */
package com.velbetro.timemaster.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xfanteam.timemaster.R

class WorkSessionIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val adapter: SessionIndicatorAdapter = SessionIndicatorAdapter()

    init {
        // Built in code rather than from a layout, and sized to wrap its items.
        val recyclerView = RecyclerView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val linearLayoutManager = LinearLayoutManager(context)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            layoutManager = linearLayoutManager
            // The this@ qualifier is needed because inside apply a bare adapter would refer to the
            // RecyclerView's own property.
            adapter = this@WorkSessionIndicatorView.adapter
        }
        addView(recyclerView)
    }

    /**
     * Sets the count and the highlighted index together. An index at or past the count marks every
     * item done.
     */
    fun updateProgress(currentIndex: Int, sessionCount: Int) {
        adapter.setProgress(currentIndex, sessionCount)
    }

    fun setWorkSessionRunning(running: Boolean) {
        adapter.setRunning(running)
    }

    private class SessionIndicatorAdapter : RecyclerView.Adapter<SessionIndicatorAdapter.IndicatorViewHolder>() {
        private var sessionCount: Int = 0
        private var currentIndex: Int = 0
        private var running: Boolean = false

        /**
         * One item per session, so a count of zero shows no icons.
         */
        override fun getItemCount(): Int = sessionCount

        override fun onBindViewHolder(holder: IndicatorViewHolder, position: Int) {
            val context = holder.itemView.context
            if (running) {
                when {
                    // With four sessions, currentIndex 2 and running set: positions 0 and 1 are
                    // done, 2 is running and 3 is undone.
                    position <= currentIndex - 1 -> holder.indicator.setColorFilter(
                        ContextCompat.getColor(context, R.color.work_session_done)
                    )
                    position == currentIndex -> holder.indicator.setColorFilter(
                        ContextCompat.getColor(context, R.color.work_session_running)
                    )
                    else -> holder.indicator.setColorFilter(
                        ContextCompat.getColor(context, R.color.work_session_undone)
                    )
                }
            } else {
                // When not running, the current position counts as undone, so with currentIndex 2
                // only positions 0 and 1 show done.
                if (position <= currentIndex - 1) {
                    holder.indicator.setColorFilter(
                        ContextCompat.getColor(context, R.color.work_session_done)
                    )
                } else {
                    holder.indicator.setColorFilter(
                        ContextCompat.getColor(context, R.color.work_session_undone)
                    )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndicatorViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_work_session_indicator, parent, false)
            return IndicatorViewHolder(itemView)
        }

        fun setProgress(currentIndex: Int, sessionCount: Int) {
            this.currentIndex = currentIndex
            this.sessionCount = sessionCount
            // Rebinds every item, because a new index or count can change the colour at any
            // position.
            notifyDataSetChanged()
        }

        fun setRunning(running: Boolean) {
            this.running = running
            notifyDataSetChanged()
        }

        class IndicatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Finds the icon once per holder, so each bind can tint it without searching the view
             * tree again.
             */
            val indicator: ImageView = itemView.findViewById(R.id.iv_work_session)
        }
    }
}

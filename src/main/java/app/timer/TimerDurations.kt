/*
 * Holds process-wide timer state: cached durations for each session type, the cycle counter read
 * by NotificationHelper, and the current session type. getDuration reads Settings only once per
 * type, so clearCache must be called after duration settings change or stale values are returned.
 * getCurrentDuration always reads Settings directly.
 */
package app.timer

import android.content.Context
import app.billing.model.SessionType
import app.settings.Settings

object TimerDurations {

    /**
     * -1 marks a duration that has not been loaded. A stored negative value would be read again
     * from Settings on every call.
     */
    private var workCache = -1L
    private var breakCache = -1L
    private var longBreakCache = -1L

    var cycleCount: Int = 0

    var currentState: SessionType = SessionType.Idl

    /**
     * Idl has no duration, so it throws instead of returning a value.
     */
    fun getDuration(context: Context, state: SessionType): Long {
        when (state) {
            SessionType.Work -> {
                if (workCache < 0) {
                    workCache = Settings.getInstance().getWorkTimeDuration()
                }
                return workCache
            }
            SessionType.Break -> {
                if (breakCache < 0) {
                    breakCache = Settings.getInstance().breakTimeDuration
                }
                return breakCache
            }
            SessionType.LongBreak -> {
                if (longBreakCache < 0) {
                    longBreakCache = Settings.getInstance().longBreakDuration
                }
                return longBreakCache
            }
            else -> throw IllegalArgumentException("state can not be Idl")
        }
    }

    /**
     * Uses the state saved in Settings rather than currentState, bypasses the cache, and returns
     * -1 for Idl.
     */
    fun getCurrentDuration(context: Context): Long {
        val state = Settings.getInstance().getCurrentState()
        return when (state) {
            SessionType.Work -> Settings.getInstance().getWorkTimeDuration()
            SessionType.Break -> Settings.getInstance().breakTimeDuration
            SessionType.LongBreak -> Settings.getInstance().longBreakDuration
            else -> -1
        }
    }

    fun clearCache()  {
        workCache = -1L
        breakCache = -1L
        longBreakCache = -1L
    }
}

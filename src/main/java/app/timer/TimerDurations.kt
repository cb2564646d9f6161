package app.timer

import android.content.Context
import app.billing.model.SessionType
import app.settings.Settings

object TimerDurations {

    private var workCache = -1L
    private var breakCache = -1L
    private var longBreakCache = -1L

    var cycleCount: Int = 0

    var currentState: SessionType = SessionType.Idl

    fun getDuration(context: Context, state: SessionType): Long {
        when (state) {
            SessionType.Work -> {
                if (workCache < 0) {
                    workCache = Settings.instance.workTimeDuration
                }
                return workCache
            }
            SessionType.Break -> {
                if (breakCache < 0) {
                    breakCache = Settings.instance.breakTimeDuration
                }
                return breakCache
            }
            SessionType.LongBreak -> {
                if (longBreakCache < 0) {
                    longBreakCache = Settings.instance.longBreakDuration
                }
                return longBreakCache
            }
            else -> throw IllegalArgumentException("state can not be Idl")
        }
    }

    fun getCurrentDuration(context: Context): Long {
        val state = Settings.instance.currentState
        return when (state) {
            SessionType.Work -> Settings.instance.workTimeDuration
            SessionType.Break -> Settings.instance.breakTimeDuration
            SessionType.LongBreak -> Settings.instance.longBreakDuration
            else -> -1
        }
    }

    fun clearCache()  {
        workCache = -1L
        breakCache = -1L
        longBreakCache = -1L
    }
}

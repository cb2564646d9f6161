/*
 * Immutable capture of timer state code, session mode and remaining seconds.
 */
package app.session

import app.billing.model.SessionType

class TimerSnapshot(
    val timerState: Int,
    val currentModeState: SessionType,
    val leftSeconds: Long
)

/*
 * Forwards a caught throwable to Firebase Crashlytics as a recorded, non-fatal exception.
 */
package com.velbetro.timemaster.common

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    fun recordException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}

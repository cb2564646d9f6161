package com.velbetro.timemaster.common

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun recordException(throwable: Throwable) {
    FirebaseCrashlytics.getInstance().recordException(throwable)
}

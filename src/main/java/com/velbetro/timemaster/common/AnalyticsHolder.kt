/*
 * Holds one process-wide FirebaseAnalytics instance; init must run before getAnalytics, which
 * otherwise throws NullPointerException.
 */
package com.velbetro.timemaster.common

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHolder {
    private var analytics: FirebaseAnalytics? = null

    fun getAnalytics(): FirebaseAnalytics =
        analytics ?: throw NullPointerException("Call init method first")

    fun init(appContext: Context) {
        analytics = FirebaseAnalytics.getInstance(appContext)
    }
}

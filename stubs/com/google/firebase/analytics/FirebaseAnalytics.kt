// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): no package registry here
// serves it and there is no analytics server, so events are only written to the log. It also keeps
// the application Context the app hands it at start-up, for the Remote Config stand-in.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        internal var applicationContext: Context? = null

        fun getInstance(context: Context): FirebaseAnalytics {
            applicationContext = context.applicationContext
            return instance
        }
    }
}

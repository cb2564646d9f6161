// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): no package registry here
// serves it and there is no Remote Config server. It reads the defaults XML for real (with the
// Context the app handed FirebaseAnalytics at start-up); a fetch always fails, so nothing is ever
// activated and getString gives the default, else "". Tasks are the real play-services-tasks ones.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()

    // Reads a <defaultsMap> of <entry><key>k</key><value>v</value></entry>.
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val context = FirebaseAnalytics.applicationContext
            ?: return Tasks.forException(IllegalStateException("No Context: FirebaseAnalytics.getInstance(context) was not called"))
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "entry") {
                        key = null
                        value = null
                    }
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) {
                        defaults[key] = value ?: ""
                    }
                    tag = null
                }
            }
            event = parser.next()
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> = Tasks.forException(IOException("No Remote Config server"))

    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

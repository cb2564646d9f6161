/*
 * Reads string values from Firebase Remote Config, which is set up once with XML defaults on first
 * use of the object. A debug flag in Settings sends reads to keys prefixed with "test_".
 * fetchAndActivate reports its success to a callback.
 */
package com.velbetro.timemaster.common

import app.settings.Settings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.xfanteam.timemaster.R

object RemoteConfigHelper {

    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance().apply {
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()

        setDefaultsAsync(R.xml.remote_config_defaults)

        setConfigSettingsAsync(configSettings)
    }

    private fun fetchRemoteString(key: String): String {
        // In debug mode "subscription_products" is read as "test_subscription_products".
        return if (Settings.getInstance().isFrcDebug()) {
            remoteConfig.getString("test_$key")
        } else {
            remoteConfig.getString(key)
        }
    }

    fun getSubscriptionProducts(): String {
        return fetchRemoteString("subscription_products")
    }

    fun fetchAndActivate(block: (Boolean) -> Unit) {
        // The callback gets false when the fetch fails; getString then returns previously
        // activated values or the defaults.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            block.invoke(task.isSuccessful)
        }
    }
}

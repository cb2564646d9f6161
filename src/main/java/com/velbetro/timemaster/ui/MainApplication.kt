package com.velbetro.timemaster.ui

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import app.settings.Settings
import app.timer.VersionMigrator
import com.velbetro.timemaster.common.Logger
import com.velbetro.timemaster.common.RemoteConfigHelper

/**
 * InitProvider has already run Settings.init and AnalyticsHolder.init before onCreate.
 */
class MainApplication : Application() {

    companion object {
        // Set by SplashActivity, so the splash shows once per process.
        var isSplashShown = false
    }

    override fun onCreate() {
        super.onCreate()
        migrateVersion()
        RemoteConfigHelper.fetchAndActivate { activated ->
            Logger.logDebug("MainApplication", "remote config activated: $activated")
        }
    }

    /**
     * A first install only records the version code; an older stored code is migrated once, and
     * migrate stores the new code itself.
     */
    private fun migrateVersion() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val newVersion = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        val settings = Settings.getInstance()

        if (settings.isFreshInstall()) {
            settings.setVersionCode(newVersion)
            return
        }

        val oldVersion = settings.getVersionCode()
        if (oldVersion < newVersion) {
            VersionMigrator().migrate(this, oldVersion, newVersion)
        }
    }
}

/*
 * Runs one-time upgrade steps chosen by the previously installed version code, after recording
 * both codes in Settings. Every threshold block is checked independently, so an upgrade from
 * version 17 runs all four blocks in order, while one from 24 only clears the tutorial flag.
 */
package app.timer

import android.app.Application
import app.settings.Settings

class VersionMigrator {
    fun migrate(application: Application, oldVersion: Int, newVersion: Int) {

        Settings.getInstance().setLastVersionCode(oldVersion)
        Settings.getInstance().setVersionCode(newVersion)

        if (oldVersion < 18) {
            NotificationHelper().deleteLegacyChannels(application)
        }

        // Reads the old shared ringtone before splitting it into separate work and break settings.
        // A null name or URI leaves the new settings untouched.
        if (oldVersion < 19) {
            NotificationHelper().deleteImportantChannel(application)

            val uri = Settings.getInstance().notificationRingtoneUri
            if (uri != null) {
                Settings.getInstance().setWorkDoneRingtoneUri(uri)
                Settings.getInstance().setBreakDoneRingtoneUri(uri)
            }
            val name = Settings.getInstance().notificationRingtoneName
            if (name != null) {
                Settings.getInstance().setWorkDoneRingtoneName(name)
                Settings.getInstance().setBreakDoneRingtoneName(name)
            }
        }

        // Every channel is removed here, and no channel exists again until createChannels is
        // called.
        if (oldVersion < 22) {
            NotificationHelper().deleteAllChannels(application)
        }

        // Users upgrading from any version below 25 are not shown the tutorial guide.
        if (oldVersion < 25) {
            Settings.getInstance().setShouldShowTutorialGuide(false)
        }
    }
}

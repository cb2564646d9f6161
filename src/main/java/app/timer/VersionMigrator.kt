package app.timer

import android.app.Application
import app.settings.Settings

class VersionMigrator {
    fun migrate(application: Application, oldVersion: Int, newVersion: Int) {

        Settings.instance.lastVersionCode = oldVersion
        Settings.instance.versionCode = newVersion

        if (oldVersion < 18) {
            NotificationHelper().deleteLegacyChannels(application)
        }

        if (oldVersion < 19) {
            NotificationHelper().deleteImportantChannel(application)

            val uri = Settings.instance.notificationRingtoneUri
            if (uri != null) {
                Settings.instance.workDoneRingtoneUri = uri
                Settings.instance.breakDoneRingtoneUri = uri
            }
            val name = Settings.instance.notificationRingtoneName
            if (name != null) {
                Settings.instance.workDoneRingtoneName = name
                Settings.instance.breakDoneRingtoneName = name
            }
        }

        if (oldVersion < 22) {
            NotificationHelper().deleteAllChannels(application)
        }

        if (oldVersion < 25) {
            Settings.instance.shouldShowTutorialGuide = false
        }
    }
}

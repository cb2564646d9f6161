/*
 * Works the settings screens through real clicks and dialogs, then checks what was stored through
 * Settings and the "time_master" preferences. This covers durations and switches with their
 * warnings, the ranges of the time dialogs, the done ringtone chooser backed by a local media
 * provider, the battery optimization prompt, the about and red packet screens, version migration,
 * ad banners and state codes. After every UI step the helpers idle the main looper so posted work,
 * fragment transactions and dialogs settle before anything is read. Starting the next screen goes
 * through next() from StartTest.kt, which opens whatever activity the current one last started.
 */
package com.velbetro.timemaster

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.billing.model.SessionType
import app.settings.Settings
import app.timer.NotificationHelper
import app.timer.TimerDurations
import app.timer.VersionMigrator
import com.google.android.gms.ads.AdView
import com.velbetro.timemaster.ui.MainApplication
import com.velbetro.timemaster.ui.activity.ChooseNotificationRingtoneActivity
import com.velbetro.timemaster.ui.activity.HowToUseActivity
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.PrivacyPolicyActivity
import com.velbetro.timemaster.ui.activity.SettingActivity
import com.velbetro.timemaster.ui.activity.TroubleshootingActivity
import com.velbetro.timemaster.ui.fragment.DonateFragment
import com.velbetro.timemaster.ui.fragment.RedPacketFragment
import com.xfanteam.timemaster.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ManifestProvidersRunner::class)
class SettingsTest {
    /** The host's part: a device's media sounds, one internal notification sound and no external ones. */
    class MediaSounds : ContentProvider() {
        /**
         * Reports the provider as created so it can serve queries.
         */
        override fun onCreate() = true
        /**
         * Returns a cursor with the caller's own projection. Only URIs with an "internal" path
         * segment get a row: id 7 and the name "Chime". addRow needs one value per column, so the
         * query must ask for exactly four columns, in an order that matches this row.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { if ("internal" in uri.pathSegments) addRow(arrayOf<Any>(7, "Chime", "Chime", "chime")) }
        /**
         * Type, insert, delete and update do nothing here; the chooser only queries.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Each of these is read again on every use instead of being kept in a field, so values always
     * come from the current sandbox and the current Settings instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = Settings.getInstance()
    /**
     * Mode 0 is MODE_PRIVATE; tests read and write raw keys in this file to check what Settings
     * stores.
     */
    private val prefs get() = app.getSharedPreferences("time_master", 0)
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Runs every task that is due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup() creates, starts, resumes and shows the activity; the idle lets anything it posted
     * run.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().also { idle() }
    /**
     * Clicks the view, idles so the click's posted work runs, then opens the activity it started
     * and idles again. It fails if the click started no activity.
     */
    private fun tap(a: Activity, id: Int): Activity {
        a.findViewById<View>(id).performClick()
        idle()
        return next(a).also { idle() }
    }
    /**
     * Finds the dialog fragment by its tag and gives its Dialog, or null when no fragment with
     * that tag is shown.
     */
    private fun dialog(a: AppCompatActivity, tag: String) =
        (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog
    /**
     * The app shows both framework and AppCompat alert dialogs, so each type is handled. Any other
     * dialog type fails the cast.
     */
    private fun press(d: Dialog?, which: Int) {
        if (d is android.app.AlertDialog) d.getButton(which).performClick()
        else (d as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        idle()
    }
    /**
     * Clicking the row must open a dialog with the et_time_duration field. The value is typed in
     * as text and confirmed with the positive button.
     */
    private fun setTime(a: Activity, row: Int, value: Int) {
        a.findViewById<View>(row).performClick()
        idle()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.et_time_duration).setText("$value")
        press(d, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun settingsStoreDurationsSwitchesAndSessionsWithBothWarnings() {
        // Opens the settings entry from the main screen; the cast also checks that the entry leads
        // to SettingActivity.
        val s = tap(open(MainActivity::class.java).get(), R.id.pe_setting) as SettingActivity
        setTime(s, R.id.tvt_work_time_duration, 25)
        // Minutes are stored as milliseconds: 25 × 60000 = 1,500,000.
        assertEquals(25 * 60000L, st.getWorkTimeDuration())
        assertTrue(texts(s.window.decorView).contains("25" + s.getString(R.string.minute_unit)))
        // Each click flips its switch once, so the expected list is what one flip from a fresh
        // start gives: sound off, ticking on, Wi-Fi off during work on, screen on off, long break
        // on.
        listOf(R.id.ts_sound, R.id.ts_enable_ticking, R.id.ts_disable_wifi, R.id.ts_keep_screen_on, R.id.ts_long_break)
            .forEach { s.findViewById<View>(it).performClick() }
        assertEquals(listOf(false, true, true, false, true), listOf(st.isNotificationSound(), st.isTicking(),
            st.isDisableWifiDuringWorkSession(), st.isKeepScreenOn(), st.isLongBreak()))
        // The row for sessions before a long break is shown only while long break is on.
        assertTrue(s.findViewById<View>(R.id.tvt_work_sessions_before_long_break).isShown)
        // Two work sessions are already counted. Raising the count to 4 applies at once; lowering
        // it to 2, no more than the sessions done, is held back and the lost-work warning opens
        // instead.
        TimerDurations.cycleCount = 2
        setTime(s, R.id.tvt_work_sessions_before_long_break, 4)
        assertEquals(4, st.getWorkSessionsBeforeLongBreak())
        setTime(s, R.id.tvt_work_sessions_before_long_break, 2)
        assertEquals(4, st.getWorkSessionsBeforeLongBreak())
        press(dialog(s, "WorkSessionLostWarningDialogFragment"), DialogInterface.BUTTON_POSITIVE)
        // Confirming the warning applies the lower count and resets the cycle count to 0.
        assertEquals(2 to 0, st.getWorkSessionsBeforeLongBreak() to TimerDurations.cycleCount)
        TimerDurations.cycleCount = 1
        val longBreak = s.findViewById<View>(R.id.ts_long_break)
        val switch = longBreak.findViewById<CompoundButton>(R.id.switch_button)
        // Long break is on at this point. With one session counted, turning it off first shows a
        // warning, and both the setting and the switch stay on until it is confirmed.
        longBreak.performClick()
        idle()
        assertTrue(st.isLongBreak() && switch.isChecked)
        press(dialog(s, "DisableLongBreakWarningDialogFragment"), DialogInterface.BUTTON_POSITIVE)
        // After confirming, the setting and the switch are off and the cycle count is reset.
        assertFalse(st.isLongBreak() || switch.isChecked || TimerDurations.cycleCount != 0)
        assertFalse(s.findViewById<View>(R.id.tvt_work_sessions_before_long_break).isShown)
    }

    @Test
    fun setTimeDialogsKeepTheirRanges() {
        val s = open(SettingActivity::class.java).get()
        // Tries first-1, first, last+1 and last, in that order. Each rejected value can then be
        // told apart from what is stored: before it sits either the default or a just-accepted
        // bound. For work time 1..90: 0 is refused while 30 is stored, 1 is saved, 91 is refused
        // while 1 stays, and 90 is saved.
        fun check(row: Int, toast: Int, range: IntRange, read: () -> Long) =
            listOf(range.first - 1, range.first, range.last + 1, range.last).forEach { v ->
                ShadowToast.reset()
                setTime(s, row, v)
                // A value out of range shows that row's own toast; a value in range shows none.
                assertEquals(if (v in range) null else s.getString(toast), ShadowToast.getTextOfLatestToast())
                // The value is the failure message, so a failing assertion names the value that
                // broke.
                assertEquals("$v", v in range, read() == v.toLong())
            }
        // Durations are read in whole minutes, ms / 60000. Break time accepts 0, while work time
        // and long break time start at 1.
        check(R.id.tvt_work_time_duration, R.string.toast_invalid_work_time_duration, 1..90) { st.getWorkTimeDuration() / 60000 }
        check(R.id.tvt_break_time_duration, R.string.toast_invalid_break_time_duration, 0..90) { st.breakTimeDuration / 60000 }
        check(R.id.tvt_long_break_duration, R.string.toast_invalid_long_break_time_duration, 1..90) { st.longBreakDuration / 60000 }
        check(R.id.tvt_work_sessions_before_long_break, R.string.toast_invalid_work_sessions, 2..8) {
            st.getWorkSessionsBeforeLongBreak().toLong()
        }
    }

    @Test
    fun doneRingtoneAsksPermissionThenIsChosenShownAndUsed() {
        Robolectric.buildContentProvider(MediaSounds::class.java).create("media")
        val ctrl = open(SettingActivity::class.java)
        val s = ctrl.get()
        // Without storage permission, tapping the ringtone row asks for READ_EXTERNAL_STORAGE and
        // nothing more.
        s.findViewById<View>(R.id.tvt_work_done_ringtone).performClick()
        val asked = shadowOf(s).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions.single())
        assertNull(shadowOf(s).nextStartedActivity.component) // the system's permission screen, not the chooser
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The test grants the permission and then delivers the result itself, using the request
        // code it recorded.
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = next(s) as ChooseNotificationRingtoneActivity
        val list = chooser.findViewById<ListView>(R.id.lv_ringtones)
        // The list starts with the "default" entry, followed by the one internal sound; the
        // external query adds nothing.
        assertEquals(listOf(s.getString(R.string.str_default), "Chime"), (0 until list.count).map { list.adapter.getItem(it) })
        // Position 1 is "Chime". Its stored URI is the internal audio URI with the row id 7, and
        // the chooser closes itself after the pick.
        list.performItemClick(null, 1, 1)
        val uri = "content://media/internal/audio/media/7"
        assertEquals("Chime" to uri, st.workDoneRingtoneName to st.workDoneRingtoneUri)
        assertTrue(chooser.isFinishing)
        // Puts SettingActivity through a full stop and restart, so the row is filled in again from
        // storage and shows the chosen name.
        ctrl.pause().stop().restart().start().resume()
        assertTrue(texts(s.window.decorView).contains("Chime"))
        // Builds a work notification to check that the chosen sound reaches the channel the
        // notification uses.
        val n = NotificationHelper().buildNotification(app, SessionType.Work, 5, 0, true)
        assertTrue(n.channelId.endsWith(uri)) // on API 26+ the channel carries the sound
        assertEquals(Uri.parse(uri), nm.getNotificationChannel(n.channelId).sound)
    }

    @Test
    fun batteryPromptNeverShowOrOpenTheSystemRequest() {
        // The shadow PowerManager lets the test decide whether the app is already exempt from
        // battery optimization.
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        val tag = "IgnoreBatteryOptimizationDialogFragment"
        // When the app is already exempt, the prompt is not shown.
        assertNull(dialog(open(MainActivity::class.java).get(), tag))
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val main = open(MainActivity::class.java).get()
        // The positive button opens the system exemption request for this package; it does not set
        // the never-show flag.
        press(dialog(main, tag), DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(main).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + app.packageName, request.dataString)
        assertFalse(st.isNeverShowIgnoringBatteryOptimization())
        // The neutral button sets never-show. From then on the prompt stays away even though the
        // app is still not exempt.
        press(dialog(open(MainActivity::class.java).get(), tag), DialogInterface.BUTTON_NEUTRAL)
        assertTrue(st.isNeverShowIgnoringBatteryOptimization())
        assertNull(dialog(open(MainActivity::class.java).get(), tag))
    }

    @Test
    fun aboutHowToUseAndRedPacketScreens() {
        val s = open(SettingActivity::class.java).get()
        val about = tap(s, R.id.tvt_about)
        // The privacy policy screen puts a WebView as the first child of its container.
        assertTrue(tap(about, R.id.tvt_privacy_policy).findViewById<ViewGroup>(R.id.container_view).getChildAt(0) is WebView)
        val help = tap(about, R.id.tvt_troubleshooting)
        assertTrue(texts(help.window.decorView).any { it.contains(help.getString(R.string.app_name)) })
        assertTrue(tap(s, R.id.tvt_how_to_us) is HowToUseActivity)
        assertFalse(s.findViewById<View>(R.id.tvt_collar_red_packet).isShown)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        val red = tap(open(SettingActivity::class.java).get(), R.id.tvt_collar_red_packet) as AppCompatActivity
        val fm = red.supportFragmentManager
        // The red packet screen hosts two fragments, one in each of its containers.
        assertTrue(fm.findFragmentById(R.id.red_packet_container) is RedPacketFragment)
        assertTrue(fm.findFragmentById(R.id.donate_container) is DonateFragment)
    }

    @Test
    fun upgradeIsMigratedOnceWhenTheAppStarts() {
        // Sets the stored state up as version 17: the single ringtone keys of that version plus an
        // old notification channel.
        prefs.edit().putInt("version_code", 17).putString("notification_ringtone_uri", "content://old/1")
            .putString("notification_ringtone_name", "Old").commit()
        nm.createNotificationChannel(NotificationChannel("com.xfanteam.brainfocusnormal", "n", NotificationManager.IMPORTANCE_DEFAULT))
        (app as MainApplication).onCreate()
        // The old single ringtone is copied to both the work and the break done ringtone.
        assertEquals(listOf("content://old/1", "content://old/1", "Old", "Old"), listOf(st.workDoneRingtoneUri,
            st.breakDoneRingtoneUri, st.workDoneRingtoneName, st.breakDoneRingtoneName))
        // Migration deletes every existing notification channel.
        assertTrue(nm.notificationChannels.isEmpty())
        // The tutorial is switched off and the stored version becomes 26.
        assertEquals(false to 26, st.isShouldShowTutorialGuide() to st.getVersionCode())
        st.setShouldShowTutorialGuide(true)
        (app as MainApplication).onCreate()
        assertTrue(st.isShouldShowTutorialGuide())
    }

    @Test
    fun versionMigratorStepsByOldVersion() {
        // Each old version tests every step: the ringtone is copied if old < 19, channels are
        // deleted if old < 22, and the tutorial is turned off if old < 25. For example, 21 keeps
        // the ringtone keys, deletes channels and turns the tutorial off. The last_version_code
        // key records the old version. Preferences are cleared each round, so a previous round's
        // values cannot count.
        for (old in listOf(17, 18, 19, 21, 22, 24, 25)) {
            prefs.edit().clear().putString("notification_ringtone_uri", "u").putString("notification_ringtone_name", "n").commit()
            nm.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT))
            VersionMigrator().migrate(app, old, 26)
            assertEquals("$old", listOf(old < 19, old < 22, old < 25, old, 26), listOf(
                st.workDoneRingtoneUri == "u" && st.breakDoneRingtoneUri == "u" && st.breakDoneRingtoneName == "n",
                nm.notificationChannels.isEmpty(), !st.isShouldShowTutorialGuide(),
                prefs.getInt("last_version_code", 0), st.getVersionCode()))
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // 720 x 1280: a 50 dp banner slot is 100 px, the content shows above it
    fun bannersWhileUnlicensedAndScreenKeptOnWhileResumed() {
        mapOf(MainActivity::class.java to R.id.fan_circle_text_view, SettingActivity::class.java to R.id.tvt_work_time_duration,
            PrivacyPolicyActivity::class.java to R.id.container_view, TroubleshootingActivity::class.java to R.id.tv_description_content).forEach { (c, id) ->
            val a = open(c).get()
            val ads = a.findViewById<ViewGroup>(R.id.ad_view_container)
            // The 50 dp slot is 100 px high, holds an AdView, is visible and sits at the very
            // bottom of its parent. The runner leaves the app unlicensed, so banners show.
            assertTrue(c.simpleName, ads.isShown && ads.getChildAt(0) is AdView && ads.height == 100 && ads.bottom == (ads.parent as View).height)
            // The screen's main content still has a visible area above the banner.
            assertTrue(c.simpleName, a.findViewById<View>(id).getGlobalVisibleRect(Rect()))
        }
        val main = open(MainActivity::class.java)
        // Reads the window flags anew on each call, so the value after pause is the current one.
        val flags = { main.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // The screen is kept on while MainActivity is resumed, and the flag is cleared on pause.
        assertTrue(flags() != 0)
        main.pause()
        assertEquals(0, flags())
    }

    @Test
    fun settingsStateCodesAndDefaults() {
        // Defaults in ms are work 30 min = 1,800,000, break 5 min = 300,000 and long break 20 min
        // = 1,200,000, with 3 sessions before a long break.
        assertEquals(listOf(1800000L, 300000L, 1200000L, 3L), listOf(st.getWorkTimeDuration(), st.breakTimeDuration,
            st.longBreakDuration, st.getWorkSessionsBeforeLongBreak().toLong()))
        assertFalse(st.isTicking())
        assertTrue(st.isNotificationSound())
        // Work, Break and LongBreak are stored in current_state as 1, 2 and 3, and read back as
        // the same type.
        listOf(SessionType.Work, SessionType.Break, SessionType.LongBreak).forEachIndexed { i, type ->
            st.setCurrentState(type)
            assertEquals(i + 1, prefs.getInt("current_state", 0))
            assertEquals(type, st.getCurrentState())
        }
        // Idl cannot be stored and throws.
        assertThrows(IllegalArgumentException::class.java) { st.setCurrentState(SessionType.Idl) }
        prefs.edit().putInt("current_state", 9).commit()
        // An unknown stored code, 9 here, reads back as Work.
        assertEquals(SessionType.Work, st.getCurrentState())
    }
}

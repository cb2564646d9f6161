/*
 * Stores and reads the app's preferences and counters in one PrefStore file named "time_master",
 * each value under its own string key. A single shared instance is built lazily from the context
 * handed to init, so init must run before the first getInstance call. Setters write straight
 * through to the store. Getters read the value back and fall back to a fixed default when the key
 * was never written. Session type is persisted as an integer code and translated in both
 * directions here.
 */
package app.settings

import android.content.Context
import app.billing.model.SessionType
import com.velbetro.timemaster.common.PrefStore

class Settings private constructor(context: Context) {

    companion object SettingsProvider {
        private var instance: Settings? = null
        private lateinit var mAppContext: Context

        // Must be called before getInstance()
        fun init(context: Context) {
            // Only the application context is kept, and it lives as long as the process.
            mAppContext = context.applicationContext
        }

        /**
         * The unlocked null check skips the lock once the instance exists. The second check inside
         * the lock stops two threads that both passed the first check from each creating one.
         * Without init, reading mAppContext throws UninitializedPropertyAccessException.
         */
        fun getInstance(): Settings {
            if (instance == null) {
                synchronized(Settings::class) {
                    if (instance == null) {
                        instance = Settings(mAppContext)
                    }
                }
            }

            return instance!!
        }
    }

    /**
     * Every key below lives in this one preference file, so renaming a key string leaves any value
     * stored under the old name unread.
     */
    private val prefs = PrefStore(context.applicationContext, "time_master")

    fun setRateNeverShow(neverShow: Boolean) = prefs.putBoolean("rate_never_show", neverShow)
    fun setBreakTimeDuration(duration: Long) = prefs.putLong("break_time_duration", duration)
    fun setDisableWifiDuringWorkSession(disable: Boolean) =
        prefs.putBoolean("disable_wifi_during_work_session", disable)

    fun setFinishedCount(count: Long) = prefs.putLong("finished_count", count)
    fun setLastCheckProTime(time: Long) = prefs.putLong("last_check_pro_time", time)
    fun setLaunchTimes(times: Long) = prefs.putLong("launch_times", times)
    fun setLongBreak(longBreak: Boolean) = prefs.putBoolean("long_break", longBreak)
    fun setLongBreakDuration(duration: Long) = prefs.putLong("long_break_duration", duration)
    fun setNeverShowIgnoringBatteryOptimization(neverShow: Boolean) =
        prefs.putBoolean("never_show_ignoring_battery_optimization", neverShow)

    /**
     * Encodes Work, Break and LongBreak as 1, 2 and 3. Idl has no code and throws, so callers may
     * pass only the other three types.
     */
    fun setCurrentState(state: SessionType) = prefs.putInt(
        "current_state",
        when (state) {
            SessionType.Work -> 1
            SessionType.Break -> 2
            SessionType.LongBreak -> 3
            SessionType.Idl -> throw IllegalArgumentException("Next state can not be Idl")
        }
    )

    fun setPro(isPro: Boolean) = prefs.putBoolean("is_pro", isPro)

    fun setKeepScreenOn(keepScreenOn: Boolean) = prefs.putBoolean("should_keep_screen_on", keepScreenOn)

    fun setShouldShowTutorialGuide(show: Boolean) {
        prefs.putBoolean("should_show_tutorial_guide", show)
    }

    fun setShowRateDialogMaxFinishedCount(count: Long) =
        prefs.putLong("show_rate_dialog_max_finished_count", count)

    fun setNotificationSound(enabled: Boolean) = prefs.putBoolean("notification_sound", enabled)

    fun setTicking(enabled: Boolean) = prefs.putBoolean("ticking", enabled)

    fun setVersionCode(code: Int) = prefs.putInt("version_code", code)
    fun setWorkSessionsBeforeLongBreak(count: Int) =
        prefs.putInt("work_sessions_before_long_break", count)

    fun setWorkTimeDuration(duration: Long) = prefs.putLong("work_time_duration", duration)
    fun setOrderInfo(orderInfo: String) = prefs.putString("order_info", orderInfo)

    fun setLastVersionCode(code: Int) = prefs.putInt("last_version_code", code)

    val notificationRingtoneName: String?
        get() = prefs.getString("notification_ringtone_name", null)
    val notificationRingtoneUri: String?
        get() = prefs.getString("notification_ringtone_uri", null)

    fun setWorkDoneRingtoneName(name: String) =
        prefs.putString("work_done_notification_ringtone_name", name)

    fun setWorkDoneRingtoneUri(uri: String) =
        prefs.putString("work_done_notification_ringtone_uri", uri)

    fun setBreakDoneRingtoneName(name: String) =
        prefs.putString("break_done_notification_ringtone_name", name)

    fun setBreakDoneRingtoneUri(uri: String) =
        prefs.putString("break_done_notification_ringtone_uri", uri)

    val breakDoneRingtoneName: String?
        get() = prefs.getString("break_done_notification_ringtone_name", null)
    /**
     * Unlike breakDoneRingtoneName, which gives null when unset, the URI falls back to
     * "default_end_ringtone".
     */
    val breakDoneRingtoneUri: String?
        get() = prefs.getString("break_done_notification_ringtone_uri", "default_end_ringtone")

    // 5 minutes
    val breakTimeDuration: Long
        get() = prefs.getLong("break_time_duration", 300000L)
    val finishedCount: Long
        get() = prefs.getLong("finished_count", 0)
    /**
     * Gives -1 while no check time has been stored.
     */
    val lastCheckProTime: Long
        get() = prefs.getLong("last_check_pro_time", -1)
    val launchTimes: Long
        get() = prefs.getLong("launch_times", 0)

    // 20 minutes
    val longBreakDuration: Long
        get() = prefs.getLong("long_break_duration", 1200000L)

    /**
     * Decodes the code written by setCurrentState. For example, a stored 3 gives LongBreak. The
     * default of 1 and any unknown code both give Work, so a key that was never written reads as
     * Work, and Idl is never returned.
     */
    fun getCurrentState(): SessionType =
        when (prefs.getInt("current_state", 1)) {
            1 -> SessionType.Work
            2 -> SessionType.Break
            3 -> SessionType.LongBreak
            else -> SessionType.Work
        }

    /**
     * Defaults to true until false is stored.
     */
    fun isKeepScreenOn(): Boolean = prefs.getBoolean("should_keep_screen_on", true)

    fun isNeverShowIgnoringBatteryOptimization(): Boolean =
        prefs.getBoolean("never_show_ignoring_battery_optimization", false)

    fun isNotificationSound(): Boolean = prefs.getBoolean("notification_sound", true)

    fun isShouldShowTutorialGuide(): Boolean =
        prefs.getBoolean("should_show_tutorial_guide", true)

    /**
     * Defaults to 2 when never set.
     */
    fun getShowRateDialogMaxFinishedCount(): Long =
        prefs.getLong("show_rate_dialog_max_finished_count", 2)

    fun isTicking(): Boolean = prefs.getBoolean("ticking", false)

    fun getVersionCode(): Int = prefs.getInt("version_code", 0)
    /**
     * True while version_code is unset (the default 0) or stored as zero or negative. Storing any
     * positive code through setVersionCode makes it false.
     */
    fun isFreshInstall(): Boolean = getVersionCode() <= 0

    val workDoneRingtoneName: String?
        get() = prefs.getString("work_done_notification_ringtone_name", null)
    /**
     * Falls back to "default_end_ringtone", while workDoneRingtoneName gives null when unset.
     */
    val workDoneRingtoneUri: String?
        get() = prefs.getString("work_done_notification_ringtone_uri", "default_end_ringtone")

    /**
     * Defaults to 3 work sessions when never set.
     */
    fun getWorkSessionsBeforeLongBreak(): Int = prefs.getInt("work_sessions_before_long_break", 3)

    // 30 minutes
    fun getWorkTimeDuration(): Long = prefs.getLong("work_time_duration", 1800000L)

    fun isDisableWifiDuringWorkSession(): Boolean =
        prefs.getBoolean("disable_wifi_during_work_session", false)

    fun isFrcDebug(): Boolean = prefs.getBoolean("frc_debug", false)

    fun isLongBreak(): Boolean = prefs.getBoolean("long_break", false)
    fun isPro(): Boolean = prefs.getBoolean("is_pro", false)

    fun isRateNeverShow(): Boolean = prefs.getBoolean("rate_never_show", false)
}

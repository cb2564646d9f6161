/*
 * Builds a settings screen whose rows show values read from Settings and write user changes back
 * to it. onCreate inflates the layout and initPreferenceViews binds every row. Row clicks reach
 * onClick, which opens a numeric dialog fragment, another activity, or a storage permission
 * request. Switch toggles all go through one shared CheckedChangeHandler. The dialog fragments
 * report back through the listener overrides, which turn minutes into milliseconds, update the row
 * text and persist the value. Long break and work session changes are checked against
 * TimerDurations.cycleCount, and the two nested warning dialogs reset that count to zero before
 * applying the change.
 */
package com.velbetro.timemaster.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.velbetro.timemaster.common.AnalyticsHolder
import com.velbetro.timemaster.common.BannerAds
import com.velbetro.timemaster.common.RomUtil
import com.velbetro.timemaster.ui.fragment.dialogfragment.SetBreakTimeDurationDialogFragment
import com.velbetro.timemaster.ui.fragment.dialogfragment.SetLongBreakTimeDurationDialogFragment
import com.velbetro.timemaster.ui.fragment.dialogfragment.SetWorkSessionsBeforeLongBreakDialogFragment
import com.velbetro.timemaster.ui.fragment.dialogfragment.SetWorkTimeDurationDialogFragment
import com.velbetro.timemaster.ui.view.TextSwitch
import com.velbetro.timemaster.ui.view.TextValue
import com.xfanteam.timemaster.R
import app.settings.Settings
import app.timer.TimerDurations

/**
 * Implements the four dialog listener interfaces, so each dialog fragment's result comes back
 * through the matching override further down; it is also the click listener for every TextValue
 * row.
 */
class SettingActivity : BaseActivity(), View.OnClickListener,
    SetWorkTimeDurationDialogFragment.SetWorkTimeDurationListener, SetBreakTimeDurationDialogFragment.SetBreakTimeDurationListener,
    SetLongBreakTimeDurationDialogFragment.SetLongBreakTimeDurationListener,
    SetWorkSessionsBeforeLongBreakDialogFragment.SetWorkSessionsBeforeLongBreakListener {

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        // initViews must run after setContentView because every lateinit view field is filled by
        // findViewById on the inflated layout.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initViews()
    }

    // Request code 1 is for the work-done ringtone, 2 for the break-done ringtone.
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // An empty result array means no answer came back, and the early return keeps
        // grantResults[0] from being read out of range.
        if (grantResults.isEmpty()) {
            return
        }
        when {
            // Only the first entry is checked because each request asks for a single permission; a
            // denial matches no branch, so the click that triggered the request ends without
            // effect.
            requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                ChooseNotificationRingtoneActivity.startActivityForWorkSession(this)
            }
            requestCode == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                ChooseNotificationRingtoneActivity.startActivityForBreakSession(this)
            }
        }
    }

    override fun onStart() {
        // Refreshing here as well as at creation picks up a ringtone chosen in
        // ChooseNotificationRingtoneActivity once the user comes back to this screen.
        super.onStart()
        refreshRingtoneValues()
        // adContainer is assigned in initViews during onCreate, which runs before onStart, so the
        // lateinit field is ready when the banner loads.
        BannerAds.loadBanner(getString(R.string.banner_setting), adContainer)
    }

    /**
     * Container handed to BannerAds on every onStart.
     */
    private lateinit var adContainer: ViewGroup

    private fun initViews() {
        setupToolbar()
        initPreferenceViews()
        adContainer = findViewById(R.id.ad_view_container)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.title_setting)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Only rows that later callbacks update are kept as fields; the about, help, screen, sound and
     * ticking rows are set up once inside with blocks and not touched again.
     */
    private lateinit var workTimeDuration: TextValue
    private lateinit var breakTimeDuration: TextValue
    private lateinit var longBreak: TextSwitch
    private lateinit var longBreakTimeDuration: TextValue
    private lateinit var workSessionsBeforeLongBreak: TextValue
    private lateinit var workDoneRingtone: TextValue
    private lateinit var breakDoneRingtone: TextValue
    private lateinit var disableWifi: TextSwitch
    /**
     * Order matters here: the long break rows must be assigned before setLongBreakFieldsVisible,
     * and both ringtone rows before refreshRingtoneValues, because those helpers read lateinit
     * fields and would throw if called earlier.
     */
    private fun initPreferenceViews() {
        workTimeDuration = findViewById(R.id.tvt_work_time_duration)
        workTimeDuration.titleText = getString(R.string.item_title_work_duration)
        workTimeDuration.valueText = formatDuration(Settings.getInstance().getWorkTimeDuration())
        workTimeDuration.setOnClickListener(this)
        breakTimeDuration = findViewById(R.id.tvt_break_time_duration)
        breakTimeDuration.titleText = getString(R.string.item_title_break_duration)
        breakTimeDuration.valueText =
            formatDuration(Settings.getInstance().breakTimeDuration)
        breakTimeDuration.setOnClickListener(this)
        // Read once so that the switch state and the visibility of the two dependent rows agree on
        // startup.
        val isLongBreak = Settings.getInstance().isLongBreak()
        longBreak = findViewById(R.id.ts_long_break)
        longBreak.title.text = getString(R.string.item_title_long_break)
        longBreak.setSwitchChecked(isLongBreak)
        // Every switch shares one handler, which tells them apart by view id.
        longBreak.setOnCheckedChangeListener(switchListener)
        longBreakTimeDuration = findViewById(R.id.tvt_long_break_duration)
        longBreakTimeDuration.titleText = getString(R.string.item_title_long_break_duration)
        longBreakTimeDuration.valueText =
            formatDuration(Settings.getInstance().longBreakDuration)
        longBreakTimeDuration.setOnClickListener(this)
        workSessionsBeforeLongBreak = findViewById(R.id.tvt_work_sessions_before_long_break)
        workSessionsBeforeLongBreak.titleText =
            getString(R.string.item_title_work_sessions_before_long_break)
        // The session count is shown as a bare number, unlike the duration rows, which go through
        // formatDuration.
        workSessionsBeforeLongBreak.valueText =
            "${Settings.getInstance().getWorkSessionsBeforeLongBreak()}"
        workSessionsBeforeLongBreak.setOnClickListener(this)
        setLongBreakFieldsVisible(isLongBreak)
        workDoneRingtone = findViewById(R.id.tvt_work_done_ringtone)
        workDoneRingtone.titleText = getString(R.string.item_title_work_done_ringtone)
        workDoneRingtone.setOnClickListener(this)
        breakDoneRingtone = findViewById(R.id.tvt_break_done_ringtone)
        breakDoneRingtone.titleText = getString(R.string.item_title_break_done_ringtone)
        breakDoneRingtone.setOnClickListener(this)
        refreshRingtoneValues()
        with(findViewById<TextValue>(R.id.tvt_about)) {
            titleText = getString(R.string.item_title_about)
            rightImage = R.drawable.ic_vector_right_arrow_indicator
            setOnClickListener(this@SettingActivity)
        }

        with(findViewById<TextSwitch>(R.id.ts_keep_screen_on)) {
            title.text = getString(R.string.item_title_keep_screen_on)
            setSwitchChecked(Settings.getInstance().isKeepScreenOn())
            setOnCheckedChangeListener(switchListener)
        }
        with(findViewById<TextSwitch>(R.id.ts_sound)) {
            title.text = getString(R.string.item_title_sound)
            setSwitchChecked(Settings.getInstance().isNotificationSound())
            setOnCheckedChangeListener(switchListener)
        }
        with(findViewById<TextSwitch>(R.id.ts_enable_ticking)) {
            title.text = getString(R.string.item_title_ticking)
            setSwitchChecked(Settings.getInstance().isTicking())
            setOnCheckedChangeListener(switchListener)
        }
        disableWifi = findViewById(R.id.ts_disable_wifi)
        with(disableWifi) {
            title.text = getString(R.string.item_title_disable_wifi)
            setSwitchChecked(Settings.getInstance().isDisableWifiDuringWorkSession())
            setOnCheckedChangeListener(switchListener)
        }

        with(findViewById<TextValue>(R.id.tvt_how_to_us)) {
            titleText = getString(R.string.title_how_to_use)
            rightImage = R.drawable.ic_vector_right_arrow_indicator
            setOnClickListener(this@SettingActivity)
        }

        with(findViewById<TextValue>(R.id.tvt_collar_red_packet)) {
            // The row appears only when a specific external package is installed on the device;
            // otherwise it is GONE and takes no space.
            val hasAlipay = RomUtil.isPackageInstalled(this@SettingActivity, "com.eg.android.AlipayGphone")
            if (hasAlipay) {
                titleText = getString(R.string.red_packet)
                rightImage = R.drawable.ic_vector_right_arrow_indicator
                setOnClickListener(this@SettingActivity)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

    }

    /**
     * Single listener for all switches. interceptCheckedChange runs first and can divert a long
     * break toggle to a confirmation dialog, and onCheckedChanged persists the new state and logs
     * an on or off analytics event.
     */
    private inner class CheckedChangeHandler : TextSwitch.CheckedChangeListener {

        // While work sessions are already counted, the long break switch needs a confirmation first.
        override fun interceptCheckedChange(switch: TextSwitch, isChecked: Boolean): Boolean {
            // Only the long break switch is checked here. Turning it off while TimerDurations
            // already counts at least one cycle opens DisableLongBreakWarningDialog and returns
            // false. Every other switch goes to the default handling.
            if (switch.id == R.id.ts_long_break) {
                // For example, with cycleCount 2, switching long break off shows the dialog; with
                // cycleCount 0 the call falls through to the default handling.
                if (!isChecked && TimerDurations.cycleCount > 0) {
                    DisableLongBreakWarningDialog()
                        .show(supportFragmentManager, "DisableLongBreakWarningDialogFragment")
                    return false
                }
            }
            return super.interceptCheckedChange(switch, isChecked)
        }

        /**
         * Each branch writes to Settings before logging. getAnalytics() may return null, and the
         * safe call then skips only the event, never the stored preference.
         */
        override fun onCheckedChanged(switch: TextSwitch, isChecked: Boolean) {
            when (switch.id) {
                R.id.ts_sound -> {
                    Settings.getInstance().setNotificationSound(isChecked)
                    if (isChecked) {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_notification_sound_enabled", null)
                    } else {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_notification_sound_disabled", null)
                    }
                }
                R.id.ts_enable_ticking -> {
                    Settings.getInstance().setTicking(isChecked)
                    if (isChecked) {
                        AnalyticsHolder.getAnalytics()?.logEvent("ticking_enabled", null)
                    } else {
                        AnalyticsHolder.getAnalytics()?.logEvent("ticking_disabled", null)
                    }
                }
                R.id.ts_disable_wifi -> {
                    Settings.getInstance().setDisableWifiDuringWorkSession(isChecked)
                    if (isChecked) {
                        AnalyticsHolder.getAnalytics()?.logEvent("disable_wifi_enabled", null)
                    } else {
                        AnalyticsHolder.getAnalytics()?.logEvent("disable_wifi_disabled", null)
                    }
                }
                R.id.ts_keep_screen_on -> {
                    Settings.getInstance().setKeepScreenOn(isChecked)
                    if (isChecked) {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_keep_screen_on_enabled", null)
                    } else {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_keep_screen_on_disabled", null)
                    }
                }
                R.id.ts_long_break -> {
                    Settings.getInstance().setLongBreak(isChecked)
                    // The two dependent rows are shown or hidden together with the switch, so they
                    // never appear while long break is off.
                    setLongBreakFieldsVisible(isChecked)
                    if (isChecked) {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_long_break_enabled", null)
                    } else {
                        AnalyticsHolder.getAnalytics()?.logEvent("f_long_break_disabled", null)
                    }
                }
            }
        }

    }

    /**
     * Integer division truncates to whole minutes: 1,500,000 ms gives 25 followed by the minute
     * unit, while 90,000 ms gives 1 and drops the extra 30 seconds.
     */
    private fun formatDuration(milliseconds: Long): String {
        return "${milliseconds / 60000}${getString(R.string.minute_unit)}"
    }

    /**
     * GONE, rather than INVISIBLE, lets the hidden rows give up their space in the layout.
     */
    private fun setLongBreakFieldsVisible(longBreak: Boolean) {
        if (longBreak) {
            longBreakTimeDuration.visibility = View.VISIBLE
            workSessionsBeforeLongBreak.visibility = View.VISIBLE
        } else {
            longBreakTimeDuration.visibility = View.GONE
            workSessionsBeforeLongBreak.visibility = View.GONE
        }
    }

    /**
     * Although it appears after initPreferenceViews in the source, this property is initialized
     * during construction, before onCreate runs, so it is already set when the switches receive
     * it.
     */
    private val switchListener = CheckedChangeHandler()

    /**
     * A null stored name falls back to the default string, so a ringtone that was never chosen is
     * shown as the default.
     */
    private fun refreshRingtoneValues() {
        workDoneRingtone.valueText =
            Settings.getInstance().workDoneRingtoneName
                ?: getString(R.string.str_default)
        breakDoneRingtone.valueText =
            Settings.getInstance().breakDoneRingtoneName
                ?: getString(R.string.str_default)
    }

    /**
     * Dispatches on the clicked view's id; a null view yields a null id and matches no branch.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvt_work_time_duration -> {
                SetWorkTimeDurationDialogFragment().show(supportFragmentManager, "SetWorkTimeDurationDialogFragment")
            }
            R.id.tvt_break_time_duration -> {
                SetBreakTimeDurationDialogFragment().show(supportFragmentManager, "SetBreakTimeDurationDialogFragment")
            }
            R.id.tvt_about -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
            }
            R.id.tvt_work_done_ringtone -> {
                // The chooser opens at once when storage read access is already granted; otherwise
                // request code 1 routes the later permission result back to the work session
                // chooser.
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    ChooseNotificationRingtoneActivity.startActivityForWorkSession(this)
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1
                    )
                }
            }
            R.id.tvt_break_done_ringtone -> {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    ChooseNotificationRingtoneActivity.startActivityForBreakSession(this)
                } else {
                    // Request code 2 routes the permission result to the break session chooser.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2
                    )
                }
            }
            R.id.tvt_how_to_us -> {
                val intent = Intent(this, HowToUseActivity::class.java)
                startActivity(intent)
            }
            R.id.tvt_collar_red_packet -> {
                val intent = Intent(this, CetRedPacketActivity::class.java)
                startActivity(intent)
            }
            R.id.tvt_long_break_duration -> {
                SetLongBreakTimeDurationDialogFragment().show(supportFragmentManager, "SetLongBreakTimeDurationDialogFragment")
            }
            R.id.tvt_work_sessions_before_long_break -> {
                SetWorkSessionsBeforeLongBreakDialogFragment()
                    .show(supportFragmentManager, "SetWorkSessionsBeforeLongBreakDialogFragment")
            }
        }
    }

    override fun onWorkDurationChanged(minutes: Int) {
        // Widening to Long before multiplying keeps large minute counts from overflowing Int; 25
        // minutes becomes 1,500,000 ms, which formatDuration turns back into 25.
        val workDuration = minutes.toLong() * 60000L
        workTimeDuration.valueText = formatDuration(workDuration)
        Settings.getInstance().setWorkTimeDuration(workDuration)
        AnalyticsHolder.getAnalytics()?.logEvent("c_change_work_duration", null)
    }

    override fun onBreakDurationSet(minutes: Int) {
        val breakDuration = minutes.toLong() * 60000L
        breakTimeDuration.valueText = formatDuration(breakDuration)
        Settings.getInstance().setBreakTimeDuration(breakDuration)
        AnalyticsHolder.getAnalytics()?.logEvent("c_change_break_duration", null)
    }

    override fun onLongBreakDurationSet(minutes: Int) {
        val duration = minutes.toLong() * 60000L
        longBreakTimeDuration.valueText = formatDuration(duration)
        Settings.getInstance().setLongBreakDuration(duration)
        AnalyticsHolder.getAnalytics()?.logEvent("c_change_long_break_duration", null)
    }

    override fun onWorkSessionsSet(count: Int) {
        // A count at or below the cycles already completed goes through the warning dialog instead
        // of being applied. With cycleCount 3, choosing 2 or 3 shows the warning, while choosing 4
        // is stored at once and logged.
        if (count <= TimerDurations.cycleCount) {
            WorkSessionsLostWarningDialog.newInstance(count)
                .show(supportFragmentManager, "WorkSessionLostWarningDialogFragment")
            return
        }
        setWorkSessionsBeforeLongBreak(count)
        AnalyticsHolder.getAnalytics()?.logEvent("c_change_w_s_before_l_b", null)
    }

    /**
     * Confirming calls back into the hosting SettingActivity; cancel has a null listener and only
     * dismisses the dialog.
     */
    class DisableLongBreakWarningDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(context!!)
            builder
                .setTitle(R.string.dialog_title_attention)
                .setMessage(R.string.dialog_content_disable_long_break_warning)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_confirm) { _, _ ->
                    if (activity is SettingActivity)
                        (activity as SettingActivity).disableLongBreak()
                }
            return builder.create()
        }
    }

    /**
     * Zeroes the completed cycles, stores the setting, sets the switch off directly, hides the
     * dependent rows and logs the same event as an ordinary toggle off.
     */
    fun disableLongBreak() {
        TimerDurations.cycleCount = 0
        Settings.getInstance().setLongBreak(false)
        longBreak.setCheckedDirectly(false)
        setLongBreakFieldsVisible(false)
        AnalyticsHolder.getAnalytics()?.logEvent("f_long_break_disabled", null)
    }

    /**
     * The chosen count travels in the arguments bundle set by newInstance, so it is available
     * again when the fragment is recreated.
     */
    class WorkSessionsLostWarningDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Requires construction through newInstance, which puts the work_sessions key into the
            // arguments.
            val workSessions = arguments!!.getInt("work_sessions")
            val builder = AlertDialog.Builder(context!!)
            builder
                .setTitle(R.string.dialog_title_attention)
                .setMessage(R.string.dialog_content_lost_work_sessions)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_confirm) { _, _ ->
                    if (TimerDurations.cycleCount
                        >= Settings.getInstance().getWorkSessionsBeforeLongBreak()
                    ) {
                        AnalyticsHolder.getAnalytics()?.logEvent("other_can_not_change_w_s_now", null)
                        return@setPositiveButton
                    }
                    if (activity is SettingActivity) {
                        with(activity as SettingActivity) {
                            // Cycles are zeroed before the new target is stored, so the new value
                            // starts from no completed sessions.
                            TimerDurations.cycleCount = 0
                            setWorkSessionsBeforeLongBreak(workSessions)
                        }
                    }
                }
            return builder.create()
        }

        companion object {
            fun newInstance(
                workSessions: Int
            ): WorkSessionsLostWarningDialog {
                val dialog = WorkSessionsLostWarningDialog()
                val args = Bundle()
                // This key must match the one read back in onCreateDialog.
                args.putInt("work_sessions", workSessions)
                dialog.arguments = args
                return dialog
            }
        }

    }

    /**
     * Public because WorkSessionsLostWarningDialog calls it on the hosting activity. It updates
     * the row text and persists the value, but does not log the analytics event that
     * onWorkSessionsSet does.
     */
    fun setWorkSessionsBeforeLongBreak(workSessions: Int) {
        workSessionsBeforeLongBreak.valueText = "$workSessions"
        Settings.getInstance().setWorkSessionsBeforeLongBreak(workSessions)
    }
}

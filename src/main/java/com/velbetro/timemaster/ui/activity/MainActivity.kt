/*
 * Runs the timer's main screen. Button clicks, intent actions delivered to onNewIntent, and taps
 * on the time text become calls on CountDownService or applyTimerState. The screen is then redrawn
 * from TimerSnapshot events received over the default EventBus, which is registered in onCreate
 * and unregistered in onDestroy. applyTimerState, resetSession and onCountDownEvent all read and
 * write TimerDurations.cycleCount and values in Settings, and workSessionIndicator draws the
 * result. The stop, rate and battery dialogs are DialogFragments shown through the support
 * fragment manager, and the stop and rate dialogs are looked up by tag before another is shown.
 */
package com.velbetro.timemaster.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.timer.TimerDurations
import app.session.TimerSnapshot
import app.billing.model.SessionType
import app.settings.Settings
import app.core.shared.viewmodel.BillingViewModel
import com.velbetro.timemaster.common.BannerAds
import com.velbetro.timemaster.common.Logger
import com.velbetro.timemaster.common.obtainViewModel
import com.velbetro.timemaster.service.CountDownService
import com.velbetro.timemaster.ui.fragment.dialogfragment.BatteryOptimizationDialogFragment
import com.velbetro.timemaster.ui.fragment.dialogfragment.RateUsDialogFragment
import com.velbetro.timemaster.ui.view.CircleTimeTextView
import com.velbetro.timemaster.ui.view.CountDownButtons
import com.velbetro.timemaster.ui.view.WorkSessionIndicatorView
import com.xfanteam.timemaster.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {

    private lateinit var countDownButtons: CountDownButtons
    private lateinit var circleTimeTextView: CircleTimeTextView
    private lateinit var workSessionIndicator: WorkSessionIndicatorView
    private lateinit var adContainerView: ViewGroup
    // Set once the initial state has been pushed to the time view after a recreation
    private var sessionStateShown = false
    /**
     * True only after applyTimerState picks Work. It is cleared by resetSession and by a Work
     * snapshot with timerState 5. onStart and the other writers pass it to workSessionIndicator.
     */
    private var workSessionRunning = false
    /**
     * One listener is shared by the settings and upgrade views and branches on the clicked view's
     * id; any other id does nothing.
     */
    private val settingsClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.pe_setting -> {
                    val intent = Intent(this@MainActivity, SettingActivity::class.java)
                    this@MainActivity.startActivity(intent)
                }
                R.id.pe_upgrade -> {
                    val intent = Intent(this@MainActivity, UpgradeToProActivity::class.java)
                    this@MainActivity.startActivity(intent)
                }
            }

        }
    }

    /**
     * Runs on every onStart, so the dialog reappears on each start until the never-show setting is
     * stored or the app is exempt. Before API 23 the exemption check does not exist, so the app is
     * treated as exempt and no dialog is shown.
     */
    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        if (!Settings.getInstance().isNeverShowIgnoringBatteryOptimization()) {
            val ignoringBatteryOptimizations = 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
                    powerManager.isIgnoringBatteryOptimizations(this.packageName) 
                else true
            if (!ignoringBatteryOptimizations) {
                val fragment = BatteryOptimizationDialogFragment.newInstance()
                fragment.show(supportFragmentManager, "IgnoreBatteryOptimizationDialogFragment")
            }
        }
    }
    /**
     * Called by applyTimerState only after the new session type has been stored in Settings, then
     * restarts the time view with the current duration.
     */
    private fun resetTimerView() {
        circleTimeTextView.setTotalTime(TimerDurations.getCurrentDuration(this))
        circleTimeTextView.start()
    }

    private fun initViews() {
        this.adContainerView = findViewById(R.id.ad_view_container)
        this.circleTimeTextView = findViewById(R.id.fan_circle_text_view)
        this.circleTimeTextView.setTotalTime(TimerDurations.getCurrentDuration(this))
        this.circleTimeTextView.setFanCircleTextViewListener(object : CircleTimeTextView.TimeTextListener {
            override fun onTimeTextClick() {
                // Tapping the time text starts the countdown service; the intent action "start"
                // only starts the view.
                CountDownService.startService(this@MainActivity)
            }
        })
        this.countDownButtons = findViewById(R.id.count_buttons_view)
        // -1 is the button state used before any snapshot has arrived; onCountDownEvent replaces
        // it with the snapshot's timerState.
        this.countDownButtons.setCurrentState(-1)
        this.countDownButtons.setCountButtonsListener(object : CountDownButtons.CountDownButtonsListener {
            override fun onResumeClick() {
                CountDownService.resumeService(this@MainActivity)
            }

            override fun onWorkClick() {
                applyTimerState(SessionType.Work)
            }

            override fun onLongBreakClick() {
                applyTimerState(SessionType.LongBreak)
            }

            override fun onBreakClick() {
                applyTimerState(SessionType.Break)
            }

            override fun onPauseClick() {
                CountDownService.pauseService(this@MainActivity)
            }

            override fun onStopClick() {
                showStopAlertDialog()
            }
        })
        findViewById<View>(R.id.pe_setting).setOnClickListener(this.settingsClickListener)
        findViewById<View>(R.id.pe_upgrade).setOnClickListener(this.settingsClickListener)
        workSessionIndicator = findViewById(R.id.work_session_indicator)
        val billingViewModel = obtainViewModel(BillingViewModel::class.java)
        // The check time is saved right after refresh() is requested, whatever its outcome, so a
        // relaunch within 12 hours skips the refresh.
        if (this.shouldUpdateProInfo()) {
            billingViewModel.refresh()
            Settings.getInstance().setLastCheckProTime(System.currentTimeMillis())
        }
    }

    /**
     * Maps intent action strings onto the same operations the buttons use. A null intent, a null
     * action or an unknown action falls to else and does nothing.
     */
    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "start" -> {
                circleTimeTextView.start()
                return
            }
            "pause" -> {
                CountDownService.pauseService(this)
                return
            }
            "resume" -> {
                CountDownService.resumeService(this)
                return
            }
            "work" -> {
                applyTimerState(SessionType.Work)
                return
            }
            "break" -> {
                applyTimerState(SessionType.Break)
                return
            }
            "long_break" -> {
                applyTimerState(SessionType.LongBreak)
                return
            }
            "stop" -> {
                showStopAlertDialog()
                return
            }
            "cancel" -> {
                resetSession()
                return
            }
            else -> return
        }
    }

    private fun updateIndicator(countDownEvent: TimerSnapshot) {
        // Maps the four session types onto two indicator kinds, so Break and LongBreak look the
        // same.
        when (countDownEvent.currentModeState) {
            SessionType.Work -> circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Work)
            SessionType.Break, SessionType.LongBreak -> circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Break)
            // Idl shows the Break indicator.
            SessionType.Idl -> circleTimeTextView.setIndicator(CircleTimeTextView.IndicatorType.Break)
        }
    }

    // Pro status is refreshed at most once every 12 hours
    private fun shouldUpdateProInfo():Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val lastCheckProTime =  Settings.getInstance().lastCheckProTime
        val interval = currentTimeMillis - lastCheckProTime
        // Example: a stored time of 0 means never checked and returns true. Two hours ago returns
        // false, and thirteen hours ago returns true. A stored time in the future makes the
        // interval negative and also returns true.
        if (lastCheckProTime > 0 && interval > 0) {
            if (interval <= TimeUnit.HOURS.toMillis(12)) {
                return false
            }
        }
        Logger.logDebug("MainActivity", "shouldUpdateProInfo")
        return true
    }

    private fun maybeShowRateDialog() {
        // Both onPostResume and finish events call this. The tag lookup keeps a second rate dialog
        // from stacking on one already shown; after the state is saved, onPostResume shows it.
        val shouldEncourageRate = Settings.getInstance().finishedCount >= Settings.getInstance().getShowRateDialogMaxFinishedCount()
        val hasRated = Settings.getInstance().isRateNeverShow()
        // FragmentManager rejects show() once state is saved, which is why isStateSaved is checked
        // first.
        if (shouldEncourageRate && !hasRated && !supportFragmentManager.isStateSaved &&
            this.supportFragmentManager.findFragmentByTag("RateStarsDialogFragment") == null) {
            val fragment = RateUsDialogFragment.newInstance()
            fragment.show(supportFragmentManager, "RateStarsDialogFragment")
        }
    }

    private fun showStopAlertDialog() {
        // The stop button and the "stop" intent action can both arrive, and the tag lookup keeps
        // them to a single dialog.
        if (this.supportFragmentManager.findFragmentByTag("StopAlertDialogFragment") == null) {
            val fragment = StopAlertDialogFragment.newInstance()
            fragment.show(supportFragmentManager, "StopAlertDialogFragment")
        }
    }

    private fun applyTimerState(type: SessionType) {
        workSessionRunning = type == SessionType.Work
        val isSetLongBreak : Boolean = Settings.getInstance().isLongBreak()
        // Example: long breaks on, 4 sessions before a long break, cycleCount 4: choosing Work
        // zeroes the count first. With cycleCount 3 it stays 3. LongBreak always zeroes it; Break
        // never changes it.
        val shouldResetCycle = type == SessionType.Work && isSetLongBreak &&
                TimerDurations.cycleCount >= Settings.getInstance().getWorkSessionsBeforeLongBreak()
        if (shouldResetCycle) TimerDurations.cycleCount = 0
        Settings.getInstance().setCurrentState(type)
        if (type == SessionType.LongBreak) TimerDurations.cycleCount = 0
        resetTimerView()
        workSessionIndicator.setWorkSessionRunning(workSessionRunning)
        workSessionIndicator.updateProgress(TimerDurations.cycleCount, Settings.getInstance().getWorkSessionsBeforeLongBreak())
    }
    /**
     * Public so StopAlertDialogFragment can call it on confirm; the "cancel" action also calls it,
     * with no dialog.
     */
    fun resetSession() {
        TimerDurations.cycleCount = 0
        CountDownService.stopService(this)
        workSessionRunning = false
        workSessionIndicator.setWorkSessionRunning(false)
        workSessionIndicator.updateProgress(TimerDurations.cycleCount, Settings.getInstance().getWorkSessionsBeforeLongBreak())
    }

    override fun onBackPressed() {
        // Sends the task to the background instead of finishing, so this instance keeps its
        // EventBus registration and view state.
        moveTaskToBack(true)
    }

    @Subscribe
    fun onCountDownEvent(countDownEvent: TimerSnapshot) {
        // alive is shared by every instance and becomes false in the first onDestroy, so this
        // branch runs only in a later instance, once, seeding the view from whether timerState is
        // 1.
        if (!alive && !sessionStateShown) {
            circleTimeTextView.setInitialState(countDownEvent.timerState == 1)
            sessionStateShown = true
        }
        val state = countDownEvent.currentModeState
        // The Idl snapshot stops the view and skips the indicator and time updates below.
        if (state === SessionType.Idl) circleTimeTextView.stop()
        else {
            // The total comes from the snapshot's own mode, not the stored setting, so the
            // circle's total matches the session that is reporting.
            val totalTime = TimerDurations.getDuration(this, countDownEvent.currentModeState)
            updateIndicator(countDownEvent)
            circleTimeTextView.updateTime(countDownEvent.leftSeconds, totalTime)
        }
        // finishedCount grows by one for every finished (5) event, whatever the session type.
        if (countDownEvent.timerState == 5) {
            Settings.getInstance().setFinishedCount(Settings.getInstance().finishedCount + 1)
            maybeShowRateDialog()
        }
        // Only a Work snapshot with timerState 5 clears the running flag; Break or LongBreak
        // snapshots with 5 leave it unchanged.
        if (countDownEvent.timerState == 5 && countDownEvent.currentModeState === SessionType.Work){
            workSessionRunning = false
            workSessionIndicator.setWorkSessionRunning(false) }
        // Timer states 4 and 5 both clear the duration cache and reset the view. Only state 4 also
        // zeroes cycleCount below, after the buttons are updated.
        if (countDownEvent.timerState == 5 || countDownEvent.timerState == 4) {
            TimerDurations.clearCache()
            circleTimeTextView.reset()
        }
        countDownButtons.setCurrentState(countDownEvent.timerState)
        if (countDownEvent.timerState == 4 ) TimerDurations.cycleCount = 0
        // Progress is drawn after the state-4 zeroing. Example: cycleCount 3 with timerState 4 is
        // drawn as 0.
        workSessionIndicator.updateProgress(TimerDurations.cycleCount, Settings.getInstance().getWorkSessionsBeforeLongBreak())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The count rises on every onCreate, recreations included.
        Settings.getInstance().setLaunchTimes(Settings.getInstance().launchTimes + 1)
        this.initViews()
        // Registration comes after initViews so no event reaches the lateinit views before they
        // are assigned.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        alive = false
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
    }

    override fun onPause() {
        // Pairs with onResume, which adds the same flag when the setting is on.
        if (Settings.getInstance().isKeepScreenOn()) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        maybeShowRateDialog()
    }

    override fun onResume() {
        super.onResume()
        if (Settings.getInstance().isKeepScreenOn()) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onStart() {
        super.onStart()
        // The banner is requested again on every onStart.
        BannerAds.loadBanner(getString(R.string.banner_main), adContainerView)
        val isLongBreak = Settings.getInstance().isLongBreak()
        if (isLongBreak) {
            workSessionIndicator.setWorkSessionRunning(workSessionRunning)
            workSessionIndicator.updateProgress(TimerDurations.cycleCount, Settings.getInstance().getWorkSessionsBeforeLongBreak())
        }
        // The indicator is visible, and refreshed here, only while long breaks are enabled.
        workSessionIndicator.visibility = if (isLongBreak) View.VISIBLE else View.GONE
        checkBatteryOptimization()
    }



    /**
     * Asks before stopping. Confirm calls resetSession on the host only if it is a MainActivity,
     * and cancel just dismisses.
     */
    class StopAlertDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws if the fragment is not attached; onCreateDialog is called while it is
            // attached.
            val context = this.context!!
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.dialog_msg_stop_count_down)
            builder.setPositiveButton(R.string.btn_confirm, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    val activity = getActivity()
                    if (activity is MainActivity) activity.resetSession()
                    dialogInterface.dismiss()
                }
            })
            builder.setNegativeButton(R.string.btn_cancel, StopAlertDismissListener)
            return builder.create()
        }

        companion object {
            fun newInstance(): StopAlertDialogFragment {
                return StopAlertDialogFragment()
            }

            /**
             * A stateless listener, so one shared object serves every dialog instance.
             */
            private object StopAlertDismissListener : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.dismiss()
                }
            }
        }
    }

    companion object {
        // Cleared once any instance has been destroyed
        private var alive = true

        /**
         * Starts the screen with a plain intent and no flags; SplashActivity passes itself as the
         * context.
         */
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }
}

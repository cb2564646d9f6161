/*
 * Runs a foreground countdown for the current session type, driven by start, pause, resume and
 * stop intents that the companion helpers send. onStartCommand switches on the action and updates
 * the integer state, leftSeconds and the shared TimerDurations.currentState, replacing the
 * CountDownTimer on start or resume. Each tick and each command posts a TimerSnapshot over
 * EventBus and refreshes the foreground notification. A finished countdown posts a finished
 * snapshot and then an idle one, and brings MainActivity to the front. Wi-Fi is switched in the
 * caller's context before the intent goes out.
 */
package com.velbetro.timemaster.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AsyncPlayer
import android.media.AudioManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.IBinder

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import app.billing.model.SessionType
import app.session.TimerSnapshot
import app.settings.Settings
import app.timer.NotificationHelper
import app.timer.TimerDurations
import app.pomodoro.core.viewmodel.TimerViewModel

import com.velbetro.timemaster.common.CrashReporter
import com.velbetro.timemaster.common.Logger
import com.velbetro.timemaster.common.disableWifi
import com.velbetro.timemaster.common.enableWifi
import com.velbetro.timemaster.ui.activity.MainActivity
import com.xfanteam.timemaster.R

import org.greenrobot.eventbus.EventBus

/**
 * A service class to provide timing support in background
 */
class CountDownService : Service() {
    /**
     * Assigned in onCreate, which runs before any onStartCommand, so every showNotification call
     * finds it set.
     */
    private lateinit var notificationController: NotificationHelper
    /**
     * Stays null until the first start; a pause cancels the timer but keeps the reference.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * 用于播放嘀嗒声的Player
     */
    private val tickPlayer: AsyncPlayer by lazy {
        AsyncPlayer("Ticking")
    }

    // -1: idle, 1: started, 2: paused, 3: resumed, 4: stopped, 5: finished
    private var state = -1
    /**
     * 1800000 ms is 30 minutes, but a start always replaces it with
     * TimerDurations.getCurrentDuration.
     */
    private var defaultDurationMillis = 1800000L
    /**
     * The notification built in onCreate shows -1 until a start sets the real value.
     */
    private var leftSeconds = -1L

    override fun onCreate() {
        super.onCreate()
        notificationController =
            NotificationHelper()
        // Channels are created before the first notification is built in this method.
        notificationController.createChannels(this)
        ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
            .create(TimerViewModel::class.java)
        showNotification(leftSeconds, state)
    }

    /**
     * 建立Timer
     */
    private fun createTimer(durationMillis: Long): CountDownTimer {
        // The 1000 ms interval gives one onTick, one snapshot and one notification update per
        // second.
        return object : CountDownTimer(durationMillis, 1000) {
            override fun onFinish() {
                Logger.logDebug(TAG, "Count down finish")
                state = 5

                // The cycle count grows only when long breaks are enabled and the finished session
                // was a work session.
                if (Settings.getInstance().isLongBreak() && TimerDurations.currentState == SessionType.Work) {
                    TimerDurations.cycleCount = TimerDurations.cycleCount + 1
                }

                showNotification(0, state, Settings.getInstance().isNotificationSound())

                EventBus.getDefault().post(
                    TimerSnapshot(
                        timerState = state,
                        currentModeState = TimerDurations.currentState,
                        leftSeconds = leftSeconds,
                    )
                )

                // Clearing to idle before the second snapshot makes that snapshot report state -1,
                // mode Idl and 0 seconds left. The first snapshot still carries the last tick's
                // value.
                setIdleState()

                state = -1

                EventBus.getDefault().post(
                    TimerSnapshot(
                        timerState = state,
                        currentModeState = TimerDurations.currentState,
                        leftSeconds = leftSeconds,
                    )
                )

                val mainActivityIntent = Intent(
                    this@CountDownService,
                    MainActivity::class.java
                )
                mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A service has no task of its own, so launching an activity from it requires
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(mainActivityIntent)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 1500 ms left gives 1 second.
                leftSeconds = millisUntilFinished / 1000

                Logger.logDebug(TAG, "mLeftSeconds: $leftSeconds")

                EventBus.getDefault().post(
                    TimerSnapshot(
                        timerState = state,
                        currentModeState = TimerDurations.currentState,
                        leftSeconds = leftSeconds,
                    )
                )

                // Ticks never play the notification sound; only onFinish may request it.
                showNotification(leftSeconds, state, false)

                if (Settings.getInstance().isTicking() && TimerDurations.currentState == SessionType.Work) {
                    try {
                        tickPlayer.play(
                            this@CountDownService,
                            Uri.parse("android.resource://$packageName/${R.raw.ticking}"),
                            false, AudioManager.STREAM_MUSIC
                        )
                    } catch (e: Exception) {
                        Logger.logError(TAG, "Failed to play ticking")
                        CrashReporter.recordException(e)
                    }
                }
            }
        }
    }

    /**
     * 设置为空闲状态
     */
    private fun setIdleState() {
        // Callers that end a session rely on leftSeconds becoming 0 here, so later snapshots do
        // not report a stale count.
        TimerDurations.currentState = SessionType.Idl
        leftSeconds = 0
    }

    /**
     * 显示通知
     */
    private fun showNotification(timeLeft: Long, timerState: Int, withSound: Boolean = false) {
        val notification = notificationController.buildNotification(
            context = this,
            currentModeState = TimerDurations.currentState,
            status = timerState,
            leftSeconds = timeLeft,
            withSound = withSound,
        )
        // Reusing id 1 replaces the single foreground notification instead of adding new ones.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command arrives through startForegroundService, so startForeground runs first for
        // every action, including stop and unknown ones.
        showNotification(leftSeconds, state)

        when (intent?.action) {
            ACTION_START_SERVICE -> {
                // A start is ignored only in state 1. From any other state it cancels any running
                // timer and begins a full session again.
                if (state != 1) {
                    val sessionType = Settings.getInstance().getCurrentState()
                    TimerDurations.currentState = sessionType

                    state = 1

                    defaultDurationMillis = TimerDurations.getCurrentDuration(this)

                    // leftSeconds is set at once, so the notification below shows the full
                    // duration before the first tick.
                    leftSeconds = defaultDurationMillis / 1000

                    // Any old timer is cancelled before it is replaced, so two timers never count
                    // down at once.
                    countDownTimer?.cancel()
                    countDownTimer = createTimer(defaultDurationMillis)

                    countDownTimer?.start()

                    showNotification(leftSeconds, state)
                }
            }
            ACTION_STOP_SERVICE -> {
                // Stopping an idle service skips the cancel, but stopSelf runs in every case.
                if (state != -1) {
                    state = 4
                    countDownTimer?.run {
                        cancel()
                    }
                    setIdleState()
                }

                stopSelf()
            }
            ACTION_PAUSE_SERVICE -> {
                // Pausing keeps leftSeconds, which resume uses as its new duration.
                if (state != 2) {
                    state = 2
                    countDownTimer?.run {
                        cancel()
                    }

                    showNotification(leftSeconds, state)
                }
            }
            ACTION_RESUME_SERVICE -> {
                // Resume only after paused
                if (state == 2) {
                    state = 3
                    countDownTimer?.run {
                        cancel()
                    }

                    // The new timer covers only the whole seconds saved. For example, 1234567 ms
                    // left was stored as 1234 and resumes as 1234000 ms.
                    countDownTimer = createTimer(leftSeconds * 1000)

                    countDownTimer?.start()

                    showNotification(leftSeconds, state)
                }
            }
            else -> Logger.logError(TAG, "Unknown action: ${intent?.action}")
        }

        // A snapshot goes out after every command, even an unknown one, so listeners always learn
        // the current state.
        EventBus.getDefault().post(
            TimerSnapshot(
                timerState = state,
                currentModeState = TimerDurations.currentState,
                leftSeconds = leftSeconds,
            )
        )

        // With START_STICKY the system may recreate the service with a null intent, which falls
        // through to the unknown-action log.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun startService(context: Context) {
            // When the setting is on, Wi-Fi is turned off on start or resume and back on on stop
            // or pause.
            if (Settings.getInstance().isDisableWifiDuringWorkSession()) {
                disableWifi(context)
            }
            val startIntent =
                Intent(context, CountDownService::class.java)
            startIntent.action = ACTION_START_SERVICE
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does first.
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun stopService(context: Context) {
            if (Settings.getInstance().isDisableWifiDuringWorkSession()) {
                enableWifi(context)
            }
            val stopIntent =
                Intent(context, CountDownService::class.java)
            stopIntent.action = ACTION_STOP_SERVICE
            ContextCompat.startForegroundService(context, stopIntent)
        }

        fun pauseService(context: Context) {
            if (Settings.getInstance().isDisableWifiDuringWorkSession()) {
                enableWifi(context)
            }
            val pauseIntent =
                Intent(context, CountDownService::class.java)
            pauseIntent.action = ACTION_PAUSE_SERVICE
            ContextCompat.startForegroundService(context, pauseIntent)
        }

        fun resumeService(context: Context) {
            if (Settings.getInstance().isDisableWifiDuringWorkSession()) {
                disableWifi(context)
            }
            val resumeIntent =
                Intent(context, CountDownService::class.java)
            resumeIntent.action = ACTION_RESUME_SERVICE
            ContextCompat.startForegroundService(context, resumeIntent)
        }

        private const val TAG = "CountDownService"

        const val ACTION_START_SERVICE = "start"
        const val ACTION_PAUSE_SERVICE = "pause"
        const val ACTION_RESUME_SERVICE = "resume"
        const val ACTION_STOP_SERVICE = "stop"
    }
}

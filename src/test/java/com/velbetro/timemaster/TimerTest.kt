/*
 * Drives MainActivity and CountDownService together by hand. The activity's startService intents
 * are only recorded, and the test passes them one by one to a single ServiceController, so the
 * service acts only when a test forwards an intent. Service state is watched through the
 * TimerSnapshot events it posts on EventBus, which Codes collects in order, and through its last
 * foreground notification. Time moves only when idle(ms) advances the main looper clock, so
 * countdowns and session ends happen at points the test chooses.
 */
package com.velbetro.timemaster

import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.app.NotificationManager
import android.media.RingtoneManager
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.billing.model.SessionType
import app.session.TimerSnapshot
import app.settings.Settings
import app.timer.TimerDurations
import com.velbetro.timemaster.service.CountDownService
import com.velbetro.timemaster.ui.activity.MainActivity
import com.velbetro.timemaster.ui.activity.TutorialGuideActivity
import com.xfanteam.timemaster.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(ManifestProvidersRunner::class)
class TimerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = Settings.getInstance()
    private val wifi get() = app.getSystemService(WifiManager::class.java)
    /**
     * Set by up(); each test starts its own MainActivity.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Created from the first start intent and reused afterwards, so later intents reach the same
     * service instance.
     */
    private lateinit var svc: ServiceController<CountDownService>
    /**
     * Raised before each command, so every startCommand gets a new start id.
     */
    private var startId = 0
    /**
     * Registered in up(); it keeps every snapshot in the order it was posted.
     */
    private val codes = Codes()

    class Codes {
        val seen = mutableListOf<TimerSnapshot>()
        @Subscribe fun on(e: TimerSnapshot) { seen += e }
    }

    /**
     * Advances the main looper clock by ms and runs whatever becomes due; 0 runs only what is due
     * now.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** MainActivity up; with [start], the circle tapped and the service running the start intent. */
    private fun up(start: Boolean = true) {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Registered after setup, so snapshots posted while the activity was created are not
        // collected.
        EventBus.getDefault().register(codes)
        if (start) tapCircle()
    }

    private fun tapCircle() {
        // The circle tap must send ACTION_START_SERVICE; the service is created on the first tap
        // and given that intent.
        main.get().findViewById<View>(R.id.fan_circle_text_view).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(CountDownService.ACTION_START_SERVICE, intent.action)
        if (!::svc.isInitialized) svc = Robolectric.buildService(CountDownService::class.java, intent).create()
        run(intent)
    }

    /**
     * Each intent is a new start command with flags 0.
     */
    private fun run(intent: Intent) = svc.withIntent(intent).startCommand(0, ++startId)

    /** Runs the next intent the app sent to the service and returns its action (null: none sent). */
    private fun sent(): String? {
        // Returns null when the activity sent nothing, for example while a stop still waits for
        // confirmation.
        val intent = shadowOf(app).nextStartedService ?: return null
        assertEquals(CountDownService::class.java.name, intent.component!!.className)
        run(intent)
        return intent.action
    }

    /**
     * performClick returns true only when a click listener ran, so the assertion also checks the
     * button is wired.
     */
    private fun click(id: Int) = assertTrue(main.get().findViewById<View>(id).performClick())
    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private fun shown(id: Int) = main.get().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The circle must show exactly one visible text.
     */
    private fun circle() = texts(main.get().findViewById(R.id.fan_circle_text_view)).single()
    private fun note(): Notification = shadowOf(svc.get()).lastForegroundNotification
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun fragment(tag: String) = main.get().supportFragmentManager.findFragmentByTag(tag)

    /** Taps the current notification's action titled [title]: the system delivers its intent to onNewIntent. */
    private fun tap(title: Int) {
        // Action intents go to the activity, so the saved intent of the PendingIntent is given to
        // MainActivity through newIntent rather than to the service.
        val action = note().actions.first { it.title == app.getString(title) }
        main.newIntent(shadowOf(action.actionIntent).savedIntent)
        idle()
    }

    private fun confirmStop() {
        // Idles first so the stop dialog fragment is committed before it is looked up.
        idle()
        val dialog = (fragment("StopAlertDialogFragment") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun dots(): List<Any?> {
        // The indicator's first child holds one dot per work session, and each dot's state is read
        // from its color filter.
        val list = main.get().findViewById<ViewGroup>(R.id.work_session_indicator).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.iv_work_session).colorFilter }
    }

    /**
     * Builds the color filter a dot should have; the comparison relies on filters being equal when
     * color and mode match.
     */
    private fun dot(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun guideStepsThroughSevenPagesAndFinishingOpensMain() {
        val guide = Robolectric.buildActivity(TutorialGuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.view_pager)
        val next = guide.findViewById<View>(R.id.view_next_container)
        // The guide has seven pages, indexed 0 to 6.
        assertEquals(7, pager.adapter!!.count)
        val pre = guide.findViewById<View>(R.id.view_pre_container)
        // "Previous" on page 0 does nothing; next, next, previous then goes 0 → 1 → 2 → 1.
        pre.performClick(); next.performClick(); next.performClick(); pre.performClick()
        assertEquals(1, pager.currentItem)
        // Back moves one page back, and on page 0 it does not close the guide.
        guide.onBackPressed(); guide.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(guide.isFinishing)
        repeat(6) { next.performClick() }
        assertEquals(6, pager.currentItem)
        assertTrue(settings.isShouldShowTutorialGuide())
        // "Next" on the last page clears the tutorial flag, finishes the guide and opens
        // MainActivity.
        next.performClick()
        assertFalse(settings.isShouldShowTutorialGuide())
        assertTrue(guide.isFinishing)
        assertTrue(next(guide) is MainActivity)
    }

    @Test
    fun circleTapStartsWorkThatTicksInCircleAndNotificationWithWifiOff() {
        settings.setWorkTimeDuration(5000L)
        settings.setDisableWifiDuringWorkSession(true)
        up(start = false)
        // 5000 ms is shown as "00:05".
        assertEquals("00:05", circle())
        assertTrue(wifi.isWifiEnabled)
        tapCircle()
        // Starting a work session turns Wi-Fi off when that setting is on.
        assertFalse(wifi.isWifiEnabled)
        // The first snapshot reports Work with 5 seconds left.
        assertEquals(SessionType.Work to 5L, codes.seen.first().let { it.currentModeState to it.leftSeconds })
        val before = codes.seen.last().leftSeconds
        // After 1000 ms, one second less is posted and shown; with 5 left this gives 4 and
        // "00:04". The "00:0" form only holds for one-digit seconds.
        idle(1000)
        assertEquals(before - 1, codes.seen.last().leftSeconds)
        assertEquals("00:0${before - 1}", circle())
        // The notification's text holds the same time as the circle.
        assertEquals(app.getString(R.string.work_time_left, circle()), text(note()))
    }

    @Test
    fun pauseResumeStopReachTheServiceFromButtonsAndNotification() {
        settings.setDisableWifiDuringWorkSession(true)
        up()
        // Pausing sends "pause" to the service, turns Wi-Fi back on and swaps Pause for Resume.
        click(R.id.btn_pause)
        assertEquals("pause", sent())
        assertTrue(wifi.isWifiEnabled && shown(R.id.btn_resume) && !shown(R.id.btn_pause))
        click(R.id.btn_resume)
        assertEquals("resume", sent())
        assertFalse(wifi.isWifiEnabled)
        // Stop sends nothing until its dialog is confirmed.
        click(R.id.btn_stop)
        assertNull(sent())
        confirmStop()
        assertEquals("stop", sent())
        // After stop, Wi-Fi is on again and the Work button is back.
        assertTrue(wifi.isWifiEnabled && shown(R.id.btn_work) && !shown(R.id.btn_stop))

        // The same pause, resume and stop rules hold when the notification's actions are used.
        tapCircle()
        tap(R.string.btn_pause)
        assertEquals("pause", sent())
        tap(R.string.btn_resume)
        assertEquals("resume", sent())
        tap(R.string.btn_stop)
        assertNull(sent())
        confirmStop()
        assertEquals("stop", sent())
    }

    @Test
    fun finishedWorkNotifiesCountsCycleAndAsksForRating() {
        // A 2 s work session with long break on and one session already finished.
        settings.setWorkTimeDuration(2000L)
        settings.setLongBreak(true)
        settings.setFinishedCount(1L)
        up()
        assertNull(fragment("RateStarsDialogFragment"))
        // Stops the activity and lets 3000 ms pass, so the session ends while the screen is
        // stopped.
        main.pause().stop()
        idle(3000)
        main.start().resume() // the session ended while the screen was stopped
        idle()
        assertEquals("00:02", circle()) // reset for the next session, with no rate dialog committed after onStop
        val n = note()
        // The notification says work has ended and uses an existing channel with the "important"
        // prefix.
        assertEquals(app.getString(R.string.notification_work_end), text(n))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        assertTrue(n.channelId.startsWith("com.xfanteam.brainfocus.v1_work_important"))
        // Both "important" channels use the default notification sound, because both done
        // ringtones are still "Default".
        assertEquals(List(2) { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) }, // "Default" done ringtones
            app.getSystemService(NotificationManager::class.java).notificationChannels.filter { "important" in it.id }.map { it.sound })
        // After one of the default three sessions, the notification offers work, a normal break
        // and cancel.
        assertEquals(listOf("Work", "Have a break", "Cancel"), n.actions.map { it.title.toString() })
        assertEquals(2L, settings.finishedCount)
        assertEquals(1, TimerDurations.cycleCount)
        // Three dots for the default three sessions, with the first one marked done.
        assertEquals(listOf(dot(R.color.work_session_done), dot(R.color.work_session_undone), dot(R.color.work_session_undone)), dots())
        // The rate dialog appears only after the return to the foreground, once the finished count
        // has reached 2.
        assertNotNull(fragment("RateStarsDialogFragment"))
        // Ending the session also started MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(shown(R.id.btn_work) && shown(R.id.btn_break))
        // Cancel from the notification sends "stop" and resets the cycle count.
        tap(R.string.btn_cancel)
        assertEquals("stop", sent())
        assertEquals(0, TimerDurations.cycleCount)
    }

    @Test
    fun breakButtonSwitchesTheCircleAndTheNextSession() {
        up(start = false)
        // The Break button switches the next session to Break and the circle to the default 5
        // minutes.
        click(R.id.btn_break)
        assertEquals(SessionType.Break, settings.getCurrentState())
        assertEquals("05:00", circle())
        tapCircle()
        // Starting from there runs a Break of 300 seconds.
        assertEquals(SessionType.Break to 300L, codes.seen.first().let { it.currentModeState to it.leftSeconds })
        assertEquals(app.getString(R.string.break_time_left, circle()), text(note()))
    }

    @Test
    fun longBreakCycleRules() {
        settings.setLongBreak(true)
        // With a threshold of one session, the first finished work session already earns a long
        // break.
        settings.setWorkSessionsBeforeLongBreak(1)
        settings.setWorkTimeDuration(1000L)
        up()
        idle(2000)
        // The notification offers a long break, and the Long break button replaces Break.
        assertEquals(listOf("Work", "Long break", "Cancel"), note().actions.map { it.title.toString() })
        assertTrue(shown(R.id.btn_long_break) && !shown(R.id.btn_break))
        // Choosing the long break resets the cycle count and shows the default 20 minutes.
        click(R.id.btn_long_break)
        assertEquals(SessionType.LongBreak, settings.getCurrentState())
        assertEquals(0, TimerDurations.cycleCount)
        assertEquals("20:00", circle())
        // With long break on and one session counted, Work resets the count to 0.
        TimerDurations.cycleCount = 1
        click(R.id.btn_work)
        assertEquals(0, TimerDurations.cycleCount)
        // With long break off, Work leaves the count as it is.
        settings.setLongBreak(false)
        TimerDurations.cycleCount = 1
        click(R.id.btn_work)
        assertEquals(1, TimerDurations.cycleCount)
        // A "long_break" intent delivered to the activity resets the count.
        main.newIntent(Intent("long_break"))
        assertEquals(0, TimerDurations.cycleCount)
    }

    @Test
    fun serviceStateCodesAndCycleCounting() {
        settings.setLongBreak(true)
        settings.setWorkTimeDuration(3000L)
        settings.setBreakTimeDuration(1000L)
        up()
        TimerDurations.cycleCount = 2
        // Runs one action and reads the newest snapshot. An action that posts nothing leaves the
        // previous code in place.
        fun code(action: String): Int {
            run(Intent(app, CountDownService::class.java).setAction(action))
            return codes.seen.last().timerState
        }
        assertEquals(1, codes.seen.last().timerState)
        // Trace from a running timer (1): resume → 1, pause → 2, pause again → 2, start from
        // paused → 1, pause → 2, resume from paused → 3, start → 1, an unknown action → 1, stop →
        // 4.
        assertEquals(listOf(1, 2, 2, 1, 2, 3, 1, 1, 4), listOf("resume", "pause", "pause", "start", "pause", "resume", "start", "bogus", "stop").map(::code))
        // Stop also resets the cycle count.
        assertEquals(0, TimerDurations.cycleCount)
        code("start")
        idle(4000)
        // The 3 s work session ends within 4000 ms, posting 5 and then -1.
        assertEquals(listOf(5, -1), codes.seen.takeLast(2).map { it.timerState })
        assertEquals(1, codes.seen.count { it.timerState == 5 }) // one timer, though a start came while resumed
        // The finished work session with long break on counts one cycle.
        assertEquals(1, TimerDurations.cycleCount)
        // Runs a 1 s break to its end, then a work session with long break off.
        settings.setCurrentState(SessionType.Break)
        code("start")
        idle(2000)
        settings.setCurrentState(SessionType.Work)
        settings.setLongBreak(false)
        code("start")
        idle(4000)
        // That work session ends the same way, 5 then -1, but the cycle count stays 1.
        assertEquals(listOf(5, -1), codes.seen.takeLast(2).map { it.timerState })
        assertEquals(1, TimerDurations.cycleCount)
    }
}

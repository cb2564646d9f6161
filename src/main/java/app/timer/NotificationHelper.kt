/*
 * Builds the timer's notifications and manages the Android notification channels they are posted
 * to. buildNotification is the entry point: while a countdown is in progress it returns a silent,
 * minimum-priority notification showing the time left with pause/resume and stop buttons, and for
 * the finished status it defers to buildFinishedNotification. That path posts to a high-importance
 * work or break channel whose id ends with the current ringtone URI. A channel's sound cannot be
 * changed once it is created, so a new ringtone gets a new channel id. createChannels has to
 * create that id before a finished notification can appear on Android O and later, and the old id
 * is removed through deleteChannelOfKind. Every button and the tap target open MainActivity, and
 * the activity tells them apart by the intent action string.
 */
package app.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.billing.model.SessionType
import app.settings.Settings
import com.velbetro.timemaster.common.CrashReporter
import com.velbetro.timemaster.ui.activity.MainActivity
import com.xfanteam.timemaster.R

class NotificationHelper {

    /**
     * Selects which ringtone setting and which high-importance channel a channel id is built from.
     */
    enum class NotificationKind {
        Work, Break
    }

    /**
     * Each add*Action method follows the same pattern. FLAG_UPDATE_CURRENT reuses any existing
     * PendingIntent that matches the same action and request code and refreshes it, rather than
     * creating a second one.
     */
    private fun addBreakAction(builder: NotificationCompat.Builder, context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "break"
        }
        val pendingIntent = PendingIntent.getActivity(context,
                5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.have_a_break), pendingIntent)
    }

    private fun addCancelAction(builder: NotificationCompat.Builder, context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "cancel"
        }
        val pendingIntent = PendingIntent.getActivity(context,
                7, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.btn_cancel), pendingIntent)
    }

    private fun addLongBreakAction(builder: NotificationCompat.Builder, context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "long_break"
        }
        val pendingIntent = PendingIntent.getActivity(context,
                6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.long_break), pendingIntent)
    }

    /**
     * Tapping the notification body opens MainActivity with no action. It shares request code 1
     * with the pause button, but the differing intent action keeps the two PendingIntents
     * distinct.
     */
    private fun setContentIntent(context: Context, builder: NotificationCompat.Builder) {
        val tapIntent = Intent(context, MainActivity::class.java)
        val tapIntentPending = PendingIntent
            .getActivity(context, 1,
                tapIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(tapIntentPending)
    }

    private fun addPauseAction(builder: NotificationCompat.Builder, context: Context) {
        val intentPause = Intent(context, MainActivity::class.java).apply {
            action = "pause"
        }
        val pausePendingIntent = PendingIntent.getActivity(context,
                1, intentPause,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.btn_pause), pausePendingIntent)
    }

    private fun addResumeAction(builder: NotificationCompat.Builder, context: Context) {
        val intentResume = Intent(context, MainActivity::class.java).apply {
            action = "resume"
        }
        val resumePendingIntent = PendingIntent.getActivity(context,
                2, intentResume,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.btn_resume), resumePendingIntent)
    }

    private fun addStopAction(builder: NotificationCompat.Builder, context: Context) {
        val intentStop = Intent(context, MainActivity::class.java).apply {
            action = "stop"
        }
        val stopPendingIntent = PendingIntent.getActivity(context,
                3, intentStop,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.btn_stop), stopPendingIntent)
    }

    private fun addWorkAction(builder: NotificationCompat.Builder, context: Context) {
        val intentWork = Intent(context, MainActivity::class.java).apply {
            action = "work"
        }
        val workPendingIntent = PendingIntent.getActivity(context,
                4, intentWork,
                PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(R.mipmap.ic_launcher,
            context.getString(R.string.work), workPendingIntent)
    }

    /**
     * Builds the notification shown when a countdown ends. With sound, the channel and the
     * builder's sound both come from the ringtone setting of the session that ended, so devices
     * below Android O play the same sound the channel would. Without sound, it posts to the silent
     * normal channel.
     */
    private fun buildFinishedNotification(context: Context, state: SessionType, withSound: Boolean): Notification {
        var uri: String? = null
        val builder: NotificationCompat.Builder
        if (withSound) {
            when (state) {
                SessionType.Work -> {
                    uri = Settings.getInstance().workDoneRingtoneUri
                    builder = createBuilder(context,
                        context.getString(R.string.notification_work_end),
                        buildChannelId(NotificationKind.Work,
                            Settings.getInstance().workDoneRingtoneUri)
                    )
                }
                SessionType.Break,
                SessionType.LongBreak -> {
                    uri = Settings.getInstance().breakDoneRingtoneUri
                    builder = createBuilder(context,
                        context.getString(R.string.notification_break_end),
                        buildChannelId(NotificationKind.Break,
                            Settings.getInstance().breakDoneRingtoneUri))
                }
                // Finishing while Idl is not expected, so the state is recorded as a non-fatal
                // exception and the work ringtone and channel are used instead.
                SessionType.Idl -> {
                    CrashReporter.recordException(IllegalStateException(
                        "Illegal count down finished notification, "
                                + "currentModeState: ${state.name}"))
                    uri = Settings.getInstance().workDoneRingtoneUri
                    builder = createBuilder(context,
                        context.getString(R.string.notification_content_count_down_finished),
                        buildChannelId(NotificationKind.Work,
                            Settings.getInstance().workDoneRingtoneUri))
                }
            }
        } else {
            builder = createBuilder(context, context.getString(R.string.notification_content_count_down_finished))
        }

        // On Android O and later the channel decides the sound, so this mainly matters on older
        // versions. A null URI and the "default_end_ringtone" marker both resolve to the system's
        // default notification sound.
        if (withSound) {
            if (uri != null && uri != "default_end_ringtone") {
                builder.setSound(Uri.parse(uri))
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION))
            }
        }
        setContentIntent(context, builder)
        // This overrides the PRIORITY_MIN set by createBuilder. setDefaults(0) keeps the
        // platform's default sound, vibration and lights from being added on top of the explicit
        // sound.
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setDefaults(0)
        addWorkAction(builder, context)
        // Offers a long break only when the counted cycles equal the configured work sessions
        // before a long break. For example, with a setting of 4, a cycleCount of 4 adds the
        // long-break button and a cycleCount of 3 adds the plain break button.
        if (Settings.getInstance().getWorkSessionsBeforeLongBreak() == TimerDurations.cycleCount) {
            addLongBreakAction(builder, context)
        } else {
            addBreakAction(builder, context)
        }
        addCancelAction(builder, context)
        return builder.build()
    }

    /**
     * The default channel is the silent IMPORTANCE_DEFAULT channel created in createChannels. The
     * builder starts silent, visible on the lock screen and at minimum priority, and callers
     * override the sound or priority where they need to.
     */
    private fun createBuilder(
        context: Context,
        content: String,
        channel: String = "com.xfanteam.brainfocus.v1_normal"
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channel)
        builder.setSmallIcon(R.drawable.ic_notification_small)
        builder.setColor(ContextCompat.getColor(context, R.color.notification_main))
        builder.setContentText(content)
        builder.setSound(null)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setPriority(NotificationCompat.PRIORITY_MIN)
        return builder
    }

    /**
     * Status 5 goes to the finished layout. Any other status gives an ongoing layout with the
     * remaining time, formatted by DateUtils.formatElapsedTime (for example, 1500 seconds becomes
     * "25:00"). An Idl session gets empty content text.
     */
    fun buildNotification(
        context: Context, currentModeState: SessionType, status: Int, leftSeconds: Long, withSound: Boolean
    ): Notification {


        // Status 5: the count down has finished
        if (status == 5) {
            return buildFinishedNotification(context, currentModeState, withSound)
        }

        val contentText = when (currentModeState) {
            SessionType.Work -> {
                context.getString(R.string.work_time_left,
                    DateUtils.formatElapsedTime(leftSeconds))
            }
            SessionType.Break -> {
                context.getString(R.string.break_time_left,
                    DateUtils.formatElapsedTime(leftSeconds))
            }
            SessionType.LongBreak -> {
                context.getString(R.string.long_break_time_left,
                    DateUtils.formatElapsedTime(leftSeconds))
            }
            SessionType.Idl ->  ""
        }
        val builder = createBuilder(context, contentText)

        setContentIntent(context, builder)

        // Statuses 1 and 3 get a pause button and status 2 gets a resume button. Any other value
        // gets neither, but the stop button is still added.
        when (status) {
            1 -> {
                addPauseAction(builder, context)
            }
            2 -> {
                addResumeAction(builder, context)
            }
            3 -> {
                addPauseAction(builder, context)
            }
        }

        addStopAction(builder, context)

        return builder.build()
    }

    /**
     * Channels only exist from Android O, so older versions return immediately. Recreating a
     * channel id that already exists does not reset the sound the user has set on it.
     */
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val channel = NotificationChannel("com.xfanteam.brainfocus.v1_normal",
            context.getString(R.string.notification_channel_desc_timer,
                context.getString(R.string.app_name)),
                NotificationManager.IMPORTANCE_DEFAULT)

        channel.setSound(null, null)
        channel.enableVibration(false)
        notificationManager.createNotificationChannel(channel)

        // These ids come from the current ringtone settings. If those settings changed, the
        // channels built from the old URIs stay in place until deleteChannelOfKind removes them.
        createChannel(context, NotificationKind.Work, notificationManager)
        createChannel(context, NotificationKind.Break, notificationManager)
    }

    /**
     * Joins the suffix directly, with no separator. A null suffix returns the base unchanged.
     */
    private fun appendSuffix(channel: String, suffix: String? = null): String {
        return if (suffix != null) {
            "$channel$suffix"
        } else {
            channel
        }
    }

    /**
     * Removes every channel the app has registered, including those made by createChannels.
     * Finished notifications have no target channel again until createChannels runs.
     */
    fun deleteAllChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val channels: List<NotificationChannel> = notificationManager.notificationChannels
        for (channel in channels) {
            notificationManager.deleteNotificationChannel(channel.id)
        }
    }

    private fun deleteChannel(context: Context, channel: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        notificationManager.deleteNotificationChannel(channel)
    }

    /**
     * Builds the id with buildChannelId so that it matches the id buildFinishedNotification posts
     * to. The "default_end_ringtone" marker maps to the system default notification sound. Any
     * other non-null value is parsed as a URI. A null value leaves the channel's own default
     * sound.
     */
    private fun createChannel(
        context: Context, kind: NotificationKind, notificationManager: NotificationManager
    ) {
        var soundUri: String? = null
        when (kind) {
            NotificationKind.Work -> soundUri = Settings.getInstance().workDoneRingtoneUri
            NotificationKind.Break -> soundUri = Settings.getInstance().breakDoneRingtoneUri
        }
        val id = buildChannelId(kind, soundUri)

        val desc: String
        when (kind) {
            NotificationKind.Work -> {
                desc = context.getString(R.string.notification_channel_desc_timer_work_completed,
                    context.getString(R.string.app_name))
            }
            NotificationKind.Break -> {
                desc = context.getString(R.string.notification_channel_desc_timer_break_completed,
                    context.getString(R.string.app_name))
            }
        }

        val channel = NotificationChannel(id,
            desc, NotificationManager.IMPORTANCE_HIGH)

        if (soundUri == "default_end_ringtone") {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
        } else if (soundUri != null) {
            channel.setSound(Uri.parse(soundUri), null)
        }
        channel.enableLights(true)
        channel.enableVibration(true)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The caller must pass the URI the channel was created with, usually the old ringtone before a
     * change, because that URI is part of the id.
     */
    fun deleteChannelOfKind(context: Context, type: NotificationKind, soundUri: String?) {
        deleteChannel(context, buildChannelId(type, soundUri))
    }

    /**
     * The id is the kind's prefix followed directly by the ringtone URI. For example, a Work
     * channel with URI u gets the work prefix plus u, and a null URI gives the bare prefix. The
     * same URI always yields the same id.
     */
    private fun buildChannelId(kind: NotificationKind, soundUri: String?): String {
        return when (kind) {
            NotificationKind.Work -> {
                if (soundUri != null) {
                    "com.xfanteam.brainfocus.v1_work_important" + soundUri
                } else {
                    "com.xfanteam.brainfocus.v1_work_important"
                }
            }
            NotificationKind.Break -> {
                if (soundUri != null) {
                    "com.xfanteam.brainfocus.v1_break_important" + soundUri
                } else {
                    "com.xfanteam.brainfocus.v1_break_important"
                }
            }
        }
    }

    /**
     * This is the id of an earlier single important channel shared by both kinds. It is only used
     * to delete that channel.
     */
    private fun buildImportantChannelId(soundUri: String?): String {
        return if (soundUri != null) {
            "com.xfanteam.brainfocus.v1_important" + soundUri
        } else {
            "com.xfanteam.brainfocus.v1_important"
        }
    }

    fun deleteImportantChannel(context: Context) {
        deleteChannel(context, buildImportantChannelId(Settings.getInstance().notificationRingtoneUri))
    }

    /**
     * Removes three older ids: the base joined to "important", that same id followed by the stored
     * notification ringtone URI, and the base joined to "normal".
     */
    fun deleteLegacyChannels(context: Context) {
        val uri = Settings.getInstance().notificationRingtoneUri

        // Legacy channels
        deleteChannel(context, appendSuffix("com.xfanteam.brainfocus" + "important"))
        deleteChannel(context, appendSuffix("com.xfanteam.brainfocus" + "important", uri))
        deleteChannel(context, "com.xfanteam.brainfocus" + "normal")
    }
}

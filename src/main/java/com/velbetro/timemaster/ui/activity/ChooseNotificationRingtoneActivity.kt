/*
 * The companion starters pass the kind as its enum name, and onCreate parses it back into the
 * lateinit kind before any view work. The toolbar title, the list's checked row and the save
 * target all depend on that kind. A tap stores the picked name and uri in Settings for that kind,
 * rebuilds the notification channel and closes the screen.
 */
package com.velbetro.timemaster.ui.activity

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.billing.model.NotificationRingtone
import app.settings.Settings
import app.timer.NotificationHelper
import com.xfanteam.timemaster.R

/**
 * Lists the device's notification sounds, led by the default, and stores the one picked for the
 * work or break kind given in the intent.
 */
class ChooseNotificationRingtoneActivity : BaseActivity() {

    companion object {
        private const val EXTRA_KIND = "notification_kind"

        fun startActivityForWorkSession(activity: Activity) {
            start(activity, NotificationHelper.NotificationKind.Work)
        }

        fun startActivityForBreakSession(activity: Activity) {
            start(activity, NotificationHelper.NotificationKind.Break)
        }

        private fun start(activity: Activity, kind: NotificationHelper.NotificationKind) {
            val intent = Intent(activity, ChooseNotificationRingtoneActivity::class.java)
            // onCreate rebuilds the kind with valueOf, so the extra must be an exact constant
            // name. Any other text makes valueOf throw IllegalArgumentException.
            intent.putExtra(EXTRA_KIND, kind.name)
            activity.startActivity(intent)
        }
    }

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException, so
     * currentUri and initViews must only run after onCreate has set it.
     */
    private lateinit var kind: NotificationHelper.NotificationKind

    /**
     * The cursor is null or empty on a device without media; then only the default is listed.
     */
    private fun loadRingtones(): List<NotificationRingtone> {
        // The default entry always sits at index 0. Its uri is the fixed marker
        // "default_end_ringtone", not a content URI, so a stored value equal to that marker checks
        // row 0.
        val ringtones = mutableListOf(
            NotificationRingtone(getString(R.string.str_default), "default_end_ringtone")
        )
        val ringtoneManager = RingtoneManager(this).apply { setType(RingtoneManager.TYPE_NOTIFICATION) }
        val cursor = ringtoneManager.cursor ?: return ringtones
        while (cursor.moveToNext()) {
            val name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            // getRingtoneUri is given the cursor's current position, so the URI built belongs to
            // the same row whose title was just read.
            val uri = ringtoneManager.getRingtoneUri(cursor.position)
            ringtones.add(NotificationRingtone(name, uri.toString()))
        }
        cursor.close()
        return ringtones
    }

    private fun currentUri(): String? = when (kind) {
        NotificationHelper.NotificationKind.Work -> Settings.getInstance().workDoneRingtoneUri
        NotificationHelper.NotificationKind.Break -> Settings.getInstance().breakDoneRingtoneUri
    }

    private fun onRingtonePicked(ringtone: NotificationRingtone) {
        // The previous uri is captured before the Settings writes below, because
        // deleteChannelOfKind needs it to find the channel that must go.
        val oldUri = currentUri()
        when (kind) {
            NotificationHelper.NotificationKind.Work -> {
                Settings.getInstance().setWorkDoneRingtoneName(ringtone.name)
                Settings.getInstance().setWorkDoneRingtoneUri(ringtone.uri)
            }
            NotificationHelper.NotificationKind.Break -> {
                Settings.getInstance().setBreakDoneRingtoneName(ringtone.name)
                Settings.getInstance().setBreakDoneRingtoneUri(ringtone.uri)
            }
        }
        // A channel's sound can't change once made, so the old channel is replaced.
        NotificationHelper().deleteChannelOfKind(this, kind, oldUri)
        NotificationHelper().createChannels(this)
        finish()
    }

    private fun initViews() {
        this.setupToolbar(
            when (kind) {
                NotificationHelper.NotificationKind.Work -> R.string.item_title_work_done_ringtone
                NotificationHelper.NotificationKind.Break -> R.string.item_title_break_done_ringtone
            }
        )
        val ringtones = loadRingtones()
        val listView = findViewById<ListView>(R.id.lv_ringtones)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_single_choice, ringtones.map { it.name }
        )
        // currentUri is evaluated for each entry. If the stored uri matches no listed sound, for
        // example a sound no longer on the device, indexOfFirst gives -1 and no row is checked.
        val checked = ringtones.indexOfFirst { it.uri == currentUri() }
        if (checked >= 0) {
            listView.setItemChecked(checked, true)
        }
        // position indexes ringtones directly, because the adapter was built from the same list in
        // the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            onRingtonePicked(ringtones[position])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to Work. This has to run before setContentView and initViews,
        // which both read kind.
        kind = NotificationHelper.NotificationKind.valueOf(
            intent.getStringExtra(EXTRA_KIND) ?: NotificationHelper.NotificationKind.Work.name
        )
        this.setContentView(R.layout.activity_choose_ringtone)
        this.initViews()
    }
}

/*
 * Runs app startup from a ContentProvider's onCreate, which Android calls before
 * Application.onCreate. It sets up Settings, logging and analytics, then sets the session state to
 * Work. The data methods expose nothing and return null or -1.
 */
package com.velbetro.timemaster.common

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.billing.model.SessionType
import app.settings.Settings

/**
 * Content provider for initialization
 */
class InitProvider : ContentProvider() {

    private fun initLogging() {
        Logger.setEnabled(false)
        Logger.setTag("TimeMaster")
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return -1
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return -1
    }

    override fun onCreate(): Boolean {
        // Settings must be initialized before the getInstance call below.
        Settings.init(context!!)

        initLogging()

        AnalyticsHolder.init(context!!)

        // Each process start begins in the Work state.
        Settings.getInstance().setCurrentState(SessionType.Work)

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }
}

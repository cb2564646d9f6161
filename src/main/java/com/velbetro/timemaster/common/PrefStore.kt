/*
 * Wraps one named, private SharedPreferences file with typed getters and setters. Each access to
 * preferences looks the file up again through the application context. Each setter takes its own
 * editor and commits synchronously, then returns commit's success flag.
 */
package com.velbetro.timemaster.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class PrefStore(context: Context, configFileName: String) {
    /**
     * Keeping the application context means a passed-in Activity is not held.
     */
    private val appContext: Context = context.applicationContext
    private val fileName: String = configFileName

    private val editor: SharedPreferences.Editor
        /**
         * Every read of this property opens a new editor.
         */
        @SuppressLint("CommitPrefEdits")
        get() = preferences.edit()

    private val preferences: SharedPreferences
        get() = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int): Int {
        return preferences.getInt(key, default)
    }

    fun getLong(key: String, default: Long): Long {
        return preferences.getLong(key, default)
    }

    fun getString(key: String, default: String?): String? {
        return preferences.getString(key, default)
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return preferences.getBoolean(key, default)
    }

    fun putInt(key: String, value: Int): Boolean {
        // The editor is kept in a local because reading the property twice would commit a fresh
        // editor that lacks the change.
        val editor = editor
        editor.putInt(key, value)
        return editor.commit()
    }

    fun putLong(key: String, value: Long): Boolean {
        val editor = editor
        editor.putLong(key, value)
        return editor.commit()
    }

    fun putString(key: String, value: String): Boolean {
        val editor = editor
        editor.putString(key, value)
        return editor.commit()
    }

    fun putBoolean(key: String, value: Boolean): Boolean {
        val editor = editor
        editor.putBoolean(key, value)
        return editor.commit()
    }
}

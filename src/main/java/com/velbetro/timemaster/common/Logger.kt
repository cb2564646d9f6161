/*
 * Guards Android log calls behind one enabled flag, which is off by default. Each tag is prefixed
 * with a shared base tag set through setTag. InitProvider turns the flag off and sets the base tag
 * at startup.
 */
package com.velbetro.timemaster.common

import android.util.Log

object Logger {
    private var enabled = false
    private var tag = "FanLog"

    private fun buildTag(subTag: String?): String {
        // A null or empty sub-tag uses the base tag alone; any other sub-tag is appended to the
        // base tag after passing through wrap.
        if (subTag.isNullOrEmpty()) {
            return tag
        }
        return tag + subTag.wrap()
    }

    fun logError(subTag: String?, message: String) {
        if (!enabled) {
            return
        }

        val realTag = buildTag(subTag)
        Log.e(realTag, message)
    }

    fun logDebug(subTag: String?, message: String) {
        if (!enabled) {
            return
        }

        val realTag = buildTag(subTag)
        Log.d(realTag, message)
    }

    fun logException(subTag: String?, message: String, throwable: Throwable) {
        if (!enabled) {
            return
        }

        val realTag = buildTag(subTag)
        Log.e(realTag, message, throwable)
    }

    fun setTag(value: String) {
        // The base tag is stored already wrapped, so buildTag does not wrap it again.
        this.tag = value.wrap()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

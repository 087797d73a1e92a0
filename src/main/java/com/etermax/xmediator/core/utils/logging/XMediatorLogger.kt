/*
 * Logging for the ad core: every line goes out under one tag, prefixed with its category in
 * brackets.
 */
package com.etermax.xmediator.core.utils.logging

import android.util.Log

/**
 * Writes to android.util.Log; a message is built only when its level is loggable.
 */
object XMediatorLogger {
    private const val TAG = "XMediator"

    fun info(category: Category, message: () -> String) = write(Log.INFO, category, message)

    fun error(category: Category, message: () -> String) = write(Log.ERROR, category, message)

    /**
     * Checks the tag's level before invoking message, so a lambda that formats costly text runs
     * only when the line is printed; a waterfall info line reads "[waterfall] " followed by the
     * text.
     */
    private fun write(priority: Int, category: Category, message: () -> String) {
        if (Log.isLoggable(TAG, priority)) {
            Log.println(priority, TAG, "[$category] ${message()}")
        }
    }
}

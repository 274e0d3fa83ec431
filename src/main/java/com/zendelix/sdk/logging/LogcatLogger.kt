/*
 * Forwards each log call to android.util.Log at the matching level, but only after the inherited
 * shouldLog check on priority, the enable flag and confidentiality passes.
 */
package com.zendelix.sdk.logging

import android.util.Log

public class LogcatLogger : Logger() {

    override fun i(tag: String, message: String, confidential: Boolean) {
        if (shouldLog(PRIORITY_INFO, confidential)) Log.i(tag, message)
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        if (shouldLog(PRIORITY_WARNING, confidential)) Log.w(tag, message)
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        if (shouldLog(PRIORITY_ERROR, confidential)) Log.e(tag, message)
    }

    /**
     * The throwable is passed on so that Logcat prints its stack trace with the message.
     */
    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        if (shouldLog(PRIORITY_ERROR, confidential)) Log.e(tag, message, throwable)
    }

    override fun d(tag: String, message: String, confidential: Boolean) {
        if (shouldLog(PRIORITY_DEBUG, confidential)) Log.d(tag, message)
    }
}

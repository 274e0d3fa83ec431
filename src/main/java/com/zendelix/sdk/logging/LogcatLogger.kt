package com.zendelix.sdk.logging

public class LogcatLogger : Logger() {

    override fun i(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_INFO, confidential)
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_WARNING, confidential)
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_ERROR, confidential)
    }

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        shouldLog(PRIORITY_ERROR, confidential)
    }

    /**
     * PRIORITY_DEBUG (1) ranks above PRIORITY_INFO (0), so at the default info threshold debug
     * calls pass shouldLog too.
     */
    override fun d(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_DEBUG, confidential)
    }
}

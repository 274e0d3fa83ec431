/*
 * Fans each log call out to a list of child loggers, each applying its own shouldLog filter. This
 * logger never filters itself, and an empty list logs nothing.
 */
package com.zendelix.sdk.logging

public class StackedLogger(
    public val loggers: List<Logger> = listOf(),
) : Logger() {

    /**
     * Setting copies the lambda to every child present at that moment. Reading returns only this
     * logger's own value, which a child may have overridden since.
     */
    override var logPriority: () -> Int
        get() = super.logPriority
        set(value) {
            super.logPriority = value
            loggers.forEach { it.logPriority = value }
        }

    override var isLogEnabled: () -> Boolean
        get() = super.isLogEnabled
        set(value) {
            super.isLogEnabled = value
            loggers.forEach { it.isLogEnabled = value }
        }

    /**
     * A two-argument call here passes this logger's isConfidentialLogger, true by default, so
     * children whose flag is false drop the message.
     */
    override fun i(tag: String, message: String, confidential: Boolean) {
        loggers.forEach { logger ->
            logger.i(tag, message, confidential)
        }
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        loggers.forEach { logger ->
            logger.w(tag, message, confidential)
        }
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        loggers.forEach { logger ->
            logger.e(tag, message, confidential)
        }
    }

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        loggers.forEach { logger ->
            logger.e(tag, message, throwable, confidential)
        }
    }

    override fun d(tag: String, message: String, confidential: Boolean) {
        loggers.forEach { logger ->
            logger.d(tag, message, confidential)
        }
    }
}

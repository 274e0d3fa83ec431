/*
 * Base logger whose two-argument methods fill in isConfidentialLogger and delegate to the abstract
 * three-argument ones, which subclasses can gate with shouldLog.
 */
package com.zendelix.sdk.logging

public abstract class Logger {

    /**
     * These lambdas are evaluated on every shouldLog call, so they can follow settings that change
     * at runtime.
     */
    public open var logPriority: () -> Int = { PRIORITY_INFO }

    public open var isLogEnabled: () -> Boolean = { true }

    public open val isConfidentialLogger: Boolean = true

    public fun i(tag: String, message: String) {
        i(tag, message, isConfidentialLogger)
    }

    public abstract fun i(tag: String, message: String, confidential: Boolean)

    public fun w(tag: String, message: String) {
        w(tag, message, isConfidentialLogger)
    }

    public abstract fun w(tag: String, message: String, confidential: Boolean)

    public fun e(tag: String, message: String) {
        e(tag, message, isConfidentialLogger)
    }

    public abstract fun e(tag: String, message: String, confidential: Boolean)

    public fun e(tag: String, message: String, throwable: Throwable) {
        e(tag, message, throwable, isConfidentialLogger)
    }

    public abstract fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean)

    public fun d(tag: String, message: String) {
        d(tag, message, isConfidentialLogger)
    }

    public abstract fun d(tag: String, message: String, confidential: Boolean)

    /**
     * All three conditions must hold. With the default logPriority of INFO (0), a DEBUG (1)
     * message passes. A confidential message is dropped only when isConfidentialLogger is false,
     * so calls from the two-argument overloads never fail the confidentiality test.
     */
    @JvmOverloads
    public fun shouldLog(priority: Int = PRIORITY_ERROR, confidential: Boolean = isConfidentialLogger): Boolean {
        return priority >= logPriority() && isLogEnabled() && (!confidential || isConfidentialLogger)
    }

    public companion object {

        public const val TAG_PREFIX_INFO: String = "I"
        public const val TAG_PREFIX_WARNING: String = "W"
        public const val TAG_PREFIX_DEBUG: String = "D"
        public const val TAG_PREFIX_ERROR: String = "E"

        public const val PRIORITY_INFO: Int = 0
        public const val PRIORITY_DEBUG: Int = 1
        public const val PRIORITY_WARNING: Int = 2
        public const val PRIORITY_ERROR: Int = 3
    }
}

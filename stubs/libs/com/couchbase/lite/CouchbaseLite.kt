// Stand-in for the Couchbase Lite library, which is not served here: set-up, configuration and log settings.
package com.couchbase.lite

import android.content.Context
import java.io.File
import java.util.EnumSet

object CouchbaseLite {
    @Volatile
    internal var rootDir: File? = null

    @JvmStatic
    fun init(context: Context) = init(context, false, context.filesDir, context.cacheDir)

    /**
     * Keeps only the root directory: debug and scratchDirectory do nothing here, though Couchbase
     * Lite puts temporary files in the scratch directory.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context, debug: Boolean, rootDirectory: File, scratchDirectory: File) {
        rootDir = rootDirectory
    }
}

open class CouchbaseLiteException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class DatabaseConfiguration {
    var directory: String = (CouchbaseLite.rootDir ?: throw IllegalStateException("CouchbaseLite.init was not called")).path
}

enum class MaintenanceType { COMPACT }

enum class LogLevel { DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE }

enum class LogDomain {
    DATABASE, QUERY, REPLICATOR, NETWORK;

    companion object {
        @JvmField
        val ALL_DOMAINS: EnumSet<LogDomain> = EnumSet.allOf(LogDomain::class.java)
    }
}

class ConsoleLogger internal constructor() {
    var level: LogLevel = LogLevel.WARNING
    var domains: Set<LogDomain> = LogDomain.ALL_DOMAINS
}

class Log internal constructor() {
    val console: ConsoleLogger = ConsoleLogger()
}

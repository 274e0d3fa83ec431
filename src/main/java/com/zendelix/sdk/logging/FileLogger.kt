package com.zendelix.sdk.logging

import android.content.Context
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File
import java.io.IOException

/**
 * A [Logger] that appends its lines to a file in the app's log folder. [isConfidentialLogger] tells
 * whether confidential messages may be written to it.
 */
public class FileLogger @JvmOverloads public constructor(
    context: Context,
    public val logFileName: String = DEFAULT_NAME,
    override val isConfidentialLogger: Boolean = true
) : Logger() {

    private val file: File? = getLogFile(context, logFileName)

    override fun i(tag: String, message: String, confidential: Boolean) = write(PRIORITY_INFO, TAG_PREFIX_INFO, tag, message, confidential)

    override fun w(tag: String, message: String, confidential: Boolean) = write(PRIORITY_WARNING, TAG_PREFIX_WARNING, tag, message, confidential)

    override fun e(tag: String, message: String, confidential: Boolean) = write(PRIORITY_ERROR, TAG_PREFIX_ERROR, tag, message, confidential)

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) =
        write(PRIORITY_ERROR, TAG_PREFIX_ERROR, tag, "$message: ${throwable.stackTraceToString()}", confidential)

    override fun d(tag: String, message: String, confidential: Boolean) = write(PRIORITY_DEBUG, TAG_PREFIX_DEBUG, tag, message, confidential)

    private fun write(priority: Int, prefix: String, tag: String, message: String, confidential: Boolean) {
        val target = file ?: return
        if (!shouldLog(priority, confidential)) return
        synchronized(FileLogger::class.java) {
            try {
                target.appendText("${TimestampUtils.iso8601Timestamp(true)} $prefix/$tag: $message\n")
            } catch (e: IOException) {
                // the log is lost, nothing else to do
            }
        }
    }

    public companion object {
        private const val DEFAULT_NAME = "log"

        /** The folder of all log files, created if needed; null if it cannot be. */
        @JvmStatic
        public fun getLogFolder(context: Context): File? =
            File(context.filesDir, "logs").takeIf { it.isDirectory || it.mkdirs() }

        /** The file the logger named [name] writes to. */
        @JvmStatic
        public fun getLogFile(context: Context, name: String): File? = getLogFolder(context)?.let { File(it, "$name.log") }
    }
}

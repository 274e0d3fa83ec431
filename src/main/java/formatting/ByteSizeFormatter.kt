package formatting

import android.content.Context
import android.text.format.Formatter

/** Formats sizes of data given in bytes, e.g. "12 MB", the way the platform shows file sizes. */
class ByteSizeFormatter(private val context: Context) {

    fun format(bytes: Long): String = Formatter.formatShortFileSize(context, bytes)
}

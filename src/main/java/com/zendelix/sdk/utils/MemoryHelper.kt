package com.zendelix.sdk.utils

import android.content.Context
import android.os.StatFs

/** Answers whether the device is running out of storage for the app's data. */
object MemoryHelper {

    /** Below this many free bytes on the app's data partition, storage counts as low (100 MB). */
    const val LOW_STORAGE_BYTES: Long = 100L * 1024L * 1024L

    /** The bytes the app can still write to the partition holding its files. */
    @JvmStatic
    fun getAvailableBytes(context: Context): Long = StatFs(context.filesDir.absolutePath).availableBytes

    /** True when less than [LOW_STORAGE_BYTES] are free for the app's data. */
    @JvmStatic
    fun isLowStorage(context: Context): Boolean = getAvailableBytes(context) < LOW_STORAGE_BYTES
}

package com.zendelix.sdk.api.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.StatFs
import android.text.format.Formatter

/** Storage, RAM and battery figures of the device, for the device statistics. */
object MemoryUtils {

    /** The battery charge in percent, or -1 when it can't be read. */
    @JvmStatic
    fun batteryInfo(context: Context): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val capacity = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: Int.MIN_VALUE
        if (capacity in 0..100) {
            return capacity
        }
        // Older devices report the level only in the sticky battery broadcast.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    /** The free space of the internal storage (the app's data partition), formatted for display. */
    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): String =
        Formatter.formatFileSize(context, internalStorage(context).availableBytes)

    /** The free share of the internal storage in percent, with one decimal. */
    @JvmStatic
    fun getAvailableInternalMemorySizeInPercent(context: Context): String {
        val statFs = internalStorage(context)
        val total = statFs.totalBytes
        val percent = if (total > 0) statFs.availableBytes * 100.0 / total else 0.0
        return String.format("%.1f %%", percent)
    }

    /** The size of the internal storage, formatted for display. */
    @JvmStatic
    fun getTotalInternalMemorySize(context: Context): String =
        Formatter.formatFileSize(context, internalStorage(context).totalBytes)

    /** The RAM available to apps, formatted for display; null without an ActivityManager. */
    @JvmStatic
    fun getAvailableRAMSize(context: Context): String? =
        memoryInfo(context)?.let { Formatter.formatFileSize(context, it.availMem) }

    /** The available RAM below which the system counts memory as low, formatted for display. */
    @JvmStatic
    fun getRAMThreshold(context: Context): String? =
        memoryInfo(context)?.let { Formatter.formatFileSize(context, it.threshold) }

    /** Whether the system considers memory low; false without an ActivityManager. */
    @JvmStatic
    fun isRAMLow(context: Context): Boolean = memoryInfo(context)?.lowMemory ?: false

    /** The total RAM of the device, formatted for display; null without an ActivityManager. */
    @JvmStatic
    fun getTotalRAMSize(context: Context): String? =
        memoryInfo(context)?.let { Formatter.formatFileSize(context, it.totalMem) }

    private fun internalStorage(context: Context): StatFs = StatFs(context.filesDir.absolutePath)

    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        return ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
    }
}

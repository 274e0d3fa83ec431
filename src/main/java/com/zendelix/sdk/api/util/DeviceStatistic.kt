/*
 * Describes diagnostic facts about the device, app and SDK configuration, giving each constant a
 * fixed label and a way to read its current value as text. getStatistic reads the value at call
 * time from Build, OA.sharedConfiguration, RepositoryManager, ConnectivityHelper, MemoryUtils or
 * the PowerManager service. getAllStatistics queries every constant once and gathers the results
 * into a map.
 */
package com.zendelix.sdk.api.util

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.ConnectivityHelper

/**
 * Both getDescription and getStatistic use when as an expression over this enum, so a new constant
 * will not compile until it has a branch in each.
 */
enum class DeviceStatistic {

    ANDROID_API_LEVEL,

    ANDROID_RELEASE_NAME,

    API_HOSTNAME,

    APP_BUILD_VERSION_CODE,

    APP_BUILD_VERSION_NAME,

    APP_PACKAGE_NAME,

    BATTERY_LEVEL,

    DEVICE,

    DEVICE_MANUFACTURER,

    DEVICE_MODEL,

    LOCALE,

    IMAGE_SYNC_OVER_MOBILE_NETWORK,

    MEMORY_AVAILABLE,

    MEMORY_AVAILABLE_PERCENTAGE,

    MEMORY_TOTAL,

    NETWORK_AVAILABLE,

    NETWORK_IS_BAD,

    NETWORK_WIFI,

    POWER_SAVE_ACTIVE,

    RAM_AVAILABLE,

    RAM_THRESHOLD,

    RAM_IS_LOW,

    RAM_TOTAL;

    /**
     * Returns fixed label text that, unlike getStatistic, needs no Context and reads no runtime
     * state.
     */
    fun getDescription(): String = when (this) {
        ANDROID_API_LEVEL -> "Android API-Level"
        ANDROID_RELEASE_NAME -> "Android API-Version-Number"
        API_HOSTNAME -> "API-Hostname"
        APP_BUILD_VERSION_CODE -> "App Version-Code"
        APP_BUILD_VERSION_NAME -> "App Version-Name"
        APP_PACKAGE_NAME -> "Package name"
        BATTERY_LEVEL -> "Battery level"
        DEVICE -> "Device"
        DEVICE_MANUFACTURER -> "Device manufacturer"
        DEVICE_MODEL -> "Device model"
        LOCALE -> "API locale"
        IMAGE_SYNC_OVER_MOBILE_NETWORK -> "Sync images with mobile data"
        MEMORY_AVAILABLE -> "Available memory size"
        MEMORY_AVAILABLE_PERCENTAGE -> "Available memory size in percent"
        MEMORY_TOTAL -> "Total memory size"
        NETWORK_AVAILABLE -> "Network available"
        NETWORK_IS_BAD -> "Is Network bad"
        NETWORK_WIFI -> "Is WIFI available"
        POWER_SAVE_ACTIVE -> "Power save mode activated"
        RAM_AVAILABLE -> "Available RAM"
        RAM_THRESHOLD -> "RAM threshold"
        RAM_IS_LOW -> "Is RAM low"
        RAM_TOTAL -> "Total RAM"
    }

    /**
     * Returns the value as text, or null where its source is absent: API_HOSTNAME and LOCALE when
     * OA.sharedConfiguration or its nested value is null, and POWER_SAVE_ACTIVE when the service
     * lookup fails the cast.
     */
    fun getStatistic(context: Context): String? {
        return when (this) {
            ANDROID_API_LEVEL -> Build.VERSION.SDK_INT.toString()
            ANDROID_RELEASE_NAME -> Build.VERSION.RELEASE
            API_HOSTNAME -> OA.sharedConfiguration?.apiServer?.value
            // Version code and name are literals here, not read from the installed package, so
            // they change only when this code is edited.
            APP_BUILD_VERSION_CODE -> "3703160"
            APP_BUILD_VERSION_NAME -> "3.14.7"
            APP_PACKAGE_NAME -> context.applicationInfo.packageName
            BATTERY_LEVEL -> MemoryUtils.batteryInfo(context).toString()
            DEVICE -> Build.DEVICE
            DEVICE_MANUFACTURER -> Build.MANUFACTURER
            DEVICE_MODEL -> Build.MODEL
            LOCALE -> OA.sharedConfiguration?.locale?.toString()
            IMAGE_SYNC_OVER_MOBILE_NETWORK -> RepositoryManager.instance(context)[RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA].toString()
            MEMORY_AVAILABLE -> MemoryUtils.getAvailableInternalMemorySize(context)
            MEMORY_AVAILABLE_PERCENTAGE -> MemoryUtils.getAvailableInternalMemorySizeInPercent(context)
            MEMORY_TOTAL -> MemoryUtils.getTotalInternalMemorySize(context)
            NETWORK_AVAILABLE -> ConnectivityHelper.isNetworkAvailable(context).toString()
            NETWORK_IS_BAD -> ConnectivityHelper.isBadNetworkConnection(context).toString()
            NETWORK_WIFI -> ConnectivityHelper.isWifiAvailable(context).toString()
            // The safe cast yields null instead of throwing when the POWER_SERVICE lookup does not
            // return a PowerManager.
            POWER_SAVE_ACTIVE -> (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode?.toString()
            RAM_AVAILABLE -> MemoryUtils.getAvailableRAMSize(context)
            RAM_THRESHOLD -> MemoryUtils.getRAMThreshold(context)
            RAM_IS_LOW -> MemoryUtils.isRAMLow(context).toString()
            RAM_TOTAL -> MemoryUtils.getTotalRAMSize(context)
        }
    }

    companion object {

        /**
         * The map keeps enum declaration order, and orEmpty stores an empty string wherever
         * getStatistic returned null, so every constant has an entry.
         */
        @JvmStatic
        fun getAllStatistics(context: Context): Map<DeviceStatistic, String> {
            return DeviceStatistic.values().associateWith { it.getStatistic(context).orEmpty() }
        }
    }
}

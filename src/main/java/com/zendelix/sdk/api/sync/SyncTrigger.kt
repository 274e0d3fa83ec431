package com.zendelix.sdk.api.sync

import android.content.Intent

/**
 * What started a sync: the periodic/automatic schedule, the user, or a forced full sync.
 */
enum class SyncTrigger(@JvmField val mRawValue: String) {
    AUTOMATIC("automatic"),
    USER("user"),
    FORCED("forced");

    fun isForcedSync(): Boolean = this == FORCED

    fun putTo(intent: Intent, key: String) {
        intent.putExtra(key, mRawValue)
    }

    companion object {
        @JvmStatic
        fun from(rawValue: String?): SyncTrigger? = values().find { it.mRawValue == rawValue }

        @JvmStatic
        fun from(intent: Intent, key: String, defaultValue: SyncTrigger): SyncTrigger =
            from(intent.getStringExtra(key)) ?: defaultValue
    }
}

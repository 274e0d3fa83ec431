/*
 * Lists the possible sync failure outcomes. Each outcome round-trips through its constant name as
 * a raw string, and a few of them map to localized user-facing messages from Android string
 * resources.
 */
package com.zendelix.sdk.api.sync.engine

import android.content.Context

import androidx.annotation.Keep

import com.zendelix.sdk.utils.ConnectivityHelper

import kotlin.jvm.JvmStatic

import resources.R

public enum class SyncError {
    START_ABORTED,
    CONTINUE_WITH_OBJECT_ERROR,
    CONTINUE_BUT_REMOVE_OBJECT,
    NEEDS_RESYNC,
    FETCH_FROM_SERVER_FAILED,
    CREATE_OR_UPDATE_ON_SERVER_FAILED,
    DELETE_ON_SERVER_FAILED,
    QUEUE_FAILED_CONTINUE_SYNC,
    QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY,
    NOT_LOGGED_IN,
    NETWORK_ERROR,
    SYNC_CANCELLED,
    UNKNOWN_ERROR;

    /**
     * Equals the constant name, so renaming a constant changes which strings from() accepts.
     */
    public fun rawValue(): String = name

    /**
     * Only four outcomes have a user message; every other outcome returns null.
     */
    public fun userErrorMessage(context: Context): String? = when (this) {
        NOT_LOGGED_IN -> context.getString(R.string.ooa_sync_error_not_logged_in)
        // Connectivity is checked when this is called: if the network is available, the
        // temporary-error message is used instead of the plain network message.
        NETWORK_ERROR -> context.getString(if (ConnectivityHelper.isNetworkAvailable(context)) R.string.ooa_sync_error_network_temporary else R.string.ooa_sync_error_network)
        SYNC_CANCELLED -> context.getString(R.string.ooa_sync_error_sync_cancelled)
        UNKNOWN_ERROR -> context.getString(R.string.ooa_sync_error_unknown_error)
        else -> null
    }

    public companion object {
        @Keep
        @JvmStatic
        public fun from(rawValue: String?): SyncError? {
            // Matches exactly and is case-sensitive, so null or unknown input returns null.
            return values().find { it.rawValue() == rawValue }
        }
    }
}

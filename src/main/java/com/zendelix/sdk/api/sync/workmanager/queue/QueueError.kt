/*
 * These are the failure results of handleQueue, and sync goes on after either one. Only
 * CLEAR_QUEUE makes the engine drop the failed batch.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

internal enum class QueueError(val rawValue: String) {

    FAILED_CONTINUE_SYNC("failed_continue_sync"),

    FAILED_CONTINUE_SYNC_CLEAR_QUEUE("failed_continue_sync_clear_queue");

    companion object {
        @JvmStatic
        fun from(rawValue: String?) = values().firstOrNull { it.rawValue == rawValue }
    }
}

package com.zendelix.sdk.api.sync.workmanager.queue

/**
 * @param [background] Allow WorkManager to sync in the background periodically.
 */
internal data class PeriodicInterval(
    val millis: Long,
    val background: Boolean = false,
) : QueueInterval()

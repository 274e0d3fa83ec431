package com.zendelix.sdk.api.sync.workmanager.queue

/**
 * When a queue is synced: periodically, right after objects are added, or after the repositories synced.
 */
internal sealed class QueueInterval

internal object ImmediateInterval : QueueInterval()

internal object AfterSyncRepositoriesInterval : QueueInterval()

package com.zendelix.sdk.api.sync.engine

/**
 * The outcome of one server call of the sync: the data received, or the error that stopped it.
 */
class SyncData<T>(val data: T?, val error: SyncError?)

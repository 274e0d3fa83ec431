package com.zendelix.sdk.api.sync.store.objects

/**
 * An object id with the timestamp of its last modification. [forceUpdate] asks the sync to fetch
 * the object even when its timestamp is unchanged.
 */
class ResultIdObject @JvmOverloads constructor(val id: String, val timestamp: String, val forceUpdate: Boolean = false)

package com.zendelix.sdk.api.sync.store.objects

/**
 * An object id with the timestamp of its last modification.
 */
class ResultIdObject(val id: String, val timestamp: String)

/*
 * Immutable holder of one String key and its String value.
 */
package com.zendelix.sdk.api.sync.store.keyvalue

class KeyValuePair(val key: String, val value: String)

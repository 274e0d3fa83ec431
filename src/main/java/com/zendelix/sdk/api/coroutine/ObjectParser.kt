package com.zendelix.sdk.api.coroutine

import okhttp3.Response

/**
 * Reads the object of type [V] from a successful HTTP response.
 */
fun interface ObjectParser<V> {
    @Throws(java.io.IOException::class)
    fun parse(response: Response, requestId: String): V
}

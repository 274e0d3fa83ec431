package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import okhttp3.Response

/**
 * Sends a request to the network (through the HTTP client and its cache) and returns the answer.
 */
fun interface RequestHandler {
    @Throws(java.io.IOException::class)
    fun request(request: Request, cachingOptions: CachingOptions): Response
}

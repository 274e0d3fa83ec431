package com.zendelix.sdk.api.coroutine

import okhttp3.Request
import okhttp3.Response

/**
 * Stands between a request and the network: it may change the request, answer it itself, or pass it
 * on to the [RequestHandler].
 */
interface RequestDelegate {
    @Throws(java.io.IOException::class)
    fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response?
}

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.logging.Logger
import okhttp3.Request
import okhttp3.Response

/**
 * A [RequestDelegate] that changes each request with [modifyRequest] and then hands it to the wrapped
 * delegate, or to the network when there is none.
 */
abstract class WrapRequestDelegate(
    private val wrapped: RequestDelegate?,
    protected val logger: Logger?
) : RequestDelegate {

    abstract fun modifyRequest(request: Request, cachingOptions: CachingOptions): Pair<Request, CachingOptions?>

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        val (newRequest, newCachingOptions) = modifyRequest(request, cachingOptions)
        val options = newCachingOptions ?: cachingOptions
        return if (wrapped != null) wrapped.request(requestHandler, newRequest, options) else requestHandler.request(newRequest, options)
    }
}

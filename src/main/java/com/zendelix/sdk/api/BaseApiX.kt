/*
 * Base for API modules that need the extended instance. It keeps the OAX it is given next to the
 * inherited base field. It also adds a static helper that turns one HTTP request into a request
 * whose single result is the response body as a stream.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Base of the API modules that need the extended SDK instance.
 */
abstract class BaseApiX(oa: OAX, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * Same object as the inherited oa, typed as OAX so subclasses need no cast; Java sees its
     * getter as oaxInstance.
     */
    @get:JvmName("oaxInstance")
    val oax: OAX = oa

    fun getOAX(): OAX = oax

    companion object {
        /** Sends [request] through [api] and returns the answer's body as a stream. */
        @JvmStatic
        fun createHttpStreamRequest(api: BaseApi, request: Request, cachingOptions: CachingOptions): BaseRequest<InputStream> =
            RequestFactory.createSingleResultRequest(
                ApiRequest<InputStream, ApiResponse<InputStream>>(
                    api,
                    api.httpClient,
                    listOf(request),
                    api.configuration.requestDelegate,
                    cachingOptions,
                    ObjectParser { response, _ ->
                        val stream: InputStream = ByteArrayInputStream(response.body?.bytes() ?: ByteArray(0))
                        // The body is read fully into memory before this answer is built, so the
                        // stream stays readable after the response is gone; a response without a
                        // body yields an empty stream and no error.
                        object : ApiResponse<InputStream> {
                            override fun getOrNull(): List<InputStream> = listOf(stream)
                            override fun exceptionOrNull(): Throwable? = null
                        }
                    }
                )
            )
    }
}

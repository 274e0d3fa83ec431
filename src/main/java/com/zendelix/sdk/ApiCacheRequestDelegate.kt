package com.zendelix.sdk

import android.content.Context
import android.util.Log
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CachingOptions.Policy
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.api.util.StreamUtils
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Delegate to check and cache the data of the [Request]s using the [ApiCache].
 */
internal class ApiCacheRequestDelegate(context: Context) : OARequestDelegate {

    private val apiCache: ApiCache = ApiCache.getInstance(context)
    private var oa: OAX? = null

    @Throws(CanceledException::class, IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response? {
        if (cachingOptions.policy == Policy.DONT_CACHE) {
            return requestHandler.request(request, cachingOptions)
        }

        // The key comes from the query parameter first, then from cachingOptions.tag. Without
        // either, the request goes straight to the handler and nothing is cached.
        val apiCacheKey = request.url.queryParameter(API_CACHE_KEY_PARAMETER) ?: cachingOptions.tag ?: return requestHandler.request(request, cachingOptions)

        // originalRequest is what the handler receives. The unmodified request is used only to
        // build cache responses.
        val originalRequest = dropApiCacheKey(request)

        val apiCacheEntry = apiCache.get(apiCacheKey)
        var apiCacheResponse = if (apiCacheEntry != null) {
            createCacheResponseFromStream(request, apiCacheEntry.stream)
        } else {
            null
        }
        // Asset entries (0) can never pass the freshness check below, so they are served only as
        // stale data or under USE_CACHED_VALUE.
        val apiCacheLastModifiedMillis = apiCacheEntry?.lastModified ?: 0 // If the data was a fallback, the 'lastModified' is 0

        /*
         * First some 'early returns' if the caching policy should only use or
         * prioritize the cache:
         */

        if (cachingOptions.policy == Policy.USE_CACHED_VALUE) {
            /*
             * For better readability, compute the intermediate variable.
             */
            val policyName = cachingOptions.policy.name

            // USE_CACHED_VALUE returns any entry regardless of age. On a miss it downloads once
            // and stores the result. An IOException yields null, with no stale fallback.
            if (apiCacheResponse == null) {
                "Cache miss for $apiCacheKey, Policy=$policyName"
                try {
                    // If there is no cache entry, try to download the data using the CachingOptions.Policy.USE_CACHED_VALUE
                    apiCacheResponse = requestHandler.request(
                        originalRequest,
                        CachingOptions.builder()
                            .policy(Policy.USE_CACHED_VALUE)
                            .build()
                    )

                    if (apiCacheResponse?.body != null) {
                        // peekBody copies the whole body (limit Long.MAX_VALUE), so the returned
                        // response still has an unread body for the caller.
                        val peekedContent = apiCacheResponse.peekBody(Long.MAX_VALUE)
                        apiCache.set(apiCacheKey, peekedContent.byteStream())
                    }
                } catch (e: IOException) {
                    // Set the apiCacheResponse to null for clearness
                    apiCacheResponse = null
                }
            } else {
                "Cache hit for $apiCacheKey, Policy=$policyName"
            }

            return apiCacheResponse
        }

        /*
         * Between the following checks, we compute a staleness of the cache entry if there is one.
         */

        val staleness = (System.currentTimeMillis() - apiCacheLastModifiedMillis) / 1000

        // staleness is in whole seconds, e.g. a file written 90500 ms ago gives 90. Within
        // maxStale the cached data is returned without any network call.
        if (apiCacheResponse != null && apiCacheLastModifiedMillis > 0 && staleness <= cachingOptions.maxStale) {
            return apiCacheResponse
        }

        // Serve whatever is available immediately and refresh the cache in the background.
        if (cachingOptions.policy == Policy.UPDATE_BACKGROUND && cachingOptions.allowStaleDataBeforeFailing) {
            if (apiCacheResponse == null) {
                // There is no cache entry, try to download the data using the CachingOptions.Policy.USE_CACHED_VALUE
                try {
                    apiCacheResponse = requestHandler.request(
                        originalRequest,
                        CachingOptions.builder()
                            .policy(Policy.USE_CACHED_VALUE)
                            .build()
                    )
                } catch (e: IOException) {
                    // Set the apiCacheResponse to null for clearness
                    apiCacheResponse = null
                }
            }

            // If setOA was never called, no background refresh happens, but the available response
            // is still returned.
            if (apiCacheResponse != null) {
                // We have data, do the actual request asynchronously.
                oa?.let { oa ->
                    oa.util()
                        .after(oa.util().inputStream(originalRequest, cachingOptions)) { inputStream ->
                            apiCache.set(apiCacheKey, inputStream!!)

                            Log.d(javaClass.name, "Update for $apiCacheKey, Policy=${cachingOptions.policy.name}")
                        }.async(null)
                }

                // Finally return the available value while the actual download runs asynchronously.
                return apiCacheResponse
            }
        }

        /*
         * Start to download the data, which either updates the cache eagerly or
         * returns the stale data in case of an error.
         */

        try {
            val apiResponse = requestHandler.request(originalRequest, cachingOptions)

            // A null response falls through to the stale-data fallback, just like an IOException.
            if (apiResponse != null) {
                if (apiResponse.body != null) {
                    // If we don't have a response body here, the API result is not valid, so don't cache anything
                    val peekedContent = apiResponse.peekBody(Long.MAX_VALUE)
                    // A failed cache write does not change the response returned.
                    if (apiCache.set(apiCacheKey, peekedContent.byteStream())) {
                        "Update for $apiCacheKey, Policy=${cachingOptions.policy.name}"
                    }
                }

                // Finally return the downloaded value.
                return apiResponse
            }
        } catch (e: IOException) {
            "Update for $apiCacheKey, Policy=${cachingOptions.policy.name}, failed with Exception: "
            // The exception is swallowed so the stale fallback below can still run.
            e.printStackTrace()
        }

        /*
         * If we are still here, the download failed, use the stale cache data as fallback if allowed.
         */

        if (cachingOptions.allowStaleDataBeforeFailing) {
            "Update for $apiCacheKey failed, using the stale cache data, Policy=${cachingOptions.policy.name}"
        } else {
            "Update for ${apiCacheKey}failed and no cached data found, Policy=${cachingOptions.policy.name}"
            // Without allowStaleDataBeforeFailing, a failed download returns null even when a
            // cache entry exists.
            apiCacheResponse = null
        }

        // Finally return the cached value.
        return apiCacheResponse
    }

    /**
     * Background refresh under UPDATE_BACKGROUND depends on this being set.
     */
    override fun setOA(oa: OAX?) {
        this.oa = oa
    }

    internal companion object {
        const val API_CACHE_KEY_PARAMETER = "apiCacheKey"

        /**
         * guessContentTypeFromStream returns null for streams without mark support. Otherwise it
         * peeks at the first bytes and resets.
         */
        private fun createCacheResponseFromStream(request: Request, stream: InputStream): Response? {
            var contentType: String? = null
            try {
                contentType = URLConnection.guessContentTypeFromStream(stream)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (contentType == null) {
                // Unrecognised content is assumed to be JSON.
                contentType = "application/json"
            }

            var apiCacheResponse: Response? = null
            try {
                // A synthetic 200 response, so callers cannot tell cached data from a download by
                // status code.
                val response = Response.Builder()
                    .addHeader("Content-Type", contentType)
                    .request(request)
                    .code(200)
                    .protocol(Protocol.HTTP_1_1)
                    .message("ApiCache response")
                    .body(
                        StreamUtils.getBytesFromStream(stream).toResponseBody(
                            contentType.toMediaType()
                        )
                    )
                    .build()

                apiCacheResponse = response
                    .newBuilder()
                    .cacheResponse(
                        response
                            .newBuilder()
                            .body(null)
                            .build()
                    )
                    .build()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // null if reading the stream failed.
            return apiCacheResponse
        }

        private fun dropApiCacheKey(request: Request): Request {
            return request.newBuilder()
                .url(
                    request.url
                        .newBuilder()
                        .removeAllQueryParameters(API_CACHE_KEY_PARAMETER)
                        .build()
                )
                .build()
        }

        /**
         * Static for Java callers. request() reads the key back from API_CACHE_KEY_PARAMETER.
         */
        @JvmStatic
        fun injectApiCacheKey(request: Request, apiCacheKey: String): Request {
            return request.newBuilder()
                .url(
                    request.url
                        .newBuilder()
                        .addQueryParameter(API_CACHE_KEY_PARAMETER, apiCacheKey)
                        .build()
                )
                .build()
        }
    }
}

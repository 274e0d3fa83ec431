/*
 * Applies per-request caching options, read from the request's tags, to OkHttp's HTTP cache around
 * the call down the chain. intercept picks a branch by policy and rewrites the request's
 * Cache-Control. After proceeding, it checks the result for OkHttp's stale warning and compares
 * its age with maxStale. It may then throw, notify an update callback on the main dispatcher, or
 * start a silent refresh in GlobalScope. Requests marked no-cache, or without a CachingOptions
 * tag, pass through unchanged.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CanceledException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

internal class CachingInterceptor : Interceptor {

    companion object {

        /**
         * Age counts from when the response was first received, so a cached response keeps aging.
         * Integer division truncates, so 2,999 ms gives 2 seconds.
         */
        private fun getAgeInSeconds(staleResponse: Response): Long {
            val minAge = System.currentTimeMillis() - staleResponse.receivedResponseAtMillis
            return minAge / 1000
        }

        /** @return True if the response has a stale warning in one of its headers */
        private fun isStaleResponse(response: Response): Boolean {
            // OkHttp adds a Warning 110 header when it serves a cached response past its
            // freshness. Any Warning value containing both "110" and "stale" counts here.
            for (header in response.headers("Warning")) {
                if (header.contains("110") && header.contains("stale")) return true
            }
            return false
        }

        /**
         * Evicts only the first cache entry whose URL string equals the request's. It does nothing
         * when the client has no cache, and an IOException from the cache is printed and
         * swallowed.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val url = request.url.toString()
                val cache = httpClient.cache ?: return
                val iterator = cache.urls()
                while (iterator.hasNext()) {
                    if (iterator.next() == url) {
                        iterator.remove()
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reruns the operation's request detached from the caller so that a stale response already
     * returned gets refreshed. The copy carries policy UPDATE and maxStale -1, so if it passes
     * through intercept again it takes the UPDATE branch with no max-stale header rather than
     * starting another background update.
     */
    private fun <T> makeSilentUpdateRequest(other: RequestOperation<T>) {
        // The background update runs as a plain UPDATE request without maxStale
        val updateOperation = RequestOperation(
            other.httpClient,
            other.requestDelegate,
            other.request,
            other.cachingOptions.newBuilder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build(),
            other.objectParser
        )
        // GlobalScope ties the update to no caller, so intercept returns without waiting. Failures
        // of the three caught types are logged only when OABase.LOG_HTTP_CACHING is set.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    updateOperation.execute()
                    println("Background update successful for request: ${updateOperation.request.url}")
                } catch (e: ApiException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${other.request.url}: ${e.message}")
                } catch (e: IOException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${other.request.url}: ${e.message}")
                } catch (e: CanceledException) {
                    if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: ${other.request.url}: ${e.message}")
                }
            }
        }
    }

    /**
     * The callback is launched on Dispatchers.Main, so intercept returns without waiting for it. A null
     * callback is skipped.
     */
    private fun notifyUpdateCallback(updateCallback: CachingOptions.UpdateCallback?, updateResult: CachingOptions.UpdateResult, request: Request) {
        updateCallback?.let {
            GlobalScope.launch(Dispatchers.Main) {
                it.onUpdate(updateResult, request)
            }
        }
    }

    @Suppress("NestedBlockDepth")
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // This untyped tag, possibly null, is used only to rebuild the request for a background
        // update.
        val requestOperation = request.tag() as RequestOperation<*>?
        val cachingOptions = if (request.cacheControl.noCache) {
            null
        } else {
            request.tag(CachingOptions::class.java)
        }

        val response: Response
        if (cachingOptions != null) {
            response = when (cachingOptions.policy) {
                CachingOptions.Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING) println("Found cachingOption with UPDATE policy for request with url ${request.url}")
                    // Set maxStale
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING) println("cachingOption has maxStale for request with url ${request.url}")
                        request = request.newBuilder()
                            .cacheControl(
                                CacheControl.Builder()
                                    .maxStale(cachingOptions.maxStale, TimeUnit.SECONDS)
                                    .build()
                            )
                            .build()
                    } else {
                        if (OABase.LOG_HTTP_CACHING) println("cachingOption has no maxStale for request with url ${request.url}")
                    }
                    // Let OkHttp do the caching for you
                    val res = chain.proceed(request)

                    // With stale data disallowed, a response that OkHttp marked stale and that is
                    // older than maxStale is closed and turned into an IOException. With maxStale
                    // -1, any stale-marked response qualifies, since its age is at least 0.
                    if (!cachingOptions.allowStaleDataBeforeFailing) {
                        // If the network request failed and the response is stale we need to throw an exception
                        if (isStaleResponse(res) && getAgeInSeconds(res) > cachingOptions.maxStale) {
                            res.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    }

                    // Notify update callback
                    val networkResponse = res.networkResponse
                    // Notifies only when the network was reached and the final response succeeded.
                    // A server 304, after which OkHttp returns the cached body, maps to
                    // NOT_MODIFIED, and any other reply maps to UPDATED. A response served purely
                    // from cache has no networkResponse and notifies nothing.
                    cachingOptions.updateCallback?.let { callback ->
                        if (res.isSuccessful && networkResponse != null) {
                            notifyUpdateCallback(
                                callback,
                                if (networkResponse.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                    CachingOptions.UpdateResult.NOT_MODIFIED
                                } else {
                                    CachingOptions.UpdateResult.UPDATED
                                },
                                request
                            )
                        }
                    }

                    res
                }
                CachingOptions.Policy.UPDATE_BACKGROUND -> {
                    if (OABase.LOG_HTTP_CACHING) println("Found cachingOption with UPDATE_BACKGROUND policy for request with url ${request.url}")
                    // FORCE_CACHE answers only from the cache. When nothing usable is stored,
                    // OkHttp returns an unsuccessful 504 instead of using the network, which the
                    // next check relies on.
                    var res = chain.proceed(request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE) // Only use cached response first. DO NOT include network request at this point
                        .build())

                    // Check if there is a cached response for the request at all
                    if (!res.isSuccessful) {
                        if (OABase.LOG_HTTP_CACHING) println("No cached response found for request with url ${request.url}")
                        // We cannot return the cached response as there is not cached response so we need to wait for the real network response and return it
                        // No background update needs to be performed in this case as we have already updated the response
                        res = chain.proceed(request)
                        // The original request goes to the network with its own Cache-Control, and
                        // only a successful reply reports UPDATED.
                        if (res.isSuccessful && cachingOptions.updateCallback != null) {
                            notifyUpdateCallback(cachingOptions.updateCallback, CachingOptions.UpdateResult.UPDATED, request)
                        }
                    } else { // We have a cachedResponse
                        // A stale-marked cached response older than maxStale is still returned at
                        // once when stale data is allowed, while a silent update refreshes the
                        // cache. Example: with maxStale 60 and a copy cached 90 s ago with the 110
                        // warning, the copy is returned now and refreshed in the background.
                        // Without a RequestOperation tag, no update starts.
                        if (isStaleResponse(res) && getAgeInSeconds(res) > cachingOptions.maxStale) {
                            // Check if we allow stale data
                            if (!cachingOptions.allowStaleDataBeforeFailing) {
                                res.close()
                                throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                            }
                            if (OABase.LOG_HTTP_CACHING) println("Cached response is stale -> requires background update for request with url ${request.url}")
                            requestOperation?.let { other -> makeSilentUpdateRequest(other) }
                        } else {
                            // No background update needed
                            if (OABase.LOG_HTTP_CACHING) println("Cached response is not stale -> no background update needed for request with url ${request.url}")
                        }
                    }
                    res
                }
                // Cache only: with no cached entry, OkHttp's 504 is returned as is and no network
                // call is made.
                CachingOptions.Policy.USE_CACHED_VALUE -> chain.proceed(
                    request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE) // Only use cached response
                        .build())
                // FORCE_NETWORK sends no-cache, so OkHttp does not answer from its stored copy.
                CachingOptions.Policy.DONT_CACHE -> chain.proceed(
                    request.newBuilder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build())
            }
        } else {
            response = chain.proceed(request)
        }
        return response
    }

}

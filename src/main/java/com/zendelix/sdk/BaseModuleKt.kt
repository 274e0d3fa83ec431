/*
 * Rebuilds this module's configuration so requests pass through a wrapping delegate that merges
 * extra headers, sets query parameters and can swap the caching options. The rebuilt configuration
 * replaces the module's own, and the same instance is returned for chaining.
 */
@file:JvmName("BaseModuleKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import okhttp3.Request

/**
 * Replaces the configuration of this module with one whose request delegate
 * adds the given headers and query parameters and optionally overrides the
 * caching options.
 */
@JvmOverloads
fun <T : BaseModule> T.mutate(
    headers: Map<String, String>? = null,
    params: Map<String, String>? = null,
    newCachingOptions: CachingOptions? = null,
    clearDataSources: Boolean = false
): T {
    val newRequestDelegate: RequestDelegate =
        object : WrapRequestDelegate(configuration.requestDelegate, configuration.logger) {
            override fun modifyRequest(
                request: Request,
                cachingOptions: CachingOptions
            ): Pair<Request, CachingOptions?> {
                val requestBuilder = request.newBuilder()

                headers?.forEach { (key, value) ->
                    val headerValue = request.header(key)

                    val newValue =
                        if (headerValue != null && !headerValue.isBlank()) {
                            // An existing non-blank header gets the new value appended after a
                            // comma, so "gzip" plus "br" becomes "gzip,br".
                            listOf(headerValue, value).joinToString(",")
                        } else {
                            value
                        }

                    requestBuilder.header(key, newValue)
                }

                val newHttpUrl = request.url
                    .newBuilder()
                    .apply {
                        // setQueryParameter replaces any existing values for that key instead of
                        // merging them.
                        params?.forEach { (key, value) ->
                            this.setQueryParameter(key, value)
                        }
                    }
                    .build()

                requestBuilder.url(newHttpUrl)

                // A null newCachingOptions keeps the options the caller passed in.
                return Pair(requestBuilder.build(), newCachingOptions ?: cachingOptions)
            }
        }

    val newConfiguration = configuration.newBuilder()
        .requestDelegate(newRequestDelegate)

    if (clearDataSources) {
        newConfiguration
            .contentsDataSource(null)
            .communityDataSource(null)
            .contentReachDataSource(null)
            .nearbyDataSource(null)
            .weatherDataSource(null)
    }

    // The wrapper holds the previous delegate, so calling mutate again stacks another layer of
    // changes.
    configuration = newConfiguration.build()

    return this
}

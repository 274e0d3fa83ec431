/*
 * Adds default headers to every request: Accept-Language from the device locales, User-Agent when
 * one is given, and an Authorization value built from the stored credentials and any existing
 * Authorization header.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

internal class DefaultHeaderInterceptor(
    private val deviceLocales: List<Locale>,
    private val userAgent: String?,
    private val credentials: String?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()

        requestBuilder.header("Accept-Language", HeaderHelper.acceptedLanguageHeaderValue(deviceLocales))

        userAgent?.let { requestBuilder.header("User-Agent", it) }

        // header() replaces same-named headers, and a null result leaves the request's own
        // Authorization untouched.
        HeaderHelper.authorizationHeaderValue(credentials, request.header("Authorization"))?.let {
            requestBuilder.header("Authorization", it)
        }

        return chain.proceed(requestBuilder.build())
    }
}

/*
 * Runs one HTTP request inside a coroutine and turns its answer into a value or an exception.
 * execute builds a handler that sends calls through the OkHttp client and records each of them, so
 * that a job ending with a cause cancels every call it has made. The optional delegate receives
 * that handler and decides when, and how often, to call it. exceptionFor maps an error answer, the
 * object parser reads a successful one, and the response is closed in both cases.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.api.AccountNotActivatedException
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.AuthenticateApiException
import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.InvalidSessionException
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Executes one HTTP request: through the request delegate (if any) and the HTTP client, maps an error
 * answer to an exception, and parses a successful answer with the [objectParser].
 */
class RequestOperation<V>(
    val httpClient: OkHttpClient,
    val requestDelegate: RequestDelegate?,
    val request: Request,
    val cachingOptions: CachingOptions,
    val objectParser: ObjectParser<V>
) {

    @Throws(ApiException::class, IOException::class, CanceledException::class)
    suspend fun execute(): V {
        // Null when the coroutine context has no Job, and then no cancellation is wired to the
        // calls.
        val job = currentCoroutineContext()[Job]
        // A copy-on-write list, because the completion handler may walk it on another thread while
        // the handler is still adding calls.
        val calls = CopyOnWriteArrayList<Call>()
        // Only a completion with a cause, meaning cancellation or failure, cancels the recorded
        // calls.
        val handle = job?.invokeOnCompletion { cause -> if (cause != null) calls.forEach { it.cancel() } }

        val handler = RequestHandler { request, cachingOptions ->
            if (job?.isActive == false) throw CanceledException()
            val call = httpClient.newCall(
                request.newBuilder()
                    .tag(Any::class.java, this)
                    .tag(CachingOptions::class.java, cachingOptions)
                    .build()
            )
            calls += call
            try {
                call.execute()
            } catch (e: IOException) {
                // An IOException on a call that was cancelled becomes CanceledException, so
                // callers can tell cancellation apart from a network failure.
                if (call.isCanceled()) throw CanceledException() else throw e
            }
        }

        try {
            val delegate = requestDelegate
            // A delegate that returns null ends in NoResultException instead of a null value.
            val response = (if (delegate != null) delegate.request(handler, request, cachingOptions) else handler.request(request, cachingOptions))
                ?: throw NoResultException("No response for ${request.url}")
            return response.use {
                // Error answers are mapped before any parsing, and use closes the response whether
                // parse returns or throws.
                if (!it.isSuccessful) throw exceptionFor(it)
                objectParser.parse(it, UUID.randomUUID().toString())
            }
        } finally {
            // Runs on return and on throw alike, so that a later cancellation of the job no longer
            // reaches these finished calls.
            handle?.dispose()
        }
    }

    companion object {

        /**
         * Maps an error answer to the exception callers act on: 401 to a session error (with the API's
         * error code when it sends one), 403 with a "not activated" code to [AccountNotActivatedException],
         * 404 and an unsatisfiable cache-only request to [NoResultException], anything else to
         * [ApiException] with the HTTP status.
         */
        @JvmStatic
        fun exceptionFor(response: Response): ApiException {
            // A body that cannot be read is treated as no body.
            val body = try {
                response.body?.string()
            } catch (e: IOException) {
                null
            }
            val json: JsonNode? = try {
                // A blank body, or one that is not JSON, gives no JSON node.
                body?.takeIf { it.isNotBlank() }?.let { ObjectMappers.getSharedMapper().readTree(it) }
            } catch (e: IOException) {
                null
            }
            // Only a text code counts, so a numeric code is treated as absent.
            val code = json?.get("code")?.takeIf { it.isTextual }?.asText()
            // The message comes from i18nMsg, then message, then up to 200 characters of the raw
            // body, then the HTTP status message; for example, a 401 with a text code and a
            // message field becomes AuthenticateApiException(code, message).
            val message = (json?.get("i18nMsg") ?: json?.get("message"))?.asText()
                ?: body?.take(200)?.takeIf { it.isNotBlank() }
                ?: response.message
            return when (response.code) {
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    if (code != null) AuthenticateApiException(code, message) else InvalidSessionException(message)
                HttpURLConnection.HTTP_FORBIDDEN ->
                    if (code != null && code.contains("not_activated")) AccountNotActivatedException(code, message)
                    else ApiException(message, null, response.code)
                HttpURLConnection.HTTP_NOT_FOUND -> NoResultException(message)
                // OkHttp itself answers 504 to an only-if-cached request that the cache cannot
                // satisfy, and that case has no network response.
                HttpURLConnection.HTTP_GATEWAY_TIMEOUT ->
                    if (response.networkResponse == null && response.request.cacheControl.onlyIfCached) NoResultException("Nothing cached for ${response.request.url}")
                    else ApiException(message, null, response.code)
                else -> ApiException(message, null, response.code)
            }
        }
    }
}

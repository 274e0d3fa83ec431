package com.zendelix.sdk.api

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.DefaultHeaderInterceptor
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Base of the API modules: builds requests to the configured API server (base URL with project, key
 * and language), sends them with the shared HTTP client and parses the answers.
 */
abstract class BaseApi(oa: OABase, configuration: Configuration) : BaseModule {

    @get:JvmName("oaInstance")
    val oa: OABase = oa

    private var mConfiguration: Configuration = configuration
    private var mHttpClient: OkHttpClient? = null
    private var mHttpClientConfiguration: Configuration? = null

    fun getOA(): OABase = oa

    override fun getConfiguration(): Configuration = mConfiguration

    override fun setConfiguration(configuration: Configuration) {
        mConfiguration = configuration
    }

    override fun getDefaultCachingOptions(): CachingOptions? = CachingOptions.builder().build()

    val objectMapper: ObjectMapper
        get() = ObjectMappers.getSharedMapper()

    /** The store for values the SDK must keep secret, such as the password. */
    val encryptedDataStore: DataStore?
        get() = oa.encryptedDataStore

    /** The value this module stored under [key], or null. */
    fun getValue(key: String): String? = oa.dataStore.getValue(javaClass.name, key)

    /** Stores [value] under [key] for this module; null removes it. */
    fun setValue(key: String, value: String?) = oa.dataStore.setValue(javaClass.name, key, value)

    fun setValues(keyValuePairs: Map<String, String?>) = oa.dataStore.setValues(javaClass.name, keyValuePairs)

    /** Removes all values this module stored. */
    fun clearValues() = oa.dataStore.clear(javaClass.name)

    /** The shared HTTP client with this module's timeouts, headers and credentials. */
    val httpClient: OkHttpClient
        @Synchronized get() {
            val configuration = mConfiguration
            mHttpClient?.takeIf { mHttpClientConfiguration === configuration }?.let { return it }
            val locales = listOf(configuration.locale) + android.os.LocaleList.getDefault().let { list ->
                (0 until list.size()).map { list[it] }
            }
            return oa.httpClient.newBuilder()
                .readTimeout(configuration.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(configuration.writeTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(configuration.connectTimeout, TimeUnit.MILLISECONDS)
                .addInterceptor(DefaultHeaderInterceptor(locales.distinct(), oa.userAgent, configuration.credentials))
                .build()
                .also {
                    mHttpClient = it
                    mHttpClientConfiguration = configuration
                }
        }

    /**
     * The API's base URL, `<server>/api/v2/`, with the project, key and language parameters unless
     * [addProjectParameters] is false.
     */
    @JvmOverloads
    fun getBaseUriBuilder(addProjectParameters: Boolean = true): UriBuilder {
        val server = configuration.apiServer
        val builder = UriBuilder()
            .scheme(server.scheme)
            .authority(server.authority)
            .appendPath("api")
            .appendPath("v2")
        if (addProjectParameters) {
            builder.appendQueryParameter("project", configuration.projectId)
                .appendQueryParameter("key", configuration.apiKey)
                .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))
        }
        return builder
    }

    /** The project's web portal on the API server's host. */
    @get:JvmName("basePortalUriBuilderValue")
    val basePortalUriBuilder: UriBuilder
        get() = UriBuilder()
            .scheme(configuration.apiServer.scheme)
            .authority(configuration.apiServer.authority)

    fun getBasePortalUriBuilder(): UriBuilder = basePortalUriBuilder

    @JvmOverloads
    fun createHttpGet(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request =
        createHttpRequest("GET", uriBuilder, headers, null)

    @JvmOverloads
    fun createHttpPost(uriBuilder: UriBuilder, headers: Map<String, String>? = null, body: Any? = null): Request =
        createHttpRequest("POST", uriBuilder, headers, body ?: "")

    /** A POST with [body] and no extra headers. */
    fun createHttpPost(uriBuilder: UriBuilder, body: Any?): Request = createHttpPost(uriBuilder, null, body)

    /** A PUT with [body] and no extra headers. */
    fun createHttpPut(uriBuilder: UriBuilder, body: Any?): Request = createHttpPut(uriBuilder, null, body)

    @JvmOverloads
    fun createHttpPut(uriBuilder: UriBuilder, headers: Map<String, String>? = null, body: Any? = null): Request =
        createHttpRequest("PUT", uriBuilder, headers, body ?: "")

    @JvmOverloads
    fun createHttpDelete(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request =
        createHttpRequest("DELETE", uriBuilder, headers, null)

    private fun createHttpRequest(method: String, uriBuilder: UriBuilder, headers: Map<String, String>?, body: Any?): Request {
        val requestBody: RequestBody? = when (body) {
            null -> null
            is RequestBody -> body
            is String -> body.toRequestBody(JSON)
            is ByteArray -> body.toRequestBody(JSON)
            else -> objectMapper.writeValueAsBytes(body).toRequestBody(JSON)
        }
        return Request.Builder()
            .url(uriBuilder.build())
            .apply { headers?.forEach { (name, value) -> header(name, value) } }
            .method(method, requestBody)
            .build()
    }

    /** Sends [request] and reads the answer as one [T] (an [ApiResponse] answer makes its errors fail). */
    fun <T> createBaseRequest(request: Request, parser: TypeReference<T>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(listOf(request), parser, cachingOptions)

    fun <T> createBaseRequest(requests: List<Request>, parser: TypeReference<T>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createApiRequest(requests, cachingOptions) { response -> single(readValue(response, parser)) }

    /** Sends [request] and reads the answer as a list of [T]. */
    @JvmName("createBaseRequestList")
    fun <T> createBaseRequest(request: Request, parser: TypeReference<List<T>>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(listOf(request), parser, cachingOptions)

    @JvmName("createBaseRequestList")
    fun <T> createBaseRequest(requests: List<Request>, parser: TypeReference<List<T>>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createApiRequest(requests, cachingOptions) { response ->
            val list = readValue(response, parser) ?: emptyList()
            list.forEach { item -> (item as? ApiResponse<*>)?.exceptionOrNull()?.let { throw it } }
            list
        }

    /** Sends [request] and returns the contents of the [ApiResponse] answer. */
    @JvmName("createBaseRequestResponse")
    fun <T, V : ApiResponse<T>> createBaseRequest(request: Request, parser: TypeReference<V>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createBaseRequest(listOf(request), parser, cachingOptions)

    @JvmName("createBaseRequestResponse")
    fun <T, V : ApiResponse<T>> createBaseRequest(requests: List<Request>, parser: TypeReference<V>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createApiRequest(requests, cachingOptions) { response ->
            val answer = readValue(response, parser) ?: throw NoResultException("Empty answer from ${response.request.url}")
            answer.exceptionOrNull()?.let { throw it }
            answer.getOrNull() ?: emptyList()
        }

    /** Sends [request] and reads the answer with [callback]. */
    fun <T> createBaseRequest(request: Request, parser: Callback<T>, cachingOptions: CachingOptions?): BaseRequest<List<T>> =
        createApiRequest(listOf(request), cachingOptions) { response -> single(parser.parseResponse(response, response.request.url.toString())) }

    /** Sends [request] and returns the whole answer read as [V]. */
    fun <V> createRequest(request: Request, parser: TypeReference<V>, cachingOptions: CachingOptions?): BaseRequest<V> =
        RequestFactory.createSingleResultRequest(createBaseRequest(request, parser, cachingOptions))

    /** Runs [block] on the work dispatcher as a request; a null result fails with [NoResultException]. */
    fun <T> createBlockRequest(block: Block<T?>): BaseRequest<T> = BlockRequest(this, block)

    /** A callback reading the sync answer (objects and errors) for objects of type [T]. */
    inline fun <reified T> createSyncAnswerCallback(): Callback<SyncAnswer<T>> = object : Callback<SyncAnswer<T>>() {
        override fun parseResponse(response: Response, requestId: String): SyncAnswer<T> =
            readAnswer(response, object : TypeReference<SyncAnswer<T>>() {})
    }

    /** Like [createSyncAnswerCallback], for uploaded images and documents. */
    inline fun <reified T> createImageDocumentCallback(): Callback<SyncAnswer<T>> = createSyncAnswerCallback<T>()

    /** Reads the answer, also when the server wraps it in a one-element array. */
    @Throws(IOException::class)
    fun <V> readAnswer(response: Response, typeReference: TypeReference<V>): V {
        val mapper = ObjectMappers.getSharedMapper()
        val node = mapper.readTree(response.body?.bytes() ?: ByteArray(0))
            ?: throw NoResultException("Empty answer from ${response.request.url}")
        val answer = if (node.isArray) node.firstOrNull() ?: throw NoResultException("Empty answer from ${response.request.url}") else node
        return mapper.readerFor(typeReference).readValue(answer)
    }

    /** A callback for answers without a body of interest. */
    fun getEmptyResponseCallback(): Callback<Unit> = object : Callback<Unit>() {
        override fun parseResponse(response: Response, requestId: String): Unit = Unit
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> createApiRequest(
        requests: List<Request>,
        cachingOptions: CachingOptions?,
        parser: (Response) -> List<T>
    ): BaseRequest<List<T>> =
        ApiRequest<Any, ApiResponse<Any>>(
            this,
            httpClient,
            requests,
            configuration.requestDelegate,
            cachingOptions ?: getDefaultCachingOptions() ?: CachingOptions.builder().build(),
            ObjectParser { response, _ -> ParsedResponse<Any>(parser(response).filterNotNull()) }
        ) as BaseRequest<List<T>>

    @Throws(IOException::class)
    private fun <T> readValue(response: Response, parser: TypeReference<T>): T? {
        val body = response.body ?: return null
        val bytes = body.bytes()
        if (bytes.isEmpty()) return null
        return ObjectMappers.getSharedMapper().readValue(bytes, parser)
    }

    private fun <T> single(value: T?): List<T> {
        (value as? ApiResponse<*>)?.exceptionOrNull()?.let { throw it }
        return if (value == null) emptyList() else listOf(value)
    }

    /** The parsed objects of one answer. */
    private class ParsedResponse<T : Any>(private val values: List<T>) : ApiResponse<T> {
        override fun getOrNull(): List<T> = values
        override fun exceptionOrNull(): Throwable? = null
    }

    /** Reads the answer of a request. */
    abstract class Callback<T> {
        @Throws(IOException::class)
        abstract fun parseResponse(response: Response, requestId: String): T
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The language code the API expects for [locale], e.g. "de" or "en". */
        @JvmStatic
        fun getLanguageFromLocale(locale: Locale?): String =
            locale?.language?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language.ifEmpty { "en" }
    }
}

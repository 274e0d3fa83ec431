/*
 * Builds SDK requests of several kinds: HTTP streams and the validated JSON objects parsed from
 * them, lists of requests run in order, and Runnable or Block work wrapped as requests or chained
 * around another request. The device id lives in oa.dataStore under this class's name, and the
 * per-version id is derived from it.
 */
package com.zendelix.sdk.api.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainResult
import com.zendelix.sdk.modules.UtilModule
import com.zendelix.sdk.transform
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.InputStream
import java.util.UUID

/**
 * General requests: raw streams and JSON, sequences of requests, local work as requests, and the
 * device id.
 */
class UtilApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), UtilModule {

    /**
     * Each overload below that takes no CachingOptions passes this UPDATE policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions =
        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

    override fun inputStream(request: Request): BaseRequest<InputStream?> = inputStream(request, getDefaultCachingOptions())

    override fun inputStream(request: Request, cachingOptions: CachingOptions): BaseRequest<InputStream?> =
        BaseApiX.createHttpStreamRequest(this, request, cachingOptions).transform<InputStream?, InputStream> { it }

    override fun validatedJson(request: Request): BaseRequest<ObjectNode?> = validatedJson(request, getDefaultCachingOptions())

    /**
     * use closes the stream after parsing; a null stream, or JSON whose root is an array or plain
     * value rather than an object, gives null instead of failing.
     */
    override fun validatedJson(request: Request, cachingOptions: CachingOptions): BaseRequest<ObjectNode?> =
        inputStream(request, cachingOptions).transform { stream ->
            stream?.use { ObjectMappers.getSharedValidatingMapper().readTree(it) as? ObjectNode }
        }

    /**
     * Runs each request synchronously in list order inside one block request; getOrThrow makes the
     * first failure end the block, so later requests never run, and an empty list simply yields
     * Unit.
     */
    override fun <T> iterative(requests: List<BaseRequest<T>>): BaseRequest<Unit?> =
        createBlockRequest<Unit?> {
            requests.forEach { it.syncResult().getOrThrow() }
            Unit
        }

    /**
     * Same order and failure rule, but the results are kept, one per request in input order.
     */
    override fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>> =
        createBlockRequest { requests.map { it.syncResult().getOrThrow() } }

    override fun tileList(requestUrl: HttpUrl): BaseRequest<ObjectNode?> = tileList(requestUrl, getDefaultCachingOptions())

    override fun tileList(requestUrl: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode?> =
        validatedJson(Request.Builder().url(requestUrl).build(), cachingOptions)

    override fun sendDevMail(from: String, to: String, subject: String, text: String): BaseRequest<ObjectNode?> {
        val body = objectMapper.createObjectNode()
            .put("from", from)
            .put("to", to)
            .put("subject", subject)
            .put("text", text)
        val request = createHttpPost(getBaseUriBuilder().appendPath("devmail"), null, body)
        // DONT_CACHE keeps each call from being served from the cache.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(request, object : TypeReference<ObjectNode>() {}, CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build())
        ).transform<ObjectNode?, ObjectNode> { it }
    }

    /** A random id made on first use and kept for this installation. */
    override fun uniqueDeviceId(): String = synchronized(UtilApi::class.java) {
        // Locking on the class object keeps two threads from both finding no id and storing
        // different ones.
        val store = oa.dataStore
        store.getValue(UtilApi::class.java.name, KEY_DEVICE_ID)
            ?: UUID.randomUUID().toString().also { store.setValue(UtilApi::class.java.name, KEY_DEVICE_ID, it) }
    }

    /** An id derived from [uniqueDeviceId] and the app's version code, so it changes with each version. */
    override fun uniqueDeviceIdForAppVersion(): String {
        val context = oa.context
        val versionCode = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // API level 28 added the long version code; older devices use the int one, and any
            // failure leaves 0, so an id is still produced.
            if (android.os.Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: Exception) {
            0L
        }
        // nameUUIDFromBytes hashes the text, so the same device id with version 42 always gives
        // the same UUID, while version 43 gives a new one.
        return UUID.nameUUIDFromBytes("${uniqueDeviceId()}:$versionCode".toByteArray()).toString()
    }

    override fun <T, V> after(request: BaseRequest<T>, block: UtilModule.Block<T, V?>?): BaseRequest<V?> =
        request.chain { result -> createBlockRequest<V?> { block?.process(result) } }

    /**
     * Unlike after, the block receives result.getOrNull(); a null block makes either method yield
     * null.
     */
    override fun <T, V> afterOptional(request: BaseRequest<T>, block: UtilModule.Block<T, V?>?): BaseRequest<V?> =
        request.chainResult { result -> createBlockRequest<V?> { block?.process(result.getOrNull()) } }

    /**
     * The block request runs first; the chained lambda ignores its result and continues with the
     * given request.
     */
    override fun <T> before(request: BaseRequest<T>, block: Runnable): BaseRequest<T> =
        block(block).chainResult { request }

    override fun block(block: Runnable): BaseRequest<Unit?> =
        createBlockRequest<Unit?> {
            block.run()
            Unit
        }

    override fun <T> block(block: Block<T>): BaseRequest<T?> = createBlockRequest<T?> { block.get() }

    private companion object {
        const val KEY_DEVICE_ID = "unique_device_id"
    }
}

package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import okhttp3.HttpUrl
import okhttp3.Request
import java.io.InputStream

/** Public interface of the Util module. */
public interface UtilModule : BaseModule {

    /**
     * Both the stream and the validated node are nullable, so callers must handle a null result.
     */
    public fun inputStream(request: Request): BaseRequest<InputStream?>
    public fun inputStream(request: Request, cachingOptions: CachingOptions): BaseRequest<InputStream?>

    public fun validatedJson(request: Request): BaseRequest<ObjectNode?>
    public fun validatedJson(request: Request, cachingOptions: CachingOptions): BaseRequest<ObjectNode?>

    /**
     * iterative discards the individual results and yields Unit?, while iterativeResults collects
     * them into a List<T>.
     */
    public fun <T> iterative(requests: List<BaseRequest<T>>): BaseRequest<Unit?>

    public fun <T> iterativeResults(requests: List<BaseRequest<T>>): BaseRequest<List<T>>

    public fun tileList(requestUrl: HttpUrl): BaseRequest<ObjectNode?>
    public fun tileList(requestUrl: HttpUrl, cachingOptions: CachingOptions): BaseRequest<ObjectNode?>

    public fun sendDevMail(from: String, to: String, subject: String, text: String): BaseRequest<ObjectNode?>

    public fun uniqueDeviceId(): String

    public fun uniqueDeviceIdForAppVersion(): String

    /**
     * Executes a block after successfully completing a request. This can be
     * used for further processing of its result.
     */
    public fun <T, V> after(
        request: BaseRequest<T>,
        block: Block<T, V?>?,
    ): BaseRequest<V?>

    /**
     * Executes a block after successfully completing a request. This can be
     * used for further processing of its result; variant of [after].
     */
    public fun <T, V> afterOptional(
        request: BaseRequest<T>,
        block: Block<T, V?>?,
    ): BaseRequest<V?>

    /**
     * Executes a block before starting a request.
     */
    public fun <T> before(
        request: BaseRequest<T>,
        block: Runnable,
    ): BaseRequest<T>

    /**
     * The nested Block is a fun interface, so a lambda can be passed to after and afterOptional.
     * Its process receives T? even though the request yields T, so implementations must accept
     * null. The block argument itself may also be null.
     */
    public fun block(block: Runnable): BaseRequest<Unit?>

    /**
     * The fully qualified name is needed because the nested UtilModule.Block would otherwise
     * shadow com.zendelix.sdk.api.Block here.
     */
    public fun <T> block(block: com.zendelix.sdk.api.Block<T>): BaseRequest<T?>

    /**
     * An interface to implement functions to be run by [after] and [afterOptional].
     *
     * @param V The return parameter of [process].
     */
    public fun interface Block<T, V> {
        /**
         * Processes the result of a request's success handler.
         *
         * @param params The result of the success handler of the request.
         * @return V If the return value needs to be translated, filtered etc.
         */
        public fun process(params: T?): V?
    }
}

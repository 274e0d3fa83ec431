/*
 * Runs a first request, builds a second from its Result through withResult, and returns the second
 * request's outcome. It uses the same mode (suspending, callback or blocking) that the caller
 * chose.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import java.io.IOException

/**
 * Helper class to chain result requests.
 *
 * @suppress
 */
public abstract class ChainedResultRequest<T, out V>(val request: BaseRequest<T>) :
    BaseRequest<V> {

    /**
     * Set once the second request is built, so cancel can reach it. It stays null until then.
     */
    private var chainedRequest: BaseRequest<V>? = null

    override suspend fun asyncResult(): Result<V> =
        withResultCatching(request.asyncResult()).also { chainedRequest = it }.asyncResult()

    override fun asyncResult(listener: ResultListener<Result<V>>?) {
        request.asyncResult { result ->
            withResultCatching(result).also { chainedRequest = it }.asyncResult(listener)
        }
    }

    override fun syncResult(): Result<V> =
        withResultCatching(request.syncResult()).also { chainedRequest = it }.syncResult()

    override fun cancel() {
        request.cancel()
        chainedRequest?.cancel()
    }

    /**
     * ApiException, IOException and CanceledException thrown while building the next request
     * become a failed ResultRequest. Any other exception propagates.
     */
    private fun withResultCatching(result: Result<T>): BaseRequest<V> = try {
        withResult(result)
    } catch (ex: ApiException) {
        ResultRequest<V>(ex)
    } catch (ex: IOException) {
        ResultRequest<V>(ex)
    } catch (ex: CanceledException) {
        ResultRequest<V>(ex)
    }

    abstract fun withResult(result: Result<T>): BaseRequest<V>

}

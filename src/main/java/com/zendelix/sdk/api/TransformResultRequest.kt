package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener

import java.io.IOException

/**
 * A [BaseRequest] that takes the result of another request and allows
 * transforming it to a different object.
 *
 * @param request the request to get the source value from
 * @param T the source type
 * @param V the result type
 */
abstract class TransformResultRequest<T, V>(private val request: BaseRequest<T>) :
    BaseRequest<V> {

    /**
     * Only these three exception types become a failed Result; any other exception thrown by
     * toResult reaches the caller of the request.
     */
    private fun toResultCatching(result: Result<T>): Result<V> {
        return try {
            toResult(result)
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: IOException) {
            Result.failure(e)
        } catch (e: CanceledException) {
            Result.failure(e)
        }
    }

    /**
     * Transforms the result of the source request.
     *
     * @param result the result of the request this [BaseRequest] depends on
     * @return the result to deliver to this request's listener
     * @throws ApiException if the result can not be created.
     * @throws IOException if a network I/O error occurs.
     * @throws CanceledException if task was canceled.
     */
    abstract fun toResult(result: Result<T>): Result<V>

    override fun asyncResult(listener: ResultListener<Result<V>>?) {
        // When listener is null the safe call skips its argument, so toResult never runs for an
        // unobserved callback.
        request.asyncResult { result -> listener?.onResult(toResultCatching(result)) }
    }

    override suspend fun asyncResult(): Result<V> {
        return toResultCatching(request.asyncResult())
    }

    /**
     * The wrapper has no work of its own, so cancelling means cancelling the source request.
     */
    override fun cancel() {
        request.cancel()
    }

    override fun syncResult(): Result<V> {
        return toResultCatching(request.syncResult())
    }
}

package com.zendelix.sdk

/**
 * A generic interface for requests. A request can be executed either
 * asynchronously or synchronously.
 *
 * @param T The return type of this request.
 */
public interface BaseRequest<out T> {

    /**
     * Returns the result of this request, or `null` if the request failed.
     *
     * @return The result of this request.
     */
    @JvmSynthetic
    public suspend fun async(): T? =
        asyncResult().getOrNull()

    /**
     * Executes the request asynchronously. The result of the request is provided
     * by calling the given listener. If the request fails, the listener is
     * called with `null`.
     *
     * @param listener The listener receiving the result.
     */
    public fun async(listener: ResultListener<T?>?) {
        // Failure collapses to null here, so the listener cannot tell a failed request from a null
        // result. Use asyncResult to see the error.
        asyncResult { result ->
            listener?.onResult(result.getOrNull())
        }
    }

    /**
     * Executes the request asynchronously. The [Result] of the request is
     * provided by calling the given listener.
     *
     * @param listener The listener receiving the result.
     */
    public fun asyncResult(listener: ResultListener<Result<T>>?)

    /**
     * Executes the request asynchronously.
     *
     * @return A [Result] of the request.
     */
    public suspend fun asyncResult(): Result<T>

    /**
     * Cancels an ongoing request.
     */
    public fun cancel()

    /**
     * Executes the request synchronously and returns the result, or `null` if
     * the request failed.
     *
     * @return The result of this request.
     */
    public fun sync(): T? =
        syncResult().getOrNull()

    /**
     * Executes the request synchronously.
     *
     * @return A [Result] of the request.
     */
    public fun syncResult(): Result<T>
}

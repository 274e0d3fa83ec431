package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener

/**
 * A very simple [BaseRequest] implementation that can be used to
 * create a request from either an existing result, an error, or a lazily evaluated [Block].
 */
class ResultRequest<T> : BaseRequest<T> {

    /**
     * Each constructor sets exactly one of result, lazyResult or error.
     */
    private var result: T? = null
    private var lazyResult: Block<T>? = null

    private var error: Throwable? = null

    private var canceled: Boolean = false

    constructor(error: Throwable) {
        this.error = error
    }

    constructor(result: T) {
        this.result = result
    }

    constructor(lazyResult: Block<T>) {
        this.lazyResult = lazyResult
    }

    /**
     * Order matters: cancel wins, then the lazy block, which runs on every call and is never
     * cached, then the stored result, then the error. A block or result giving null ends as a
     * NoResultException.
     */
    private fun createResult(): Result<T> {

        if (canceled) {
            return Result.failure(CanceledException())
        }

        val result: T = lazyResult?.get() ?: result ?: return Result.failure(
            error ?: NoResultException("ResultRequest was empty")
        )

        return Result.success(result)
    }

    /**
     * The listener is called at once on the calling thread.
     */
    override fun asyncResult(listener: ResultListener<Result<T>>?) {
        listener?.onResult(createResult())
    }

    override suspend fun asyncResult(): Result<T> {
        return createResult()
    }

    override fun syncResult(): Result<T> {
        return createResult()
    }

    /**
     * Cancel is permanent; every later call fails with CanceledException.
     */
    override fun cancel() {
        canceled = true
    }
}

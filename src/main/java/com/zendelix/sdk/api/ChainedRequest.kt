/*
 * Chains a follow-up request that only runs when the first request succeeds with a non-null value.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * Helper class to chain result requests.
 *
 * @suppress
 */
public abstract class ChainedRequest<T, out V>(request: BaseRequest<T>) :
    ChainedResultRequest<T, V>(request) {

    abstract fun with(result: T): BaseRequest<V>

    override fun withResult(result: Result<T>): BaseRequest<V> {
        val value = result.getOrNull()
        return if (value != null) {
            with(value)
        } else {
            // A failure keeps its own exception, and a success holding null becomes
            // NoResultException, so the chain ends in a failed ResultRequest.
            ResultRequest(result.exceptionOrNull() ?: NoResultException("Nothing to chain on"))
        }
    }

}

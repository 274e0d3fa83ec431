/*
 * Chains a follow-up request on a nullable value. A failed first result is passed on to with as
 * null.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * Helper class to chain result requests.
 *
 * @suppress
 */
public abstract class ChainedOptionalRequest<T, out V>(request: BaseRequest<T?>) :
    ChainedResultRequest<T?, V>(request) {

    abstract fun with(result: T?): BaseRequest<V>

    override fun withResult(result: Result<T?>): BaseRequest<V> = with(result.getOrNull())

}

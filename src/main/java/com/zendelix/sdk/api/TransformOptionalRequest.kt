/*
 * Maps a wrapped request's result with to(), which receives null when that request failed; a null
 * from to() becomes a NoResultException failure.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

abstract class TransformOptionalRequest<T, V>(
    request: BaseRequest<T>
) : TransformResultRequest<T, V>(request) {
    override fun toResult(result: Result<T>): Result<V> {
        val resultValue = to(result.getOrNull())
        return when (resultValue) {
            null -> Result.failure(NoResultException("to() returned null"))
            else -> Result.success(resultValue)
        }
    }

    abstract fun to(result: T?): V?
}

/*
 * Maps only a successful, non-null upstream value with to(). A failed or null upstream result
 * yields NoResultException("Nothing to transform") without calling to().
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

abstract class TransformRequest<T, V>(
    request: BaseRequest<T>
) : TransformResultRequest<T, V>(request) {
    override fun toResult(result: Result<T>): Result<V> {
        val resultValue = result.getOrNull()
        return when (resultValue) {
            null -> Result.failure(NoResultException("Nothing to transform"))
            else -> {
                // A null returned by to() also fails, with its own message.
                val finalResult = to(resultValue)
                return when (finalResult) {
                    null -> Result.failure(NoResultException("to() returned null"))
                    else -> Result.success(finalResult)
                }
            }
        }
    }

    abstract fun to(result: T): V?
}

@file:JvmName("BaseRequestKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.ChainedResultRequest
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.TransformResultRequest

/**
 * Chain this request with another request which depends on the result of this
 * request.
 */
public fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<V> {
    // generator runs only once this request has a result. The request it returns supplies the
    // final value.
    return object : ChainedRequest<T, V>(this) {
        override fun with(result: T): BaseRequest<V> {
            return generator(result)
        }
    }
}

/**
 * Chain this request with another request which depends on the result of this
 * request, combining the results of both requests into a pair.
 */
public fun <V, T> BaseRequest<T>.chainCombine(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    return object : ChainedRequest<T, Pair<T, V>>(this) {
        override fun with(result: T): BaseRequest<Pair<T, V>> {
            // Pairs both results, e.g. a first result of 1 and a second result of "x" give Pair(1,
            // "x").
            return generator(result).transform {
                Pair(result, it)
            }
        }
    }
}

/**
 * Chain this request with another request which depends on the result of this
 * request, combining the results of both requests into a pair.
 */
public fun <V, T> BaseRequest<T>.chainCombineOptional(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> {
    // The same pairing as chainCombine, built on ChainedOptionalRequest instead.
    return object : ChainedOptionalRequest<T, Pair<T, V>>(this) {
        override fun with(result: T?): BaseRequest<Pair<T, V>> {
            return generator(result as T).transform {
                Pair(result as T, it)
            }
        }
    }
}

/**
 * Chain this request with another request which depends on the result of this
 * request.
 */
public fun <V, T> BaseRequest<T>.chainOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<V> {
    return object : ChainedOptionalRequest<T, V>(this) {
        override fun with(result: T?): BaseRequest<V> {
            return generator(result)
        }
    }
}

/**
 * Chain this request with another request which depends on the result of this
 * request.
 */
public fun <V, T> BaseRequest<T>.chainResult(generator: (Result<T>) -> BaseRequest<V>): BaseRequest<V> {
    // generator also receives failures, so it can build a fallback request.
    return object : ChainedResultRequest<T, V>(this) {
        override fun withResult(result: Result<T>): BaseRequest<V> {
            return generator(result)
        }
    }
}

/**
 * Transforms the promised result of this request.
 */
public fun <V, T> BaseRequest<T>.transform(generator: (T) -> V): BaseRequest<V> {
    // generator is applied only to the promised result of this request.
    return object : TransformRequest<T, V>(this) {
        override fun to(result: T): V {
            return generator(result)
        }
    }
}

/**
 * Transforms the optional promised result of this request.
 */
public fun <V, T> BaseRequest<T>.transformOptional(generator: (T?) -> V?): BaseRequest<V> {
    // generator also sees null results and may itself return null.
    return object : TransformOptionalRequest<T, V>(this) {
        override fun to(result: T?): V? {
            return generator(result)
        }
    }
}

/**
 * Transforms the [Result] of this request.
 */
public fun <V, T> BaseRequest<T>.transformResult(generator: (Result<T>) -> Result<V>): BaseRequest<V> {
    // generator maps the whole Result, so it can turn a failure into success or the reverse.
    return object : TransformResultRequest<T, V>(this) {
        override fun toResult(result: Result<T>): Result<V> {
            return generator(result)
        }
    }
}

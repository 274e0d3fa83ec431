package com.zendelix.sdk.api

/**
 * Returns the response's value if present, otherwise throws the contained exception.
 *
 * @throws Throwable if a failure is present.
 */
@JvmSynthetic
internal fun <T : Any> ApiResponse<T>.getOrThrow(): List<T> =
    getOrNull() ?: throw exceptionOrNull() ?: NoResultException("ApiResponse has no result or error")

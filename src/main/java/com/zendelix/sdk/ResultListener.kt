package com.zendelix.sdk

/**
 * Receives the result of an asynchronously executed [BaseRequest].
 */
public fun interface ResultListener<in T> {
    public fun onResult(result: T)
}

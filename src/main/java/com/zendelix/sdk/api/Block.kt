package com.zendelix.sdk.api

/** A piece of work that yields a value, run by a block request. */
fun interface Block<T> {
    @Throws(Exception::class)
    fun get(): T
}

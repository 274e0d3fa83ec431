package com.zendelix.sdk

/**
 * Creates a replacement instance of a module, registered in a [ModuleMockRegistry].
 */
public fun interface MockProvider<T : BaseModule> {
    public fun create(): T
}

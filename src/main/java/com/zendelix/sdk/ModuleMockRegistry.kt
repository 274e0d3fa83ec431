package com.zendelix.sdk

/**
 *  Class that contains mock providers for the modules in the SDK.
 *
 *  Register [MockProvider]'s with the [Builder] and build a [ModuleMockRegistry] from it.
 */
public class ModuleMockRegistry private constructor(
    builder: Builder
) {
    /**
     * The builder's map is copied, so changing the builder afterwards leaves this registry
     * unchanged; a builder with nothing registered gives an empty map.
     */
    public val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap() ?: mapOf()

    public companion object {

        /**
         * Creates a new builder instance
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Returns a [MockProvider] for a given module-class
     *
     * @param moduleClass the module-class for which the provider should be looked up.
     * @return a MockProvider for the given [moduleClass] or `null` if no provider was provided during registration.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? {
        // The cast is unchecked; registerProvider ties each provider's type to its class key,
        // which keeps it valid.
        return providers[moduleClass] as? MockProvider<T>
    }

    /**
     * Creates a module-mock for a given module-class.
     *
     * @param moduleClass the module-class for which the mock should be created.
     * @return a new mock instance for the given [moduleClass] or `null` if no provider was provided during registration.
     */
    public fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        // Returns null when no provider is registered for the class.
        return getMockProvider(moduleClass)?.create()
    }

    /**
     * Returns a [ModuleMockRegistry.Builder] instance, initialized with all of
     * this instance's values.
     */
    public fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Builder for [ModuleMockRegistry].
     */
    public class Builder() {

        /**
         * Stays null until a provider is registered or the copy constructor runs.
         */
        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        public constructor(copy: ModuleMockRegistry?) : this() {
            // Copying into a new mutable map keeps this builder from changing the source registry;
            // a null copy starts empty.
            providers = copy?.providers?.toMutableMap() ?: mutableMapOf()
        }

        public fun build(): ModuleMockRegistry {
            // Each build takes a snapshot, so the builder can be changed and built again.
            return ModuleMockRegistry(this)
        }

        /**
         * Registers a [provider] for a given [moduleClass]
         *
         * @param moduleClass class of the module
         * @param provider mock provider functions for the given [moduleClass]
         * @return this instance
         */
        public fun <T : BaseModule> registerProvider(moduleClass: Class<T>, provider: MockProvider<T>): Builder {
            // Registering the same class again replaces its earlier provider.
            providers = providers?.apply { set(moduleClass, provider) } ?: mutableMapOf(moduleClass to provider)
            return this
        }

        /**
         * Unregisters a mock provider for a given [moduleClass].
         *
         * @param moduleClass class of the module
         * @return this instance
         */
        public fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder {
            // Does nothing if no provider was ever registered.
            providers?.remove(moduleClass)
            return this
        }
    }
}

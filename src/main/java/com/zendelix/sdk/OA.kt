package com.zendelix.sdk

import android.content.Context

/**
 * The SDK instance for a context. Without an explicit configuration it uses the shared one, which is
 * read from the app's manifest on first use.
 */
public open class OA(context: Context, configuration: Configuration) : OABase(context, configuration) {

    public constructor(context: Context) : this(context, defaultConfiguration(context))

    public companion object {

        /** The one configuration the whole process uses unless an instance is given its own. */
        @Volatile
        @get:JvmName("sharedConfigurationValue")
        @set:JvmName("sharedConfigurationValue")
        public var sharedConfiguration: Configuration? = null

        @JvmStatic
        public fun getSharedConfiguration(): Configuration? = sharedConfiguration

        @JvmStatic
        public fun setSharedConfiguration(configuration: Configuration?) {
            sharedConfiguration = configuration
        }

        @JvmStatic
        internal fun defaultConfiguration(context: Context): Configuration =
            sharedConfiguration ?: ManifestReader.getConfiguration(context)
                ?: throw IllegalStateException("No SDK configuration: set one or declare the SDK meta-data in the manifest")
    }
}

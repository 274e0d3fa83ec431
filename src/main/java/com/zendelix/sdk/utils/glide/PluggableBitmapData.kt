/*
 * Holds an optional uri and can only be created through Builder; the uri cannot change afterwards.
 * To get a changed copy, call newBuilder(), which pre-fills a Builder from this instance.
 */
package com.zendelix.sdk.utils.glide

class PluggableBitmapData private constructor(builder: Builder) {

    val uri: String?

    init {
        uri = builder.uri
    }

    class Builder() {

        var uri: String? = null
            /**
             * The setter is private, so the value can only be changed through uri(), which returns
             * the builder for chaining.
             */
            private set

        constructor(copy: PluggableBitmapData) : this() {
            uri = copy.uri
        }

        fun uri(uri: String?): Builder {
            this.uri = uri
            return this
        }

        fun build(): PluggableBitmapData {
            return PluggableBitmapData(this)
        }
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    companion object {

        /**
         * Creates a new [Builder].
         *
         * @return The builder
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}

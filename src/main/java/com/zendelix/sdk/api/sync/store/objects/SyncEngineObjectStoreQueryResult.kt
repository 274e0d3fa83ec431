/*
 * One query row as a read-only map from property name to value, filled only through the Builder;
 * the getters cast, so a missing key and a value of another type both yield null.
 */
package com.zendelix.sdk.api.sync.store.objects

/**
 * One row of a store query: the selected properties by name and type.
 */
class SyncEngineObjectStoreQueryResult private constructor(private val values: Map<String, Any>) {

    fun getString(key: String): String? = values[key] as? String

    fun getDouble(key: String): Double? = values[key] as? Double

    class Builder internal constructor() {
        private val values = LinkedHashMap<String, Any>()

        fun stringProperty(key: String, value: String) = apply { values[key] = value }
        fun doubleProperty(key: String, value: Double) = apply { values[key] = value }
        fun integerProperty(key: String, value: Int) = apply { values[key] = value }
        fun longProperty(key: String, value: Long) = apply { values[key] = value }
        /**
         * toMap copies the map, so builder calls made after build don't change a result already
         * built.
         */
        fun build() = SyncEngineObjectStoreQueryResult(values.toMap())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

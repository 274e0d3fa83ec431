/*
 * Holds a request's query parameters as string keys and string values. A nested self-typed builder
 * edits them, and the immutable query object reads them back as typed values. Subclasses supply
 * build and self on the builder and newBuilder on the query, and the generic T lets each builder
 * call return the concrete subclass for chaining. Multi-valued parameters are stored as one
 * comma-joined string and split again with the shared regex, while ranges are stored as min..max.
 * The builder also tracks removed keys, and both maps are copied whenever they pass between
 * builder and query.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale

/**
 * Base class for query parameters that allows for query parameter accessors and modifiers.
 */
abstract class GetQuery {

    /**
     * A comma is a split point only if the text after it does not reach a closing ] or ) before
     * any opening ( or [. So "a,f(b,c),d" splits into a, f(b,c) and d.
     */
    companion object {

        // Doesn't split the comma separated values if they are inside parentheses
        internal const val REGEX_SPLIT_MULTI_VALUE_PARAM = ",(?![^(\\[]*[])])"

    }

    /**
     * T is the concrete builder type returned by self(), so chained calls keep the subclass type.
     * V is what build() produces.
     */
    abstract class GetQueryBuilder<T : GetQueryBuilder<T, V>, V> {

        /**
         * Every value is a single string, and multi-value entries are kept comma-joined.
         */
        var parameters: MutableMap<String, String>

        /**
         * Filled by remove even when the key had no value. It is carried into the built query and
         * replaced wholesale by removedParameters(...) and fillFrom(GetQuery).
         */
        var removedParameters: MutableSet<String>

        fun has(key: String): Boolean {
            return parameters.containsKey(key)
        }

        fun get(key: String): String? {
            return parameters[key]
        }

        /**
         * A null value leaves the map untouched, so any existing entry survives. An empty string
         * is stored as is.
         */
        private fun add(key: String, value: String?): T {
            if (value != null) {
                parameters[key] = value
            }
            return self()
        }

        private fun add(key: String, value: Int): T {
            return add(key, value.toString())
        }

        private fun add(key: String, value: Double): T {
            return add(key, value.toString())
        }

        private fun <K> add(key: String, values: Collection<K>?): T {
            return add(key, values?.joinToString(","))
        }

        private fun <K> add(key: String, values: Collection<K>?, converter: (K) -> String): T {
            return add(key, values?.joinToString(",") { converter(it) })
        }

        fun remove(key: String): T {
            parameters.remove(key)
            removedParameters.add(key)
            return self()
        }

        fun removeAll(keys: Set<String>): T {
            keys.forEach { key -> remove(key) }
            return self()
        }

        /**
         * Passes the keys returned by CollectionUtils.subtraction of the current keys and keep to
         * removeAll, so each of them is dropped and recorded as removed.
         */
        fun removeExcept(keep: Set<String>?): T {
            val keys = CollectionUtils.subtraction(parameters.keys, keep)
            return removeAll(keys)
        }

        fun removedParameters(removedParameters: Set<String>?): T {
            this.removedParameters = removedParameters?.toMutableSet() ?: mutableSetOf()
            return self()
        }

        /**
         * A null or empty string deletes the key and records it as removed. In the numeric and
         * boolean overloads, null just leaves any current value in place.
         */
        fun set(key: String, value: String?): T {
            return if (value.isNullOrEmpty()) {
                remove(key)
            } else {
                add(key, value)
            }
        }

        fun set(key: String, value: Int?): T {
            return add(key, value?.toString())
        }

        fun set(key: String, value: Double?): T {
            return add(key, value?.toString())
        }

        fun set(key: String, value: Boolean?): T {
            return add(key, value?.toString())
        }

        /**
         * Elements are joined with commas through their toString. An empty collection stores an
         * empty string rather than removing the key.
         */
        fun <K> set(key: String, values: Collection<K>?): T {
            return add(key, values?.joinToString(","))
        }

        fun <K> set(key: String, values: Collection<K>?, converter: (K) -> String): T {
            return add(key, values?.joinToString(",") { converter(it) })
        }

        // Stores a range as "min..max", an unset bound stays empty
        fun set(key: String, min: String?, max: String?): T {
            // Only two null bounds remove the key. For example, set(k, 5, null) stores "5..",
            // which getStringRange reads back as ("5", "").
            return if (min == null && max == null) {
                remove(key)
            } else {
                add(key, String.format(Locale.ENGLISH, "%s..%s", min ?: "", max ?: ""))
            }
        }

        fun set(key: String, min: Int?, max: Int?): T {
            return set(key, min?.toString(), max?.toString())
        }

        fun set(key: String, min: Double?, max: Double?): T {
            return set(key, min?.toString(), max?.toString())
        }

        /**
         * Splits both the stored value and the new value with the shared regex and drops empty
         * pieces. It then appends the new pieces and rejoins them, so stored "a,b" plus "c,d"
         * gives "a,b,c,d". Nothing changes when the new value has no non-empty pieces.
         */
        fun addMultiValueParameterValue(key: String, value: String?): T {

            // Skip if nothing must be added
            value ?: return self()

            // If there's no current value, just set the comma separated value
            if (!has(key)) {
                return set(key, value)
            }

            val currentValues = get(key)?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())?.filter { s -> s.isNotEmpty() }?.toMutableList() ?: mutableListOf()
            val valuesToAdd = value.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex()).filter { s -> s.isNotEmpty() }.toSet()

            return if (valuesToAdd.isNotEmpty() && currentValues.addAll(valuesToAdd)) {
                // Set the new array
                set(key, currentValues)
            } else {
                self()
            }
        }

        fun addMultiValueParameterValue(key: String, value: Int?): T {
            return addMultiValueParameterValue(key, value?.toString())
        }

        fun addMultiValueParameterValue(key: String, value: Double?): T {
            return addMultiValueParameterValue(key, value?.toString())
        }

        /**
         * Removes every stored piece equal to any piece of value, so stored "a,b,c" minus "b,c"
         * leaves "a". The map is rewritten only if something was actually removed.
         */
        fun removeMultiValueParameterValue(key: String, value: String?): T {

            // Skip if nothing must be removed
            value ?: return self()

            // Skip if there is no current value
            if (!has(key)) {
                return self()
            }

            val currentValues = get(key)?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())?.filter { s -> s.isNotEmpty() }?.toMutableList() ?: mutableListOf()
            val valuesToRemove = value.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex()).filter { s -> s.isNotEmpty() }.toSet()

            return if (valuesToRemove.isNotEmpty() && currentValues.removeAll(valuesToRemove)) {
                // Set the new array
                set(key, currentValues)
            } else {
                self()
            }
        }

        fun removeMultiValueParameterValue(key: String, value: Int?): T {
            return removeMultiValueParameterValue(key, value?.toString())
        }

        fun removeMultiValueParameterValue(key: String, value: Double?): T {
            return removeMultiValueParameterValue(key, value?.toString())
        }

        /**
         * Merges over existing entries: keys in params overwrite, other keys stay, and
         * removedParameters is left unchanged.
         */
        fun fillFrom(params: Map<String, String>?): T {
            params?.let { parameters.putAll(it) }
            return self()
        }

        fun fillFrom(other: GetQuery?): T {
            // Removed keys are replaced, not merged, before the other query's parameters are
            // merged in.
            removedParameters = other?._removedParameters?.toMutableSet() ?: mutableSetOf()
            return fillFrom(other?.parameters)
        }

        fun fillFrom(queryString: String?): T {
            return fillFrom(UriBuilder.parseQuery(queryString))
        }

        abstract fun build(): V

        abstract fun self(): T

        constructor() {
            this.parameters = mutableMapOf()
            this.removedParameters = mutableSetOf()
        }

        // Copy constructor
        constructor(other: GetQuery) {
            // Starts from copies of the query's maps, so editing the builder leaves the source
            // query unchanged.
            this.parameters = other._parameters.toMutableMap()
            this.removedParameters = other._removedParameters.toMutableSet()
        }

    }

    /**
     * Appends each stored pair in map iteration order. Removed keys are not written.
     */
    fun appendAsParams(uriBuilder: UriBuilder): UriBuilder {
        _parameters.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value)
        }
        return uriBuilder
    }

    fun asQueryString(): String {
        return appendAsParams(UriBuilder()).createQuery()
    }

    /** @return A copy of the parameters. */
    val parameters: Map<String, String>
        get() = _parameters.toMutableMap()

    /** @return A copy of the removed parameters. */
    val removedParameters: Set<String>
        get() = _removedParameters.toMutableSet()

    fun getBoolean(key: String): Boolean? {
        // toBooleanStrict accepts only "true" or "false" and throws IllegalArgumentException for
        // any other stored text. A missing key gives null.
        return getStringValue(key)?.toBooleanStrict()
    }

    fun getDoubleValue(key: String): Double? {
        return getStringValue(key)?.toDoubleOrNull()
    }

    fun getDoubleValues(key: String): List<Double>? {
        // Entries that do not parse are dropped, so "1,x,3" gives [1.0, 3.0]. The result is null
        // only when the key is absent.
        return getStringValues(key)?.mapNotNull { it.toDoubleOrNull() }?.toMutableList()
    }

    fun getDoubleValuesSet(key: String): Set<Double>? {
        return getDoubleValues(key)?.toMutableSet()
    }

    fun getIntValue(key: String): Int? {
        return getStringValue(key)?.toIntOrNull()
    }

    fun getIntValues(key: String): List<Int>? {
        return getStringValues(key)?.mapNotNull { it.toIntOrNull() }?.toMutableList()
    }

    fun getIntValuesSet(key: String): Set<Int>? {
        return getIntValues(key)?.toMutableSet()
    }

    /**
     * Returns null when the key is absent, the value has no "..", or it splits into zero or more
     * than two non-empty bounds. For example, "1..5" gives ("1", "5") and "..5" gives ("", "5").
     */
    fun getStringRange(key: String): Pair<String, String>? {
        val value = _parameters[key] ?: return null
        return if (value.contains("..")) {
            val bounds = value.split("\\.\\.".toRegex()).filter { !it.isEmpty() }
            when (bounds.size) {
                1 -> {
                    // Range with one bound: "min.." or "..max"
                    if (value.startsWith("..")) "" to bounds[0] else bounds[0] to ""
                }
                2 -> {
                    bounds[0] to bounds[1]
                }
                else -> {
                    null
                }
            }
        } else {
            null
        }
    }

    fun getStringValue(key: String): String? {
        return _parameters[key]
    }

    fun getStringValues(key: String): List<String>? {
        return _parameters[key]?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())?.filter { s -> s.isNotEmpty() }?.toMutableList()
    }

    fun getStringValuesSet(key: String): Set<String>? {
        return getStringValues(key)?.toMutableSet()
    }

    /**
     * Applies parser to each split piece and drops the nulls it returns.
     */
    fun <V : Any> getTypedValues(key: String, parser: (String) -> V?): List<V>? {
        return _parameters[key]
            ?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
            ?.filter { s -> s.isNotEmpty() }
            ?.mapNotNull(parser)
            ?.toMutableList()
    }

    fun <V : Any> getTypedValuesSet(key: String, parser: (String) -> V?): Set<V>? {
        return getTypedValues(key, parser)?.toMutableSet()
    }

    /**
     * The fallback covers both a missing key and text that is not a number.
     */
    fun getDoubleValue(key: String, fallback: Double): Double {
        return getDoubleValue(key) ?: fallback
    }

    fun getIntValue(key: String, fallback: Int): Int {
        return getIntValue(key) ?: fallback
    }

    /**
     * Both are copied from the builder at construction, so changes made to the builder after
     * build() do not reach this query.
     */
    private val _parameters: Map<String, String>
    private val _removedParameters: Set<String>

    constructor(builder: GetQueryBuilder<*, out GetQuery>) {
        this._parameters = builder.parameters.toMutableMap()
        this._removedParameters = builder.removedParameters.toMutableSet()
    }

    abstract fun newBuilder(): GetQueryBuilder<*, out GetQuery>

}

// Stand-in for the Couchbase Lite library, which is not served here: documents and dictionaries as JSON-like maps.
package com.couchbase.lite

import com.fasterxml.jackson.databind.ObjectMapper

internal val jsonMapper = ObjectMapper()

/** Deep copy of a JSON-like value (maps, lists, scalars). */
internal fun copyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = copyValue(v) } }
    is kotlin.collections.Collection<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    is Array<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    is Dictionary -> value.toMap()
    else -> value
}

internal fun asDictionary(value: Any?): Dictionary? =
    @Suppress("UNCHECKED_CAST")
    (value as? Map<String, Any?>)?.let { Dictionary(it) }

internal fun asInt(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    is Boolean -> if (value) 1 else 0
    else -> 0
}

internal fun asLong(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    is Boolean -> if (value) 1 else 0
    else -> 0
}

internal fun asDouble(value: Any?): Double = when (value) {
    is Number -> value.toDouble()
    is Boolean -> if (value) 1.0 else 0.0
    else -> 0.0
}

open class Dictionary internal constructor(internal val data: Map<String, Any?>) {
    val keys: List<String> get() = data.keys.toList()
    fun contains(key: String): Boolean = data.containsKey(key)
    fun getString(key: String): String? = data[key] as? String
    fun getInt(key: String): Int = asInt(data[key])
    fun getLong(key: String): Long = asLong(data[key])
    fun getDouble(key: String): Double = asDouble(data[key])
    fun getDictionary(key: String): Dictionary? = asDictionary(data[key])
    /**
     * Nested maps and lists come back here as plain copies, for Dictionary and Document alike,
     * where Couchbase Lite returns Dictionary and Array objects.
     */
    fun getValue(key: String): Any? = copyValue(data[key])

    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any?> = copyValue(data) as Map<String, Any?>
    fun toJSON(): String = jsonMapper.writeValueAsString(data)
}

open class Document internal constructor(val id: String, data: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    internal val content: MutableMap<String, Any?> = copyValue(data) as MutableMap<String, Any?>

    val keys: List<String> get() = content.keys.toList()
    fun contains(key: String): Boolean = content.containsKey(key)
    fun getString(key: String): String? = content[key] as? String
    fun getInt(key: String): Int = asInt(content[key])
    fun getLong(key: String): Long = asLong(content[key])
    fun getDouble(key: String): Double = asDouble(content[key])
    fun getDictionary(key: String): Dictionary? = asDictionary(content[key])
    fun getValue(key: String): Any? = copyValue(content[key])

    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any?> = copyValue(content) as Map<String, Any?>
    fun toMutable(): MutableDocument = MutableDocument(id, content)
}

class MutableDocument internal constructor(id: String, data: Map<String, Any?>) : Document(id, data) {
    constructor(id: String) : this(id, emptyMap())

    fun setString(key: String, value: String?): MutableDocument = apply { content[key] = value }
    fun setInt(key: String, value: Int): MutableDocument = apply { content[key] = value }
    fun setLong(key: String, value: Long): MutableDocument = apply { content[key] = value }
    fun setDouble(key: String, value: Double): MutableDocument = apply { content[key] = value }
    fun setBoolean(key: String, value: Boolean): MutableDocument = apply { content[key] = value }
    fun setValue(key: String, value: Any?): MutableDocument = apply { content[key] = copyValue(value) }
    fun remove(key: String): MutableDocument = apply { content.remove(key) }
    fun setData(data: Map<String, Any?>): MutableDocument = apply {
        content.clear()
        data.forEach { (k, v) -> content[k] = copyValue(v) }
    }
}

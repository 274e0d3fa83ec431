/*
 * Persists string values as fields of one JSON object in a file, rereading the whole file on each
 * access through node() and rewriting it whole on each change. Keys come from makeKey(moduleName,
 * key), so clearing a single module works by key prefix. Writes and clear() act only while the
 * file is readable and writable; otherwise they return without effect.
 */
package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.File
import java.io.IOException

/**
 * A [DataStore] implementation which stores the data as json file.
 *
 * This implementation is unsafe to use in a multithreaded environment and
 * does not provide any mechanism to serialize access to the file such as
 * locking, concurrent access or test and set operations.
 */
abstract class FileDataStore(
    private val file: File
) : DataStore {

    /**
     * Any failure to read or cast deletes the file and yields an empty object, so later reads see
     * no values. This covers a missing file and a top-level JSON value that is not an object.
     */
    private fun node(): ObjectNode {
        return try {
            ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (exception: Exception) {
            exception.printStackTrace()
            file.delete()

            ObjectMappers.getSharedMapper().createObjectNode()
        }
    }

    override fun clear() {
        if (file.canRead() && file.canWrite()) {
            file.delete()
        }
    }

    override fun getValue(
        moduleName: String?,
        key: String
    ): String? {
        // A missing field returns null through the safe call. A field holding JSON null also
        // returns null, as the asText default.
        return node().get(makeKey(moduleName, key))?.asText(null)
    }

    override fun setValue(
        moduleName: String?,
        key: String,
        value: String?
    ) {
        // A null value is stored as a JSON null field, unlike setValues, which removes the field.
        if (file.canRead() && file.canWrite()) {
            try {
                ObjectMappers.getSharedMapper().writeValue(
                    file,
                    node().put(makeKey(moduleName, key), value)
                )
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
    }

    override fun setValues(
        moduleName: String?,
        keyValuePairs: Map<String, String?>
    ) {
        if (file.canRead() && file.canWrite()) {
            try {
                ObjectMappers.getSharedMapper().run {
                    // All pairs are applied to a single read of the file and written back in one
                    // write.
                    val node = node()

                    keyValuePairs.forEach { (key, value) ->
                        val actualKey = makeKey(moduleName, key)
                        if (value == null) {
                            node.remove(actualKey)
                        } else {
                            node.put(actualKey, value)
                        }
                    }

                    writeValue(file, node)
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            node().run {
                // Field names are copied with toList first, so the removals do not happen during
                // the iteration over the node's fields.
                fieldNames().asSequence().filter { it.startsWith(makeKey(moduleName, "")) }
                    .toList()
                    .forEach { remove(it) }

                if (file.canRead() && file.canWrite()) {
                    try {
                        ObjectMappers.getSharedMapper().writeValue(file, this)
                    } catch (exception: IOException) {
                        exception.printStackTrace()
                    }
                }
            }
        }
    }

}

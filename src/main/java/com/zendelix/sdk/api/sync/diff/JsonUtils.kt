/*
 * Applies path-addressed edits in place to a Jackson ObjectNode, one helper per kind of change:
 * set a field, add to or remove from an array, delete a key, and replace, delete or reorder
 * objects in an array matched by their "id" field. Each public method walks the path recursively.
 * It treats the first segment as a field name and recurses on the rest until one segment is left,
 * which names the field to edit. An empty path does nothing. addValue and setValue create or
 * overwrite intermediate objects as needed, while the other methods stop silently when an
 * intermediate field is missing or is not an object.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

object JsonUtils {
    @JvmStatic
    fun addValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        // A null value adds nothing, and the path is not created either.
        if (value == null) return

        if (path.size == 1) {
            val lastKey = path.first()
            var lastObject = json.path(lastKey)
            // A missing field or a non-array value is replaced by a new empty array, so a scalar
            // at this key is lost. Example: addValue({}, 5, ["a","b"]) yields {"a":{"b":[5]}}, and
            // calling it again gives [5,5].
            if (!lastObject.isArray) {
                json.remove(lastKey)
                lastObject = json.putArray(lastKey)
            }
            (lastObject as ArrayNode).add(value)
        } else if (path.size > 1) {
            val lastKey = path.first()
            var lastObject = json.path(lastKey)
            // Intermediate fields that are missing or hold a non-object are replaced by an empty
            // object before descending.
            if (!lastObject.isObject) {
                json.remove(lastKey)
                lastObject = json.putObject(lastKey)
            }

            addValue(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    @JvmStatic
    fun deleteValue(json: ObjectNode, path: List<String>) {
        if (path.size == 1) {
            json.remove(path.first())
        } else if (path.size > 1) {
            val lastObject = json.path(path.first())
            // Deletion never creates intermediate objects; a missing or non-object step ends the
            // call with no change.
            if (!lastObject.isObject) return

            deleteValue(lastObject as ObjectNode, path.subList(1, path.size))
        }
    }

    private fun findIndicesOfItems(array: ArrayNode, other: JsonNode?): List<Int> {
        val indices = mutableListOf<Int>()

        for (i in 0 until array.size()) {
            val current = array[i]

            // Matching uses JsonNode equality, which compares structure and values, so every equal
            // element is collected, not only the first.
            if (other != null && other == current || other == null && current == null) {
                // add index to list
                indices.add(i)
            }
        }

        // highest index first, so removing one item keeps the other indices valid
        indices.reverse()

        return indices
    }

    @JvmStatic
    fun removeValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        if (value == null) return

        if (path.size == 1) {
            val lastObject = json.path(path.first())

            if (!lastObject.isArray) return

            val lastArray = lastObject as ArrayNode
            // Every element equal to value is removed. Example: removing 1 from [1,2,1] gives
            // indices [2,0] and leaves [2].
            val indices = findIndicesOfItems(lastArray, value)

            for (index in indices) {
                lastArray.remove(index)
            }
        } else if (path.size > 1) {
            val lastObject = json.path(path.first())

            if (!lastObject.isObject) return

            removeValue(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    @JvmStatic
    fun setValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        if (path.size == 1) {
            // Unlike addValue, a null value is not rejected here; it is passed to set as the new
            // field value.
            json.set<JsonNode>(path.first(), value)
        } else if (path.size > 1) {
            val lastKey = path.first()
            var lastObject = json.path(lastKey)
            if (!lastObject.isObject) {
                json.remove(lastKey)
                lastObject = json.putObject(lastKey)
            }

            setValue(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    fun deleteIdArrayValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        // value must be an object that has an "id" field; anything else is ignored.
        if (path.isEmpty() || value == null || !(value.isObject) || value.path("id").isMissingNode) return

        if (path.size == 1) {
            val ids = value.mapNotNull { item -> item.asText(null) }
            if (ids.isEmpty()) return

            val lastKey = path.first()
            val currentArray = json.path(lastKey)
            if (!currentArray.isArray) return

            val newElements = mutableListOf<JsonNode>()

            // Keeps every element whose "id" text differs from value's, so all elements sharing
            // that id are dropped; the field is then rebuilt as a new array.
            for (item in currentArray) {
                val matchingId = value.path("id").asText()
                if (matchingId != item.path("id").asText()) {
                    newElements.add(item)
                }
            }

            json.remove(lastKey)
            json.putArray(lastKey).addAll(newElements)
        } else if (path.size > 1) {
            val lastObject = json.path(path.first())
            if (!lastObject.isObject) return

            deleteIdArrayValue(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    fun setIdArrayOrder(json: ObjectNode, value: JsonNode?, path: List<String>) {
        // value is an array of ids in the wanted order.
        if (path.isEmpty() || value == null || !(value.isArray)) return

        if (path.size == 1) {
            val ids = value.mapNotNull { item -> item.asText(null) }
            if (ids.isEmpty()) return

            val lastKey = path.first()
            val currentArray = json.path(lastKey)
            if (!currentArray.isArray) return

            // objects whose id is not in the given order are moved to the end
            val newElements = currentArray.sortedWith { a, b ->
                (ids.indexOf(a.path("id").asText()).let { if (it == -1) currentArray.size() else it })
                    .compareTo(
                        ids.indexOf(b.path("id").asText()).let { if (it == -1) currentArray.size() else it }
                    )
            }

            // sortedWith is stable, so elements of equal rank keep their current order. Example:
            // ids ["b","a"] over [{id:a},{id:c},{id:b}] ranks a=1, c=3 (the array size), b=0,
            // giving [{id:b},{id:a},{id:c}].
            json.remove(lastKey)
            json.putArray(lastKey).addAll(newElements)
        } else if (path.size > 1) {
            val lastObject = json.path(path.first())
            if (!lastObject.isObject) return

            setIdArrayOrder(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    fun setIdArrayValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        if (path.isEmpty() || value == null || !(value.isObject) || value.path("id").isMissingNode) return

        if (path.size == 1) {
            val ids = value.mapNotNull { item -> item.asText(null) }
            if (ids.isEmpty()) return

            val lastKey = path.first()
            val currentArray = json.path(lastKey)
            if (!currentArray.isArray) return

            // Every element whose "id" text matches value's id is replaced by value; if none
            // matched, value is appended at the end.
            var replaced = false
            val newElements = currentArray.map { item ->
                val elementId = item.path("id").asText()
                val matchingId = value.path("id").asText()

                if (matchingId == elementId) {
                    replaced = true
                    value
                } else {
                    item
                }
            }.toMutableList()

            if (!replaced) {
                newElements.add(value)
            }

            json.remove(lastKey)
            json.putArray(lastKey).addAll(newElements)
        } else if (path.size > 1) {
            val lastObject = json.path(path.first())
            if (!lastObject.isObject) return

            setIdArrayValue(lastObject as ObjectNode, value, path.subList(1, path.size))
        }
    }
}

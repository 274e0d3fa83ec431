/*
 * Merges one key of two JSON documents, each side tagged with a timestamp string, and returns the
 * winning value plus patches describing the change. merge dispatches on the enum constant to one
 * of three approaches: whole-value replacement, set-style array merging, or merging arrays of
 * objects keyed by their "id" field. Every approach picks the right side when its timestamp is
 * greater than or equal to the left one, so ties favour the right. All patches use path plus key
 * as their path and carry the winner's timestamp.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

enum class MergeStrategy {
    TAKE_NEWEST,
    SET_MERGE,
    ID_OBJECT_ARRAY_MERGE;

    fun merge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        // Returns null only when SET_MERGE or ID_OBJECT_ARRAY_MERGE is given a side that is not an
        // array; TAKE_NEWEST always returns a result.
        return when (this) {
            TAKE_NEWEST -> takeNewest(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
            SET_MERGE -> setMerge(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
            ID_OBJECT_ARRAY_MERGE -> idObjectArrayMerge(path, key, leftValue, leftTimestamp, rightValue, rightTimestamp)
        }
    }

    private fun takeNewest(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode> {
        // Timestamps are compared as strings, so the order is lexicographic: "9" sorts after "10".
        // The winner's value, even null, is sent as a single SET patch.
        return if (rightTimestamp >= leftTimestamp) {
            MergeResult(
                patches = listOf(
                    SyncPatch(
                        op = SyncPatch.PatchOp.SET,
                        path = path + key,
                        item = rightValue,
                        timestamp = rightTimestamp
                    )
                ),
                json = rightValue,
                timestamp = rightTimestamp
            )
        } else {
            MergeResult(
                patches = listOf(
                    SyncPatch(
                        op = SyncPatch.PatchOp.SET,
                        path = path + key,
                        item = leftValue,
                        timestamp = leftTimestamp
                    )
                ),
                json = leftValue,
                timestamp = leftTimestamp
            )
        }
    }

    private fun setMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        // Both sides must be arrays; otherwise a message goes to stderr and the caller gets null
        // instead of a result.
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .setMerge for a key that is not an array")
            return null
        }

        // Elements become sets under JsonNode structural equality, so duplicates and order are
        // ignored in the comparison.
        val leftHashSet = leftValue.toSet()
        val rightHashSet = rightValue.toSet()

        val leftMinusRight = leftHashSet.minus(rightHashSet)
        val rightMinusLeft = rightHashSet.minus(leftHashSet)

        val patches = mutableListOf<SyncPatch>()

        var json: JsonNode
        var timestamp: String

        // The patches turn the older array into the newer one: items only in the newer side become
        // ADD and items only in the older side become REMOVE, all stamped with the newer
        // timestamp. Example: left [1,2], right [2,3] with right newer gives ADD 3 and REMOVE 1.
        if (rightTimestamp >= leftTimestamp) {
            json = rightValue
            timestamp = rightTimestamp

            rightMinusLeft.forEach { item ->
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.ADD,
                        path = path + key,
                        item = item,
                        timestamp = rightTimestamp
                    )
                )
            }

            leftMinusRight.forEach { item ->
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.REMOVE,
                        path = path + key,
                        item = item,
                        timestamp = rightTimestamp
                    )
                )
            }

            // When both sides hold the same items, perhaps in another order or with other
            // duplicates, one SET of the newer array is emitted instead.
            if (leftMinusRight.isEmpty() && rightMinusLeft.isEmpty()) {
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.SET,
                        path = path + key,
                        item = rightValue,
                        timestamp = rightTimestamp
                    )
                )
            }
        } else {
            // Mirrors the branch above with left as the winner.
            json = leftValue
            timestamp = leftTimestamp

            leftMinusRight.forEach { item ->
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.ADD,
                        path = path + key,
                        item = item,
                        timestamp = leftTimestamp
                    )
                )
            }

            rightMinusLeft.forEach { item ->
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.REMOVE,
                        path = path + key,
                        item = item,
                        timestamp = leftTimestamp
                    )
                )
            }

            if (leftMinusRight.isEmpty() && rightMinusLeft.isEmpty()) {
                patches.add(
                    SyncPatch(
                        op = SyncPatch.PatchOp.SET,
                        path = path + key,
                        item = leftValue,
                        timestamp = leftTimestamp
                    )
                )
            }
        }

        return MergeResult(
            patches = patches,
            json = json,
            timestamp = timestamp
        )
    }

    private fun idObjectArrayMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // An element with no "id" field gives null from asText(null) on the missing node, so it is
        // left out of the ordered id lists.
        val leftOrderedIds = leftValue.mapNotNull { item -> item.path("id").asText(null) }
        val rightOrderedIds = rightValue.mapNotNull { item -> item.path("id").asText(null) }

        val result = changeArrayObjectsPatches(
            path, key,
            leftValue, leftTimestamp,
            rightValue, rightTimestamp
        )
        // Element-level patches (add, replace or delete by id) come first, and an order patch, if
        // one is needed, is appended after them.
        val patches = (result?.patches ?: listOf()).toMutableList()

        val json: JsonNode
        val timestamp: String

        if (rightTimestamp >= leftTimestamp) {
            json = rightValue
            timestamp = rightTimestamp

            // Identical id sequences need no order patch.
            if (leftOrderedIds == rightOrderedIds) {
                return MergeResult(
                    patches = patches,
                    json = json,
                    timestamp = timestamp
                )
            } else {
                // An order patch is added only when the ids both sides share appear in a different
                // relative order; ids present on just one side do not trigger it. Its item is the
                // winner's full id list converted to a JSON array.
                if (!isInSameOrderAs(rightOrderedIds, leftOrderedIds)) {
                    patches.addAll(
                        listOf(
                            SyncPatch(
                                op = SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                                path = path + key,
                                item = ObjectMapper().valueToTree(rightOrderedIds),
                                timestamp = rightTimestamp
                            )
                        )
                    )
                }

                return MergeResult(
                    patches = patches,
                    json = rightValue,
                    timestamp = rightTimestamp
                )
            }
        } else {
            json = leftValue
            timestamp = leftTimestamp

            if (leftOrderedIds == rightOrderedIds) {
                return MergeResult(
                    patches = patches,
                    json = json,
                    timestamp = timestamp
                )
            } else {
                // Same check, with left as the winner.
                if (!isInSameOrderAs(leftOrderedIds, rightOrderedIds)) {
                    patches.addAll(
                        listOf(
                            SyncPatch(
                                op = SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                                path = path + key,
                                item = ObjectMapper().valueToTree(leftOrderedIds),
                                timestamp = leftTimestamp
                            )
                        )
                    )
                }

                return MergeResult(
                    patches = patches,
                    json = leftValue,
                    timestamp = leftTimestamp
                )
            }
        }
    }

    private fun changeArrayObjectsPatches(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        if (leftValue == null || !leftValue.isArray || rightValue == null || !rightValue.isArray) {
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // Maps each id text to its element, and for a duplicate id the later element wins.
        // Elements without an id fall under the default key, which is removed next, so they take
        // part in no patch.
        val leftIdMap = leftValue
            .associate { item -> item.path("id").asText("") to item }
            .toMutableMap()
        leftIdMap.remove("")

        val rightIdMap = rightValue
            .associate { item -> item.path("id").asText("") to item }
            .toMutableMap()
        rightIdMap.remove("")

        val json: JsonNode
        val timestamp: String

        val leftIds: Set<String?>
        val rightIds: Set<String?>

        // After this branch, leftIds holds the ids found only in the newer array and rightIds the
        // ids found only in the older one, whichever side that is.
        if (rightTimestamp >= leftTimestamp) {
            json = rightValue
            timestamp = rightTimestamp

            leftIds = rightIdMap.keys.minus(leftIdMap.keys)
            rightIds = leftIdMap.keys.minus(rightIdMap.keys)
        } else {
            json = leftValue
            timestamp = leftTimestamp

            leftIds = leftIdMap.keys.minus(rightIdMap.keys)
            rightIds = rightIdMap.keys.minus(leftIdMap.keys)
        }

        // Ids found only in the newer array yield SET_ID_ARRAY_VALUE with the newer element.
        val patchesToAdd = leftIds
            .mapNotNull { id ->
                val value = if (rightTimestamp >= leftTimestamp) {
                    rightIdMap[id]
                } else {
                    leftIdMap[id]
                }

                if (value != null) {
                    SyncPatch(
                        op = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                        path = path + key,
                        item = value,
                        timestamp = timestamp
                    )
                } else {
                    null
                }
            }

        // Ids found only in the older array yield DELETE_ID_ARRAY_VALUE carrying the older
        // element, whose id selects what to delete.
        val patchesToRemove = rightIds
            .mapNotNull { id ->
                val value = if (rightTimestamp >= leftTimestamp) {
                    leftIdMap[id]
                } else {
                    rightIdMap[id]
                }

                if (value != null) {
                    SyncPatch(
                        op = SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE,
                        path = path + key,
                        item = value,
                        timestamp = timestamp
                    )
                } else {
                    null
                }
            }

        val bothArrayIds = rightIdMap.keys.intersect(leftIdMap.keys)
        val patchesToMerge = bothArrayIds
            .mapNotNull { id ->
                val left = leftIdMap[id]
                val right = rightIdMap[id]

                // An id present on both sides gets a SET_ID_ARRAY_VALUE with the newer element
                // only when the two elements differ structurally.
                if (left != null && right != null && left != right) {
                    if (rightTimestamp >= leftTimestamp) {
                        SyncPatch(
                            op = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                            path = path + key,
                            item = right,
                            timestamp = timestamp
                        )
                    } else {
                        SyncPatch(
                            op = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                            path = path + key,
                            item = left,
                            timestamp = timestamp
                        )
                    }
                } else {
                    null
                }
            }

        // Example: left [{id:1},{id:2,v:a}] and right [{id:2,v:b},{id:3}] with right newer give
        // SET {id:3}, then SET {id:2,v:b}, then DELETE {id:1}.
        return MergeResult(
            patches = patchesToAdd + patchesToMerge + patchesToRemove,
            json = json,
            timestamp = timestamp
        )
    }

    // true if the ids shared by both lists appear in the same relative order
    private fun isInSameOrderAs(left: List<String>, right: List<String>): Boolean {
        // Each item of right is looked up in turn in a copy of left. Once it is found, that
        // position and every earlier one are blanked, so a later item of right that sits before it
        // in left can no longer be found.
        val remaining = left.toMutableList<String?>()

        val indices = right
            .map { rItem ->
                if (remaining.contains(rItem)) {
                    val index = remaining.indexOf(rItem)

                    if (index >= 0) {
                        for (i in 0..index) {
                            remaining[i] = null
                        }
                    }

                    index
                } else {
                    // An item absent from remaining but present in left was blanked by an earlier
                    // match, meaning it comes earlier in left than in right, so the order differs.
                    // Items absent from left are skipped. Example: left [a,b,c] with right [b,a]
                    // returns false, and with right [a,x,c] returns true.
                    if (left.contains(rItem)) {
                        return false
                    }
                    null
                }
            }
            .mapNotNull { x -> x }

        return indices == indices.sorted()
    }
}

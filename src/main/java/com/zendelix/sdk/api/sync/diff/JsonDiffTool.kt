/*
 * Merges timestamped JSON objects. diff compares two ObjectNodes key by key, recursing into nested
 * objects, and returns the SyncPatch list that turns the left side into the right together with a
 * merged node. threeWayMerge diffs a common base against both the local and the server version,
 * then gives both patch lists to resolveConflicts. resolveConflicts sorts all patches by
 * timestamp, drops duplicates, lets later plain patches replace earlier ones on the same path, and
 * applies the survivors to a copy of the base. Merge strategies are looked up by field name alone,
 * so one entry applies to that key at every nesting depth.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.utils.TimestampUtils

object JsonDiffTool {

    fun diff(
        left: JsonWithTimestamp,
        right: JsonWithTimestamp,
        mergeStrategies: Map<String, MergeStrategy>
    ): MergeResult<ObjectNode> {
        // Starts with an empty path, so every patch path begins at a top-level key.
        return diff(left, right, mutableListOf(), mergeStrategies)
    }

    private fun diff(
        left: JsonWithTimestamp,
        right: JsonWithTimestamp,
        baseJsonPath: List<String>,
        mergeStrategies: Map<String, MergeStrategy>
    ): MergeResult<ObjectNode> {
        val objectMapper = ObjectMapper()

        val leftJson = left.json
        val leftTimestamp = left.timestamp

        val rightJson = right.json
        val rightTimestamp = right.timestamp

        val leftKeys = leftJson.fieldNames().asSequence().toMutableSet()
        val rightKeys = rightJson.fieldNames().asSequence().toMutableSet()
        val patches = mutableListOf<SyncPatch>()
        val resultJson = objectMapper.createObjectNode()
        // On equal timestamps the left one is kept.
        val newestTimestamp = if (leftTimestamp.compareTo(rightTimestamp) < 0) {
            rightTimestamp
        } else {
            leftTimestamp
        }

        for (key in leftKeys) {
            // Removing each left key here leaves only the keys that are new on the right for the
            // second loop.
            rightKeys.remove(key)
            val leftNode = leftJson.path(key)
            val rightNode = rightJson.path(key)

            // A key missing on the right yields a DELETE patch stamped with the right timestamp
            // and is left out of the merged node.
            if (rightNode.isMissingNode) {
                patches.add(
                    SyncPatch(
                        SyncPatch.PatchOp.DELETE,
                        baseJsonPath + key,
                        null,
                        rightTimestamp
                    )
                )
                continue
            }

            // Jackson node equality compares whole subtrees, so identical values are copied
            // without producing a patch.
            if (leftNode == rightNode) {
                resultJson.set<JsonNode>(key, leftNode)
                continue
            }

            var mergeStrategy = mergeStrategies[key]
            if (mergeStrategy == null) {
                if (leftNode.isObject && rightNode.isObject) {
                    val mergeResult = diff(
                        JsonWithTimestamp(leftNode as ObjectNode, leftTimestamp),
                        JsonWithTimestamp(rightNode as ObjectNode, rightTimestamp),
                        baseJsonPath + key,
                        mergeStrategies
                    )
                    patches.addAll(mergeResult.patches)
                    resultJson.set<JsonNode>(key, mergeResult.json)
                    continue
                } else {
                    // Differing values without a strategy that are not both objects, such as two
                    // strings or an object against an array, fall back to TAKE_NEWEST.
                    mergeStrategy = MergeStrategy.TAKE_NEWEST
                }
            }
            val mergeResult = mergeStrategy.merge(
                baseJsonPath, key, leftNode, leftTimestamp, rightNode, rightTimestamp
            )
            // A null result from the strategy leaves the key out of the merged node and adds no
            // patch.
            if (mergeResult != null) {
                patches.addAll(mergeResult.patches)
                resultJson.set<JsonNode>(key, mergeResult.json)
            }
        }

        // Keys present only on the right become SET patches with the right timestamp and are
        // copied into the result.
        for (key in rightKeys) {
            val rightNode = rightJson.path(key)
            patches.add(
                SyncPatch(
                    SyncPatch.PatchOp.SET,
                    baseJsonPath + key,
                    rightNode,
                    rightTimestamp
                )
            )
            resultJson.set<JsonNode>(key, rightNode)
        }

        return MergeResult(patches, resultJson, newestTimestamp)
    }

    @JvmStatic
    fun threeWayMerge(
        localJson: JsonWithTimestamp?,
        baseJson: JsonWithTimestamp?,
        serverJson: JsonWithTimestamp?,
        mergeStrategies: Map<String, MergeStrategy> = emptyMap()
    ): MergeResult<ObjectNode> {
        return when {
            serverJson == null && baseJson == null && localJson == null ->
                MergeResult(
                    emptyList(),
                    ObjectMapper().createObjectNode(),
                    TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
                )
            localJson != null && baseJson == null && serverJson == null ->
                MergeResult(emptyList(), localJson.json, localJson.timestamp)
            localJson == null && baseJson == null && serverJson != null ->
                MergeResult(emptyList(), serverJson.json, serverJson.timestamp)
            // With no base, the whole newer document wins; equal timestamps keep the local one.
            localJson != null && baseJson == null && serverJson != null ->
                if (localJson.timestamp < serverJson.timestamp) {
                    MergeResult(emptyList(), serverJson.json, serverJson.timestamp)
                } else {
                    MergeResult(emptyList(), localJson.json, localJson.timestamp)
                }
            localJson != null && baseJson != null && serverJson != null -> {

                // Base is the left side of both diffs, so the SET and DELETE patches diff builds
                // itself describe each side's changes and carry that side's timestamp.
                val mergeResultLocal = diff(baseJson, localJson, mergeStrategies)
                val mergeResultServer = diff(baseJson, serverJson, mergeStrategies)

                // When neither side changed anything, the base is returned as it is.
                if (mergeResultLocal.patches.isEmpty() && mergeResultServer.patches.isEmpty()) {
                    return MergeResult(emptyList(), baseJson.json, baseJson.timestamp)
                }

                // Each diff timestamp is already the newer of base and its side, so this picks the
                // newest of all three, with ties going to local.
                val timestamp =
                    if (mergeResultLocal.timestamp < mergeResultServer.timestamp) {
                        mergeResultServer.timestamp
                    } else {
                        mergeResultLocal.timestamp
                    }

                resolveConflicts(
                    JsonWithTimestamp(baseJson.json, timestamp),
                    mergeResultLocal.patches,
                    mergeResultServer.patches
                )
            }
            // Reached when a base exists but local or server is missing: a local document is
            // returned unchanged, otherwise the else branch gives an empty object stamped with the
            // current time.
            localJson != null ->
                MergeResult(emptyList(), localJson.json, localJson.timestamp)
            else ->
                MergeResult(
                    emptyList(),
                    ObjectMapper().createObjectNode(),
                    TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
                )
        }
    }

    @JvmStatic
    fun resolveConflicts(
        base: JsonWithTimestamp,
        patchesLocal: List<SyncPatch>,
        patchesServer: List<SyncPatch>
    ): MergeResult<ObjectNode> {
        // Patches are applied to a deep copy, so the caller's base node is not modified.
        val resultJson = base.json.deepCopy()
        val resultTimestamp = base.timestamp

        val patchesTotal = mutableListOf<SyncPatch>()
        patchesTotal.addAll(patchesLocal)
        patchesTotal.addAll(patchesServer)

        val optimizedPatches = mutableListOf<SyncPatch>()

        // The sort is stable, so patches with equal timestamps keep the local-before-server order.
        patchesTotal.sortWith { patch1, patch2 -> patch1.timestamp.compareTo(patch2.timestamp) }

        while (patchesTotal.isNotEmpty()) {
            var activePatch = patchesTotal.removeAt(0)

            // Duplicates are dropped; on a plain conflict for the same path the newer patch replaces the active one
            while (true) {
                // Only patches sorted after the active one remain in the list, and paths are
                // compared as whole lists.
                val conflictingPatch = patchesTotal.firstOrNull { it.path == activePatch.path } ?: break
                // Same operation and same value, or both values null, is a duplicate.
                if (conflictingPatch.patchOp == activePatch.patchOp &&
                    ((conflictingPatch.value == null && activePatch.value == null) ||
                        (conflictingPatch.value != null && conflictingPatch.value == activePatch.value))
                ) {
                    patchesTotal.remove(conflictingPatch)
                } else if (activePatch.patchOp == SyncPatch.PatchOp.ADD ||
                    conflictingPatch.patchOp == SyncPatch.PatchOp.ADD ||
                    activePatch.patchOp == SyncPatch.PatchOp.REMOVE ||
                    conflictingPatch.patchOp == SyncPatch.PatchOp.REMOVE ||
                    activePatch.patchOp == SyncPatch.PatchOp.SET_ID_ARRAY_VALUE ||
                    conflictingPatch.patchOp == SyncPatch.PatchOp.SET_ID_ARRAY_VALUE ||
                    activePatch.patchOp == SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE ||
                    conflictingPatch.patchOp == SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE
                ) {
                    // Collection-style operations on one path are all kept. The conflicting patch
                    // stays in the list, is handled later as its own active patch, and is applied
                    // after this one.
                    break
                } else {
                    // For plain conflicts the later patch wins. Example: local SET title "A" at t1
                    // and server SET title "B" at a later t2 leave only the server patch; a SET
                    // followed by a DELETE on the same path keeps the DELETE.
                    patchesTotal.remove(conflictingPatch)
                    activePatch = conflictingPatch
                }
            }

            optimizedPatches.add(activePatch)
        }

        // Patches are applied in timestamp order, so on shared paths later operations act on the
        // result of earlier ones.
        for (patch in optimizedPatches) {
            when (patch.patchOp) {
                SyncPatch.PatchOp.SET ->
                    JsonUtils.setValue(resultJson, patch.value, patch.path)
                SyncPatch.PatchOp.DELETE ->
                    JsonUtils.deleteValue(resultJson, patch.path)
                SyncPatch.PatchOp.ADD ->
                    JsonUtils.addValue(resultJson, patch.value, patch.path)
                SyncPatch.PatchOp.REMOVE ->
                    JsonUtils.removeValue(resultJson, patch.value, patch.path)
                SyncPatch.PatchOp.SET_ID_ARRAY_ORDER ->
                    JsonUtils.setIdArrayOrder(resultJson, patch.value, patch.path)
                SyncPatch.PatchOp.SET_ID_ARRAY_VALUE ->
                    JsonUtils.setIdArrayValue(resultJson, patch.value, patch.path)
                SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE ->
                    JsonUtils.deleteIdArrayValue(resultJson, patch.value, patch.path)
                else -> {
                }
            }
        }

        // The timestamp is the base's, which threeWayMerge has already set to the newest of the
        // merged versions.
        return MergeResult(optimizedPatches, resultJson, resultTimestamp)
    }
}

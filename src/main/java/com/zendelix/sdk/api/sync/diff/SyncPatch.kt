package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode

/**
 * A patch object contains all the information to transform one state into another.
 */
public class SyncPatch(op: PatchOp, public val path: List<String>, item: JsonNode?, public val timestamp: String) {
    public val patchOp: PatchOp = op
    public val value: JsonNode? = item

    /**
     * The kind of change applied at path; value is nullable, so not every patch carries one.
     */
    public enum class PatchOp {
        SET,
        DELETE,
        ADD,
        REMOVE,
        SET_ID_ARRAY_ORDER,
        SET_ID_ARRAY_VALUE,
        DELETE_ID_ARRAY_VALUE,
    }
}

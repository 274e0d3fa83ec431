package com.zendelix.sdk.api.sync.store.objects

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * A stored object with its local version and the last version received from the server.
 */
class SyncObject(
    val backendId: String,
    val localId: String,
    val parentId: String?,
    val localJson: ObjectNode,
    val localTimestamp: String,
    val serverJson: ObjectNode?,
    val serverTimestamp: String?,
    val state: State,
) {
    enum class State(@JvmField val rawValue: String) {
        NEW("new"),
        UPDATED("updated"),
        SYNCED("synced"),
        DELETED("deleted");

        companion object {
            /** A null or unknown value is read as NEW, so the object is still uploaded. */
            @JvmStatic
            fun fromValue(rawValue: String?): State = values().find { it.rawValue == rawValue } ?: NEW
        }
    }
}

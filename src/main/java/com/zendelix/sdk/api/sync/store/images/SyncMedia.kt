/*
 * Models one media row, either an image or a document, with backend and local ids, an optional
 * parent, JSON, a data URI, a timestamp and a sync state. The nested enums convert to and from raw
 * strings.
 */
package com.zendelix.sdk.api.sync.store.images

import androidx.annotation.Keep

import com.fasterxml.jackson.databind.node.ObjectNode

import kotlin.jvm.JvmStatic

/**
 * Representation for the images table.
 */
public class SyncMedia(
    public val type: Type,
    public val backendId: String,
    public val localId: String,
    public val parentId: String?,
    public val json: ObjectNode,
    public val dataUri: String,
    public val timestamp: String,
    public val state: State,
) {
    public enum class State(public val rawValue: String) {
        NEW("new"),
        SYNCED("synced");

        public companion object {
            @Keep
            @JvmStatic
            public fun from(rawValue: String?): State {
                // Null or unrecognized strings default to NEW instead of failing.
                return values().find { it.rawValue == rawValue } ?: NEW
            }
        }
    }

    public enum class Type(public val rawValue: String) {
        IMAGE("sync_data_image"),
        DOCUMENT("sync_data_document");

        public companion object {
            @Keep
            @JvmStatic
            public fun from(rawValue: String?): Type? {
                // Unlike State, an unrecognized type returns null.
                return values().find { it.rawValue == rawValue }
            }

            @Keep
            @JvmStatic
            public fun allRawValues(): Set<String> {
                // Yields both raw type strings, sync_data_image and sync_data_document.
                return values().map { it.rawValue }.toSet()
            }
        }
    }
}

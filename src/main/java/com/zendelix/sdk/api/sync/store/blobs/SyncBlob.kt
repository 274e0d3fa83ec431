package com.zendelix.sdk.api.sync.store.blobs

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Representation for the data blobs table.
 */
public class SyncBlob(
    public val parentId: String,
    public val key: String,
    public val metadata: ObjectNode?,
    public val dataUri: String,
    public val timestamp: String,
)

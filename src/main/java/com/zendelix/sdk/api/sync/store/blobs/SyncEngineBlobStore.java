/*
 * Declares storage for binary data addressed by owner id plus key. getBlobIdsForKey lists the
 * owner ids holding a key, and writes return booleans.
 */
package com.zendelix.sdk.api.sync.store.blobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.List;

/**
 * Binary data stored per owner id and key.
 */
public interface SyncEngineBlobStore {
    SyncBlob getBlob(String id, String key);

    boolean addBlob(String id, String key, String parentId, ObjectNode metadata, InputStream data, String timestamp);

    boolean deleteBlob(String id, String key);

    List<String> getBlobIdsForKey(String key);
}

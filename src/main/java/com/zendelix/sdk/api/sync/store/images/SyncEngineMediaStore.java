/*
 * Declares the store for media records of a SyncMedia.Type, each with a local id, a backend id, a
 * parent id, JSON and binary data. Lookups go by parent and type, by backend id or by local id.
 * updateMedia sets a new backend id, JSON and state in one call. Deletion works per item or for a
 * whole parent.
 */
package com.zendelix.sdk.api.sync.store.images;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.List;

/**
 * Images and documents with their file data, linked to a parent object.
 */
public interface SyncEngineMediaStore {
    List<String> getMediaBackendIds(SyncMedia.Type type, String parentId);

    List<String> getMediaLocalIds(SyncMedia.Type type, String parentId);

    List<SyncMedia> getMediaByBackendId(String backendId);

    List<String> getUnsyncedMediaIds(SyncMedia.Type type);

    List<String> getParentIdsOfUnsyncedMedia();

    boolean addMedia(SyncMedia.Type type, String backendId, String localId, String parentId, ObjectNode json, InputStream data, String timestamp);

    SyncMedia getMedia(String localId);

    boolean updateMedia(String localId, String newBackendId, ObjectNode json, SyncMedia.State state, String timestamp);

    boolean deleteMedia(String localId, String parentId);

    boolean deleteMediaByParentId(String parentId, boolean onlySyncedState);
}

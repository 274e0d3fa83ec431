package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository for content stored offline. Images, audio files and documents are kept as blobs in the sync engine.
 */
public class OfflineRepository
        extends Repository<OoiDetailed>
{
    /**
     * Metadata keys for navigation blobs, which are stored under BLOB_KEY_NAVIGATION.
     */
    public static final String METADATA_KEY_BLOB_NAVIGATION_SOURCES = "sources";
    public static final String METADATA_KEY_BLOB_NAVIGATION_SPEED = "speed";
    public static final String METADATA_KEY_BLOB_NAVIGATION_PROFILE = "profile";

    /**
     * Blob keys group stored blobs by kind. Each of the image, audio and document keys has its own
     * id cache below.
     */
    public static final String BLOB_KEY_IMAGE_DATA = "image_data";
    public static final String BLOB_KEY_AUDIO_DATA = "audio_data";
    public static final String BLOB_KEY_DOCUMENT_DATA = "document_data";
    public static final String BLOB_KEY_NAVIGATION = "navigation";

    // In-memory caches
    private Set<String> mOfflineImageIds;
    /**
     * Each cache is null until its first lookup, and again after reset() or safeReset(). A null
     * cache makes the next hasOffline*Id call reload it.
     */
    private Set<String> mOfflineAudioIds;
    private Set<String> mOfflineDocumentIds;

    public OfflineRepository(OAX oa, Logger syncLogger)
    {
        super(oa, Type.OFFLINE, syncLogger);
    }

    @Override
    public boolean supportsImages()
    {
        return false;
    }

    @Override
    public Class<OoiDetailed> getObjectClass()
    {
        return OoiDetailed.class;
    }

    /**
     * Rebuilds all three caches at once. Each gets a new set instead of mutating the old one, so a
     * set already handed out is never changed under its reader.
     */
    @Override
    public synchronized void refreshCachedIds()
    {
        super.refreshCachedIds();

        mOfflineImageIds = new HashSet<>(getSyncEngine().getBlobIdsForKey(BLOB_KEY_IMAGE_DATA));
        mOfflineAudioIds = new HashSet<>(getSyncEngine().getBlobIdsForKey(BLOB_KEY_AUDIO_DATA));
        mOfflineDocumentIds = new HashSet<>(getSyncEngine().getBlobIdsForKey(BLOB_KEY_DOCUMENT_DATA));
    }

    @Override
    public void safeReset()
    {
        super.safeReset();

        mOfflineImageIds = null;
        mOfflineAudioIds = null;
        mOfflineDocumentIds = null;
    }

    @Override
    public void reset()
    {
        super.reset();

        mOfflineImageIds = null;
        mOfflineAudioIds = null;
        mOfflineDocumentIds = null;
    }

    public boolean hasOfflineImageId(@NonNull String imageId)
    {
        // Lazy load. One refresh fills the image, audio and document caches together.
        if (mOfflineImageIds == null) refreshCachedIds();

        return mOfflineImageIds.contains(imageId);
    }

    public boolean hasOfflineAudioId(@NonNull String audioId)
    {
        if (mOfflineAudioIds == null) refreshCachedIds();

        return mOfflineAudioIds.contains(audioId);
    }

    public boolean hasOfflineDocumentId(@NonNull String documentId)
    {
        if (mOfflineDocumentIds == null) refreshCachedIds();

        return mOfflineDocumentIds.contains(documentId);
    }

    @Override
    @NonNull
    public Set<String> loadCachedIds()
    {
        // Add the backend ids mapped from the cached ids and the local ids mapped from those

        Set<String> cachedIds = super.loadCachedIds();

        // Widens the cached ids in both directions. Example: cached {L1}, L1 maps to B1, so B1 is
        // added. B1 maps to {L1, L2}, so L2 is added. The result is {L1, B1, L2}.
        Map<String, String> localIdMap = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIds(cachedIds);
        // Drops entries that have no mapped id, so null is never added to the set.
        localIdMap.values().removeAll(Collections.singleton(null));
        if (!localIdMap.isEmpty()) {
            cachedIds.addAll(localIdMap.values());
        }

        // Runs on the set already widened by the first mapping, so backend ids found there are
        // mapped back to their local ids as well.
        Map<String, Set<String>> backendIdMap = RepositoryManager.instance(getOA().getContext()).mapBackendIdsToLocalIds(cachedIds);
        backendIdMap.values().removeAll(Collections.singleton(null));
        for (Set<String> localIds : backendIdMap.values()) {
            cachedIds.addAll(localIds);
        }

        return cachedIds;
    }

    /**
     * This repository has no server side. Fetching yields an empty list with no error, so a sync
     * finds nothing remote.
     */
    @Override
    @NonNull
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@Nullable List<String> ids)
    {
        return new SyncData<>(Collections.emptyList(), null);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds()
    {
        return new SyncData<>(Collections.emptyList(), null);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String recordId,
                                                       ObjectNode recordData,
                                                       List<SyncPatch> patchData,
                                                       @NonNull String timestampIso8601)
    {
        // Server writes never send anything. They always report CONTINUE_WITH_OBJECT_ERROR with no
        // result object.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode createData, String timestampIso8601)
    {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String recordId, @NonNull ObjectNode recordData)
    {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Returning null reports no error for the queue entry.
     */
    @Nullable
    @WorkerThread
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String command, @Nullable List<ObjectNode> data)
    {
        // Nothing to do here

        return null;
    }

    @Override
    public boolean syncShouldStart(@NonNull SyncTrigger trigger)
    {
        return true;
    }

    @Override
    public void syncDidFinish(int resultCode, SyncTrigger trigger, @Nullable SyncError previousError)
    {
        super.syncDidFinish(resultCode, trigger, previousError);

        // Runs after the superclass hook, so blobs and objects stored during the sync show up in
        // the id caches.
        refreshCachedIds();
    }

    /**
     * Checks only validity, not the per-type rules of OoiDetailedIsSyncableAction.
     */
    @Override
    public boolean isSyncable(OoiDetailed ooi)
    {
        // Just check for validity
        return ooi.isValid();
    }

    /**
     * Does not work for this type of repository.
     *
     * @throws UnsupportedOperationException if this is called.
     */
    @Override
    public OoiDetailed newItem(@Nullable Bundle itemPlaceholder)
    {
        // Logs before throwing. updateBlocking() throws without logging.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * Does not work for this type of repository.
     *
     * @throws UnsupportedOperationException if this is called.
     */
    @Override
    public BaseRequest<OoiDetailed> update(OoiDetailed ooi)
    {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not supported for this repository");
        throw new UnsupportedOperationException("update() is not supported for this repository");
    }

    /**
     * Does not work for this type of repository.
     *
     * @throws UnsupportedOperationException if this is called.
     */
    @Override
    public OoiDetailed updateBlocking(OoiDetailed ooi)
    {
        throw new UnsupportedOperationException("update() is not supported for this repository");
    }

    /**
     * Create a new empty {@link Document} object for holding offline documents.
     *
     * @param attachmentId The local uri string of the document.
     * @param parentId     The id of the parent the document is to be saved to.
     * @return An instance of {@link Document} to be passed to {@link #createDocument(Document)}.
     */
    @NonNull
    public Document newDocument(@NonNull String attachmentId, @NonNull String parentId)
    {
        // The new id is stored as both id and localId. createDocument() stores the blob under the
        // backend id, so that id must be set on the returned document first.
        String newLocalId = SyncEngine.generateId(getType());
        Document.Builder builder = Document.builder().id(newLocalId).set("localId", newLocalId);
        SyncUtils.setParentId(builder, parentId);
        return SyncUtils.setLocalUri(builder, attachmentId)
                .build();
    }

    /**
     * Create offline content for a document. The passed in document needs a local uri, a parent id and a backend id.
     *
     * @param document An instance of {@link Document} generated via {@link #newDocument(String, String)}.
     * @return A BaseRequest which returns the document with its local uri reset and fresh timestamps on success,
     * or null if the document is not syncable or has no local uri.
     */
    @Nullable
    public BaseRequest<Document> createDocument(@NonNull Document document)
    {
        if (SyncUtils.isSyncable(document) && SyncUtils.getLocalUri(document) != null) {
            // The stream is opened and the blob written only when the request runs, not when it is
            // built.
            return getOA().util().block(() -> {
                String id = SyncUtils.getBackendId(document);
                String remoteParentId = SyncUtils.getParentId(document); // can be null
                Uri documentUri = SyncUtils.getLocalUri(document);
                InputStream documentStream = null;

                try {
                    // Keeps any existing meta but replaces its timestamp. createdAt and
                    // lastModifiedAt both become the current time, from two separate calls.
                    Meta.Builder metaBuilder = (document.getMeta() != null) ? document.getMeta().newBuilder() : Meta.builder();

                    // A null result from the content resolver is caught by the success check
                    // below.
                    documentStream = getOA().getContext().getContentResolver().openInputStream(documentUri);
                    // Document blobs are stored with empty metadata.
                    ObjectNode metadata = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                    Document resultDocument = SyncUtils.resetLocalUri(document.newBuilder()
                            .meta(metaBuilder
                                    .timestamp(Timestamp.builder()
                                            .createdAt(TimestampUtils.iso8601Timestamp())
                                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                            .build())
                                    .build()))
                            .build();

                    // Short-circuits, so createBlob is called only with a stream, a parent id and
                    // a backend id. If any is missing, or the engine rejects the blob, the request
                    // yields null.
                    boolean success = documentStream != null
                            && remoteParentId != null
                            && id != null
                            && getSyncEngine().createBlob(id, BLOB_KEY_DOCUMENT_DATA, remoteParentId, metadata, documentStream);

                    return success ? resultDocument : null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (documentStream != null) {
                        try {
                            documentStream.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }

                return null;
            });
        }

        return null;
    }

    // ===============
    // IMAGE UPLOAD
    // ===============

    /**
     * Create a new empty {@link Image} object for holding offline images.
     *
     * @param attachmentId The local uri string of the image.
     * @param parentId     The id of the parent the image is to be saved to.
     * @return An instance of {@link Image} to be passed to {@link #createImage(Image)}.
     */
    @NonNull
    public Image newImage(@NonNull String attachmentId, @NonNull String parentId)
    {
        String newLocalId = SyncEngine.generateId(getType());
        Image.Builder builder = Image.builder().id(newLocalId).set("localId", newLocalId);
        SyncUtils.setParentId(builder, parentId);
        return SyncUtils.setLocalUri(builder, attachmentId)
                .build();
    }

    /**
     * Create offline content for an image. The passed in image needs a local uri, a parent id and a backend id.
     * Images with an audio file are stored as audio data.
     *
     * @param image An instance of {@link Image} generated via {@link #newImage}.
     * @return A BaseRequest which returns the image with its local uri reset and fresh timestamps on success,
     * or null if the image is not syncable or has no local uri.
     */
    @Nullable
    public BaseRequest<Image> createImage(@NonNull Image image)
    {
        if (SyncUtils.isSyncable(image) && SyncUtils.getLocalUri(image) != null) {
            return getOA().util().block(() -> {
                String id = SyncUtils.getBackendId(image);
                String remoteParentId = SyncUtils.getParentId(image); // can be null
                Uri imageUri = SyncUtils.getLocalUri(image);
                InputStream imageStream = null;

                try {
                    Meta.Builder metaBuilder = (image.getMeta() != null) ? image.getMeta().newBuilder() : Meta.builder();

                    imageStream = getOA().getContext().getContentResolver().openInputStream(imageUri);
                    ObjectNode metadata = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                    Image resultImage = SyncUtils.resetLocalUri(image.newBuilder()
                            .meta(metaBuilder
                                    .timestamp(Timestamp.builder()
                                            .createdAt(TimestampUtils.iso8601Timestamp())
                                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                            .build())
                                    .build()))
                            .build();

                    // An image that carries an audio file is stored under the audio key. It is
                    // then found by hasOfflineAudioId, not by hasOfflineImageId.
                    String blobType = image.getAudioInfo() != null && image.getAudioInfo().getAudioFile() != null
                            ? BLOB_KEY_AUDIO_DATA : BLOB_KEY_IMAGE_DATA;

                    boolean success = imageStream != null
                            && remoteParentId != null
                            && id != null
                            && getSyncEngine().createBlob(id, blobType, remoteParentId, metadata, imageStream);

                    return success ? resultImage : null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        }
                        catch (IOException ignored) {
                        }
                    }
                }

                return null;
            });
        }

        return null;
    }

    // ===================
    // CREATE AND UPDATE
    // ===================

    /**
     * Only creates valid items that are not yet in this repository and are not unsynced content.
     * <br>Use {@link #createImage(Image)} to create an image in the sync db.
     *
     * @return null if the item can not be created here.
     */
    @Override
    public BaseRequest<OoiDetailed> create(OoiDetailed ooi)
    {
        // Refuses an item whose local id or backend id is already in this repository, so the same
        // content is not stored twice.
        if (!ooi.isValid()
                || hasId(SyncUtils.getLocalId(ooi))
                || hasId(SyncUtils.getBackendId(ooi))
                || RepositoryManager.instance(getOA().getContext()).utils().isUnsyncedContent(ooi)) {
            // Invalid, already present or unsynced items are not created here
            return null;
        }

        return super.create(ooi);
    }

    /**
     * Saves an object whose local id belongs to this repository and which has a backend id directly in the sync engine.<br><br>
     * Use this method on a background thread.
     *
     * @return On success, returns the created object, otherwise null.
     */
    @WorkerThread
    @Override
    public OoiDetailed createBlocking(OoiDetailed ooi)
    {
        // Taken before the checks, so the created object carries this time even if the engine
        // write takes a while.
        final String updatedCreatedAt = TimestampUtils.iso8601Timestamp();
        final String localId = SyncUtils.getLocalId(ooi);

        // Accepts only objects whose local id was generated for the OFFLINE type and that carry a
        // real backend id. A backend id that is itself a local id is rejected.
        if (Repository.Type.fromId(localId) != Repository.Type.OFFLINE
                || SyncUtils.getBackendId(ooi) == null
                || SyncUtils.isLocalId(SyncUtils.getBackendId(ooi))) {
            return null;
        }

        ObjectNode ooiData = getDbJson().asJson(ooi);
        ObjectNode ooiSnippetData = getDbJson().asSnippetJson(ooi);
        // Both the full and the snippet JSON are overwritten, so the stored record is keyed by the
        // backend id and keeps the local id beside it.
        ooiData.put("localId", localId);
        ooiSnippetData.put("localId", localId);
        ooiData.put("id", SyncUtils.getBackendId(ooi));
        ooiSnippetData.put("id", SyncUtils.getBackendId(ooi));

        ObjectNode updatedOoi = getSyncEngine().create(null, ooiData, ooiSnippetData, updatedCreatedAt);
        if (updatedOoi != null) {
            // Caches are refreshed before the broadcast, so receivers that query hasId see the new
            // object.
            refreshCachedIds();
            sendCreateBroadcast(localId, SyncUtils.getBackendId(ooi));
            return getDbJson().fromJson(updatedOoi, getObjectClass());
        }

        return null;
    }

}

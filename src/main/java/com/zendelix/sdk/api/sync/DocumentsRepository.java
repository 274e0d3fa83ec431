package com.zendelix.sdk.api.sync;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.sdk.utils.LruMemoryCache;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Documents specific data

@SuppressWarnings({"WeakerAccess"})
public class DocumentsRepository extends Repository<Document> {

    // The blob key for the raw document bytes. It is shared between createBlocking,
    // createObjectOnServer and the cleanup paths.
    static final String BLOB_KEY_DOCUMENT_DATA = "document_data";

    /**
     * Optional argument when invoking {@link #newItem(Bundle)}
     */
    public static final String ARG_DOCUMENT_URI = "document_uri";
    public static final String ARG_PARENT_ID = "parent_id";

    // Maps a local id to the uri given to newItem. It holds at most 100 entries, and the least
    // recently used ones are evicted.
    private final LruMemoryCache<String, String> mLruUriCache = new LruMemoryCache<>(100);


    public DocumentsRepository(@NonNull OAX oa, @NonNull Logger logger) {
        super(oa, Repository.Type.DOCUMENTS, logger);
    }


    /**
     * Get a request to fill in the title parameter on the given Document object using the filename or last path segment of
     * the referenced URI.
     *
     * @param document The document item to change
     * @return The request with the new document item
     */
    public BaseRequest<Document> applyTitleFromLocalUri(@NonNull final Document document) {
        Uri localUri = SyncUtils.getLocalUri(document);

        if (localUri == null) {
            return RequestFactory.createResultRequest(document);
        }

        return getOA().util().block(() -> {
            // The last path segment is the fallback title when the provider returns no cursor, no
            // row or no display name column.
            String name = localUri.getLastPathSegment();

            final Cursor returnCursor =
                    getOA().getContext().getContentResolver().query(localUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            /*
             * Get the column indexes of the data in the Cursor,
             * move to the first row in the Cursor, get the data,
             * and display it.
             */
            if (returnCursor != null) {
                try {
                    if (returnCursor.moveToFirst()) {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // getColumnIndex returns -1 when the provider does not offer the column.
                        if (nameIndex >= 0) {
                            name = returnCursor.getString(nameIndex);
                        }
                    }
                } finally {
                    // The cursor is closed even if reading the row throws.
                    returnCursor.close();
                }
            }

            // Return changed object
            return document.newBuilder()
                    .title(name)
                    .build();
        });
    }


    /**
     * Create the given documents in the database, unless they already have a backend id mapped to their local id.
     *
     * @param source The documents to create
     * @return A request resolving to true if any document could be looked up by its local id
     */
    public BaseRequest<Boolean> createDocuments(Collection<Document> source) {
        // An empty input returns false without a blocking call.
        if (source.isEmpty()) {
            return RequestFactory.createResultRequest(false);
        }

        return getOA().util().block(() -> {
            Map<String, Document> newObjects = new LinkedHashMap<>();

            for (Document object : source) {
                // Special handling for objects created via RequestFactory: use LocalId to check if we already have this object
                // and only map null entries to non-null entries
                String localId = SyncUtils.getLocalId(object);
                String backendId = SyncUtils.getBackendId(object);
                // The backend id is only used to find the local id when the object has none.
                if (localId == null && backendId != null) {
                    // We don't know the local id, look it up using backend id
                    localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                }
                if (localId == null) {
                    // No way to find this this object in database in this case.
                    // Users of this method might put items in here that are not meant for the SDK managed database
                    continue;
                }
                // Ignoring backend id for the moment
                newObjects.put(localId, object.newBuilder().set("localId", localId).build());
            }

            if (newObjects.isEmpty()) {
                // Nothing to do
                return false;
            }

            List<String> localIds = new ArrayList<>(newObjects.keySet());
            // find non-existing localIds in database
            Map<String, String> localToBackendIds = getSyncEngine().mapLocalIdsToBackendIds(localIds);
            // Only local ids whose backend id comes back null are created. Ids that already have a
            // backend id are left untouched.
            getSyncEngine().inBatch(() -> {
                // check if there is a mapped server id and if not, upload this object
                for (Map.Entry<String, String> entry : localToBackendIds.entrySet()) {
                    String localId = entry.getKey();
                    String backendId = entry.getValue();
                    if (backendId == null) {
                        Document object = newObjects.get(localId);
                        createBlocking(object);
                    }
                }
            });
            // True as soon as any local id was resolved, even if every one of them already had a
            // backend id and nothing was created.
            return true;
        });
    }

    @Nullable
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull final ObjectNode json, @NonNull final String localId) {
        // Documents are uploaded only over wifi, unless the setting allows mobile data.
        // CONTINUE_WITH_OBJECT_ERROR keeps the object queued for a later attempt instead of
        // dropping it.
        if (!RepositoryManager.instance(getOA().getContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA) &&
                !ConnectivityHelper.isWifiAvailable(getOA().getContext())) {
            // Skip when only mobile data is available and it may not be used
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        Document object = getDbJson().fromJson(json, Document.class, true);
        if (object == null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createImageOnServer: error converting json to Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        // Only objects owned by the local user or with no author set are uploaded. Any other
        // author makes the object be removed locally instead of retried.
        if (!manager.getUserProfile().isLocalUserObject(object) && !manager.utils().hasEmptyAuthor(object)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" +
                    SyncUtils.getLocalId(object) + "): removing object because it has" + "an invalid author set" + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        String objectId = SyncUtils.getLocalId(object);
        if (objectId == null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer: error converted Document object has no localId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Document must reference a parent object
        String parentId = SyncUtils.getParentId(object);
        if (parentId == null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer: error converted Document object has no parentId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<String> backendId = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(parentId));
        // The upload needs the parent's backend id. A null or empty mapping means the parent is
        // either gone or not uploaded yet.
        if (backendId == null || backendId.isEmpty()) {
            if (!RepositoryManager.instance(getOA().getContext()).doesObjectExist(parentId)) {
                // Parent has been deleted in the meantime, remove this object
                return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
            } else {
                // Parent does not seem to be uploaded to the server yet, save this operation for later
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }
        }
        String parentBackendId = backendId.get(0);

        // The bytes come from the blob stored by createBlocking. A missing blob or unreadable data
        // keeps the object for a retry.
        byte[] imageData = null;
        SyncBlob blob = getSyncEngine().getBlob(objectId, BLOB_KEY_DOCUMENT_DATA);
        if (blob != null) {
            imageData = StreamUtils.getBytesFromUri(getOA().getContext(), Uri.parse(blob.getDataUri()));
        }
        if (imageData == null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createImageOnServer: error: missing imageData for converted Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The converted Document object is uploaded without id, local ids and url
        object = object.newBuilder().id(null).set("localId", null).set("parentId", null).url(null).set("data", Base64.encodeToString(imageData,
                Base64.DEFAULT)).set("mimeType", "application/pdf").meta(object.getMeta().newBuilder().externalInfo(IdObject.builder().id(
                objectId).build()).build()).build();

        // Ok, document data found. upload to server
        ObjectNode asUploadJson = SyncUtils.asUploadJson(object);
        CommunityResultCompat<SyncAnswer> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                .createDocument(parentBackendId, asUploadJson));
        if (result != null && result.getData() != null && result.getData().getContents() != null &&
                !result.getData().getContents().isEmpty()) {
            // Find newly created contents by the local id sent as external info
            List<Document> contents = result.getData().getContents();
            // we may get more than one object back...
            Document remoteObject = null;
            for (Document i : contents) {
                // The local id sent as meta.externalInfo is how the created item is recognised
                // among several returned contents. The first match wins.
                if (i.getMeta() != null && i.getMeta().getExternalInfo() != null && i.getMeta().getExternalInfo().getId().equals(objectId)) {
                    remoteObject = i;
                    break;
                }
            }
            if (remoteObject == null) {
                // Fallback: take last object
                remoteObject = contents.get(contents.size() - 1);
            }
            // success! pass new id
            getSyncLogger().d(getClass().getSimpleName(),
                    "createObjectOnServer(): new id " + remoteObject.getId() + ", upload succeeded");
            // The new backend id, full json, snippet json and the server's lastModifiedAt are
            // handed back so the engine can map the local id to the server object.
            return new SyncData<>(new ResultObject(remoteObject.getId(), getDbJson().asJson(remoteObject), getDbJson().asSnippetJson(
                    remoteObject), SyncUtils.getMetaLastModifiedAt(remoteObject)),
                    null);
        } else if (result != null && result.getError() != null) {
            // Only NOT_LOGGED_IN is passed on as itself. Every other session error becomes
            // UNKNOWN_ERROR.
            SyncError syncError = SyncError.UNKNOWN_ERROR;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            }
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {

            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): api error: " +
                            Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): failed to upload: " + asUploadJson);
            // Upload failed
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Reached when there is no result, or a result with no contents, no error and no error
            // list. All of these count as a network error.
            getSyncLogger().e(getClass().getSimpleName(),
                    "createImageOnServer, error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public List<String> deleteByIdsBlocking(@NonNull Collection<String> ids) {
        List<String> localIds = findMatchingLocalIdsBlocking(ids);
        Map<String, String> backendIds = getSyncEngine().mapLocalIdsToBackendIds(localIds);
        // Null backend ids are dropped here so that only real backend ids are added to the
        // broadcast below.
        CollectionUtils.removeNulls(backendIds.values());

        if (getSyncEngine().deleteObjectsAndRelatedMedia(localIds)) {
            refreshCachedIds();
            // Broadcast events
            Set<String> allIds = new HashSet<>(localIds);
            allIds.addAll(backendIds.values());
            sendDeleteBroadcast(allIds.toArray(new String[]{}));

            return localIds;
        }
        // When the delete fails, nothing is broadcast and no ids are reported.
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String localId, @NonNull ObjectNode json) {
        // This should never be invoked
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(): must not be invoked");
        // Deletes never go to the server through this path. The engine is told to continue with
        // the next object.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }


    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String operation, @NonNull List<ObjectNode> objects) {
        // Cannot be used
        return null;
    }

    @Nullable
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> backendIds) {
        // Cannot be used
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): must not be invoked");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Always returns an empty id list
        getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): returning empty id list");
        // An empty list with no error is a successful result, so remote listing never reports
        // documents.
        return new SyncData<>(new ArrayList<>(), null);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull final String localId, @NonNull ObjectNode json, @NonNull List<SyncPatch> changes, @Nullable String lastModifiedAt) {
        // Cannot be used, documents are not updated on the server
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + localId + ") must not be called for documents");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public Class<Document> getObjectClass() {
        return Document.class;
    }

    @Override
    public boolean shouldCacheIdsInMemory() {
        return true;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public List<FilterSuggestion> generateSuggestions(@Nullable IdListResponse result, @Nullable RepositoryQuery query) {
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), result, query);
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    // Convenience methods

    public String getCachedUriForId(@Nullable String localId) {
        // Returns null for ids not created through newItem on this instance and for evicted
        // entries.
        return mLruUriCache.get(localId);
    }

    // Overrides

    @Override
    @NonNull
    public BaseRequest<Document> update(@NonNull Document item) {
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @Override
    public Document updateBlocking(@NonNull Document item) {
        // Documents are never updated. Both update paths throw.
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public Document newItem(@Nullable Bundle arguments) {
        // The id and localId are the same newly generated value. createBlocking and
        // createObjectOnServer rely on this when they look up the blob.
        String localId = SyncEngine.generateId(getType());
        String parentId = null;
        String localUri = null;
        if (arguments != null) {
            parentId = arguments.getString(ARG_PARENT_ID);
            localUri = arguments.getString(ARG_DOCUMENT_URI);
        }
        Document.Builder newBuilder;
        newBuilder = Document.builder()
                .id(localId)
                .set("localId", localId);

        SyncUtils.setParentId(newBuilder, parentId);

        if (localUri != null) {
            mLruUriCache.put(localId, localUri);
        }

        // The same uri is set as the local uri and as the url of the new document.
        return SyncUtils.setLocalUri(newBuilder, localUri).url(localUri).build();
    }

    @Nullable
    @Override
    public BaseRequest<Document> create(@NonNull Document object) {
        // Without a local uri there is no data to store, so no request is returned at all.
        if (SyncUtils.getLocalUri(object) != null) {
            return super.create(object);
        }
        return null;
    }

    @Nullable
    @Override
    public Document createBlocking(@NonNull Document object) {
        // Each early return happens before any blob is written, so nothing needs cleaning up.
        if (!SyncUtils.isSyncable(object)) {
            return null;
        }

        // The document data is read from the local uri
        Uri localUri = SyncUtils.getLocalUri(object);
        if (localUri == null) {
            return null;
        }
        String parentId = SyncUtils.getParentId(object);
        if (parentId == null) { // No parent id anymore?
            return null;
        }

        Document document = null;

        try {

            Meta.Builder metaBuilder;
            if (object.getMeta() != null) {
                metaBuilder = object.getMeta().newBuilder();
            } else {
                metaBuilder = Meta.builder();
            }

            // The local uri is not stored in the database, the data goes into a blob instead
            InputStream inputStream = getOA().getContext().getContentResolver().openInputStream(localUri);
            // createdAt and lastModifiedAt are both set to now. The local uri is reset so it is
            // not written into the row, because the data lives in the blob.
            Document newDocument = SyncUtils.resetLocalUri(object.newBuilder()
                    .title(object.getTitle() != null ? object.getTitle() : null)
                    .meta(metaBuilder.timestamp(Timestamp.builder().createdAt(
                            TimestampUtils.iso8601Timestamp()).lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()))
                    .build();

            if (inputStream != null) {
                // The blob is keyed by the document id. createObjectOnServer reads it back by
                // local id, and newItem sets both to the same value.
                if (!getSyncEngine().createBlob(object.getId(),
                        BLOB_KEY_DOCUMENT_DATA,
                        object.getId(),
                        ObjectMappers.getSharedValidatingMapper().createObjectNode(),
                        inputStream)) {
                    return null;
                }
            } else {
                return null;
            }
            // The row is created without a backend id. The backend id is assigned after a
            // successful upload.
            String timestamp = TimestampUtils.iso8601Timestamp();
            // ...creates a Document row
            ObjectNode saved = getSyncEngine().create(null, getDbJson().asJson(newDocument), getDbJson().asSnippetJson(
                    newDocument), timestamp);
            if (saved != null) {
                document = getDbJson().fromJson(saved, Document.class);
            }
            if (document != null) {
                refreshCachedIds();
                // Broadcast events
                sendCreateBroadcast(SyncUtils.getLocalId(document), SyncUtils.getBackendId(document));
            } else {
                // Remove the blob again when the document row could not be created
                getSyncEngine().deleteBlob(newDocument.getId(), BLOB_KEY_DOCUMENT_DATA);
            }
        } catch (IOException e) {
            // On an IOException the blob is removed and null is returned.
            getSyncEngine().deleteBlob(object.getId(), BLOB_KEY_DOCUMENT_DATA);
            e.printStackTrace();
        }

        return document;
    }

}

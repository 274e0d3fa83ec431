/*
 * Bridges Image objects between the local sync engine and the community synchronization API. The
 * server-facing methods each turn a synchronous CommunityResultCompat into SyncData, giving
 * NOT_LOGGED_IN its own error so the engine can stop, and mapping other failures to network,
 * unknown or upload errors. Local creation stores the picture bytes as a blob under the image id
 * with key image_data; createObjectOnServer later reads that blob back, Base64-encodes it and
 * uploads it. newItem records generated ids with their source URI strings in a small in-memory
 * cache. The load methods build chained pager requests that first fetch id blocks and then the
 * objects or snippets for them.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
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
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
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

/**
 * Repository bound to Type.IMAGES; it overrides the server calls, local create/update/delete and
 * paged loading for images.
 */
public class ImagesRepository extends Repository<Image> {

    /**
     * Bundle key for the parent id that newItem reads and passes to SyncUtils.setParentId.
     */
    public static final String ARG_PARENT_ID = "parent_id";

    /**
     * Bundle key for the source URI string; newItem caches it against the new id and stores it as
     * the image's local URI, which createBlocking needs.
     */
    public static final String ARG_IMAGE_URI = "image_uri";

    /**
     * Blob key for the raw image bytes: written in createBlocking, read in createObjectOnServer,
     * and deleted when a local create fails.
     */
    static final String BLOB_KEY_IMAGE_DATA = "image_data";

    /**
     * Maps generated ids to the URI strings given to newItem, with a limit of 100; newItem is the
     * only writer and getCachedUriForId the only reader.
     */
    private final LruMemoryCache<String, String> mLruUriCache = new LruMemoryCache<>(100);

    public ImagesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.IMAGES, syncLogger);
    }

    @Override
    public boolean supportsImages() {
        // Images can not have themselves as children
        return false;
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    @Override
    public boolean shouldCacheIdsInMemory() {
        return true;
    }

    @Override
    public Class<Image> getObjectClass() {
        return Image.class;
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Blocking request for exactly the requested ids; CommunityResultCompat wraps either the
        // data or an error.
        CommunityResultCompat<List<Image>> results = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadImages(ids));

        // On success, each image becomes a ResultObject holding its id, full JSON, snippet JSON
        // and meta last-modified timestamp.
        if (results != null && results.getData() != null) {
            List<ResultObject> parsedObjects = new ArrayList<>();
            for (Image image : results.getData()) {
                parsedObjects.add(new ResultObject(image.getId(),
                        getDbJson().asJson(image),
                        getDbJson().asSnippetJson(image),
                        SyncUtils.getMetaLastModifiedAt(image)));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + parsedObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

            return new SyncData<>(parsedObjects, null);
        }
        else if (results != null && results.getError() != null) {
            // E.g. timeout
            if (results.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                // We need this to let SyncEngine be able to handle and stop the sync from running
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
            else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        // We need this to let SyncEngine be able to handle and stop the sync from running
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
        // Reached when the result is null, or carries neither data nor an error.
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> results = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadImageIds());

        if (results != null && results.getData() != null) {
            IdListAnswer idListAnswer = results.getData();
            List<ResultIdObject> parsedObjects = new ArrayList<>();

            // A null last-modified value is replaced with the placeholder "missing_timestamp", so
            // every ResultIdObject gets a non-null timestamp string.
            for (IdObject idObject : idListAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                parsedObjects.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + parsedObjects.size() + " ids (ids = " + convertIdList(parsedObjects) + ")");

            return new SyncData<>(parsedObjects, null);
        }
        else if (results != null && results.getError() != null) {
            // E.g. timeout
            if (results.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                // We need this to let SyncEngine be able to handle and stop the sync from running
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
            else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        // We need this to let SyncEngine be able to handle and stop the sync from running
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String localId) {
        // When syncing images over mobile data is disabled and Wi-Fi is unavailable, the object is
        // skipped with CONTINUE_WITH_OBJECT_ERROR. This happens before any parsing or blob
        // reading.
        if (!RepositoryManager.instance(getOA().getContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)) {
            if (!ConnectivityHelper.isWifiAvailable(getOA().getContext())) {
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }
        }

        Image image = getDbJson().fromJson(json, Image.class, true);
        if (image == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error converting json to Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        // Only images owned by the local user profile, or with an empty author, are uploaded. Any
        // other image is answered with CONTINUE_BUT_REMOVE_OBJECT and nothing is sent.
        if (!(manager.getUserProfile().isLocalUserObject(image) || manager.utils().hasEmptyAuthor(image))) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(image) + "): "
                            + "removing object because it has" + "an invalid author set" + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The local id serves two purposes: it is the blob key, and it is the external info id
        // used to find this image in the server response.
        String id = SyncUtils.getLocalId(image);
        if (id == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error converted Image object has no localId");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        byte[] imageData = null;
        // A missing blob and unreadable bytes both leave imageData null, and both end in
        // CONTINUE_WITH_OBJECT_ERROR.
        SyncBlob imageBlob = getSyncEngine().getBlob(id, BLOB_KEY_IMAGE_DATA);
        if (imageBlob != null) {
            imageData = StreamUtils.getBytesFromUri(getOA().getContext(), Uri.parse(imageBlob.getDataUri()));
        }

        if (imageData == null) {
            getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer: error: missing imageData for converted Image object");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Builds the upload body. The id and localId are cleared, the bytes are Base64-encoded
        // with DEFAULT flags and the MIME type is fixed to image/jpeg. Relations are emptied, and
        // the meta's external info is set to the local id so the created image can be matched in
        // the response.
        Image.Builder builder = image.newBuilder()
                .id(null)
                .set("localId", null)
                .set("data", Base64.encodeToString(imageData, Base64.DEFAULT))
                .set("mimeType", "image/jpeg")
                .relations(new HashSet<>())
                .meta(image.getMeta().newBuilder()
                        .externalInfo(IdObject.builder().id(id).build())
                        .build());

        // This checks the original image, because the builder's relations were just emptied. As a
        // result, a profile or background image is uploaded with no relation at all, and any other
        // image gets only IS_GALLERY.
        if (!image.hasRelation(ImageSnippet.Relation.IS_PROFILE) && !image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
            builder.addRelation(ImageSnippet.Relation.IS_GALLERY);
        }

        ObjectNode requestNode = SyncUtils.asUploadJson(builder.build());
        CommunityResultCompat<SyncAnswer<Image>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().createImage(null, requestNode));

        // Success needs a non-empty contents list. Data with an empty list falls through to the
        // api-error or network-error branches.
        if (result != null && result.getData() != null && result.getData().getContents() != null && !result.getData().getContents().isEmpty()) {
            List<Image> contents = result.getData().getContents();

            Image officialImage = null;
            // Picks the response image whose external info id equals the local id sent in the
            // request.
            for (Image responseImage : contents) {
                if (responseImage.getMeta() != null && responseImage.getMeta().getExternalInfo() != null && responseImage.getMeta().getExternalInfo().getId().equals(id)) {
                    officialImage = responseImage;
                    break;
                }
            }

            // If no image matched, the last image in the response is used instead.
            if (officialImage == null) {
                // Error while doing the linking. Hopefully the mapping still works if the meta data
                // was stripped in the response of the server or something similar.
                officialImage = contents.get(contents.size() - 1);
            }

            // The server image is passed on with localId set back to the local id, so listeners
            // can link the backend object to the local one.
            RepositoryManager.instance(getOA().getContext()).notifyUpdatedImages(
                    CollectionUtils.wrap(officialImage.newBuilder().set("localId", id).build()),
                    true);

            getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): new id " + officialImage.getId() + ", upload succeeded");
            // The ResultObject carries the backend id from the server, so the engine can map the
            // local id onto it.
            return new SyncData<>(new ResultObject(
                    officialImage.getId(),
                    getDbJson().asJson(officialImage),
                    getDbJson().asSnippetJson(officialImage),
                    SyncUtils.getMetaLastModifiedAt(officialImage)), null);
        }
        else if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                // We need this to let SyncEngine be able to handle and stop the sync from running
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + SyncError.NOT_LOGGED_IN.name());
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + SyncError.UNKNOWN_ERROR.name());
            return new SyncData<>(null, SyncError.UNKNOWN_ERROR);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + requestNode);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Covers a null result, and data with empty contents but no error list.
        getSyncLogger().e(getClass().getSimpleName(), "createImageOnServer, error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json, @NonNull List<SyncPatch> patches, @Nullable String backendId) {
        Image image = getDbJson().fromJson(json, Image.class);
        // Images that fail the syncable check are rejected with CONTINUE_WITH_OBJECT_ERROR before
        // any request is made.
        if (!SyncUtils.isSyncable(image)) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): image is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // External info is cleared for updates, whereas create sets it to the local id; a missing
        // meta is replaced by a fresh one.
        Meta meta = (image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder()).externalInfo(null).build();

        // Like create, the upload drops localId and sends empty relations. Unlike create, no image
        // data or MIME type is added here.
        ObjectNode requestNode = SyncUtils.asUploadJson(image.newBuilder()
                .set("localId", null)
                .relations(new HashSet<>()) // Images should not have any relations
                .meta(meta)
                .build());

        CommunityResultCompat<SyncAnswer<Image>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().updateImage(null, id, requestNode));

        // An update succeeds on a single returned object (getObject), not on the contents list
        // that create checks.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): successfully updated");
            Image updatedImage = result.getData().getObject();
            return new SyncData<>(new ResultObject(updatedImage.getId(),
                    getDbJson().asJson(updatedImage),
                    getDbJson().asSnippetJson(updatedImage),
                    SyncUtils.getMetaLastModifiedAt(updatedImage)), null);
        }
        else if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                // We need this to let SyncEngine be able to handle and stop the sync from running
                getSyncLogger().e(getClass().getSimpleName(),
                        "updateObjectOnServer(id=" + id + "): session error: " + SyncError.NOT_LOGGED_IN.name());
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): session error: " + SyncError.UNKNOWN_ERROR.name());
            return new SyncData<>(null, SyncError.UNKNOWN_ERROR);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): failed to upload: " + requestNode);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): network error: " + SyncError.NETWORK_ERROR.name());
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode json) {
        CommunityResultCompat<SyncAnswer<Image>> results = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().deleteImage(null, id));

        // Any non-null result without an error counts as deleted, whatever its data. The
        // DeleteResultObject carries the given id.
        if (results != null && results.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + id);
            return new SyncData<>(new DeleteResultObject(id, null), null);
        }
        else if (results != null && results.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) { // We need this to let SyncEngine be able to handle and stop the sync from running
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        // E.g. timeout
        getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public List<FilterSuggestion> generateSuggestions(@NonNull IdListResponse response, @NonNull RepositoryQuery query) {
        // Suggestions come from the category generator, using this repository's sync engine.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, query);
    }

    @Nullable
    @Override
    public SyncError handleQueue(@Nullable SyncEngineQueueStore.Tag type, @NonNull String localId, @NonNull List<ObjectNode> childObjects) {
        // Returns null for every tag and ignores the child objects.
        return null;
    }

    @Override
    public List<String> deleteByIdsBlocking(@NonNull Collection<String> localIds) {
        // Only ids that match stored local objects take part in the delete.
        List<String> localResults = findMatchingLocalIdsBlocking(localIds);

        // Backend ids are looked up before the delete call, so they are available for the
        // broadcast and notification that follow it.
        Map<String, String> backendIds = getSyncEngine().mapLocalIdsToBackendIds(localResults);
        CollectionUtils.removeNulls(backendIds.values());

        // After a successful delete, the cached ids are refreshed before any broadcast is sent.
        boolean deleteSuccess = getSyncEngine().deleteObjectsAndRelatedMedia(localResults);
        if (deleteSuccess) {
            refreshCachedIds();

            // Local and backend ids go into one set, so an id used as both is broadcast once.
            // Example: locals a and b, with a mapped to x, give {a, b, x}.
            Set<String> allIds = new HashSet<>(localResults);
            allIds.addAll(backendIds.values());

            sendDeleteBroadcast(allIds.toArray(new String[0]));
            RepositoryManager.instance(getOA().getContext()).notifyDeletedImages(backendIds, false);

            return localResults;
        }

        // A failed delete returns an empty list, with no cache refresh, broadcast or notification.
        return Collections.emptyList();
    }

    @Nullable
    public String getCachedUriForId(String id) {
        // Returns null for ids never passed through newItem with a URI, or no longer held by the
        // cache.
        return mLruUriCache.get(id);
    }

    @Override
    public Image newItem(@Nullable Bundle arguments) {
        // The generated id is used as both the id and the localId of the new image.
        String id = SyncEngine.generateId(getType());

        Image.Builder builder = Image.builder()
                .id(id)
                .set("localId", id);

        // A null bundle means no parent and no URI.
        String parentId = arguments != null ? arguments.getString(ARG_PARENT_ID) : null;
        String localUri = arguments != null ? arguments.getString(ARG_IMAGE_URI) : null;

        SyncUtils.setParentId(builder, parentId);

        // Only non-null URIs are cached, so getCachedUriForId returns null for images created
        // without one.
        if (localUri != null) {
            mLruUriCache.put(id, localUri);
        }

        return SyncUtils.setLocalUri(builder, localUri).build();
    }

    @Override
    public Image updateBlocking(@NonNull Image image) {
        // Images that fail the syncable check return null and nothing is written.
        if (!SyncUtils.isSyncable(image)) {
            return null;
        }

        // Edit the image and update the lastModifiedAt timestamp
        Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
        // The existing timestamp fields are kept; only lastModifiedAt is replaced with the current
        // time.
        Timestamp.Builder timestampBuilder = image.getMeta() != null && image.getMeta().getTimestamp() != null ? image.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        image = image.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        // The engine update is keyed by the local id and stores both the full and the snippet
        // JSON.
        ObjectNode updateResult = getSyncEngine().update(SyncUtils.getLocalId(image), getDbJson().asJson(image), getDbJson().asSnippetJson(image));

        // When the engine returns nothing, the method returns null and sends no broadcast or
        // notification.
        Image returnValue = updateResult != null ? getDbJson().fromJson(updateResult, Image.class) : null;
        if (returnValue != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(returnValue), SyncUtils.getBackendId(returnValue));
            RepositoryManager.instance(getOA().getContext()).notifyUpdatedImages(CollectionUtils.wrap(returnValue), false);
        }

        return returnValue;
    }

    @Override
    public Image createBlocking(@NonNull Image image) {
        // A local URI is required, because the image bytes are read from it into the blob.
        if (!SyncUtils.isSyncable(image) || SyncUtils.getLocalUri(image) == null) {
            return null;
        }

        Uri localUri = SyncUtils.getLocalUri(image);

        InputStream in;

        try {
            Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
            in = getOA().getContext().getContentResolver().openInputStream(localUri);

            // The images always have the current timestamp as createdAt and lastModifiedAt
            image = SyncUtils.resetLocalUri(image.newBuilder()
                    .meta(metaBuilder
                            .timestamp(Timestamp.builder()
                                    .createdAt(TimestampUtils.iso8601Timestamp())
                                    .lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                            .build()))
                    .build();

            // A null stream from the content resolver returns null, before any blob or object is
            // created.
            if (in == null) {
                return null;
            }

            // The blob is keyed by the image id, with an empty JSON metadata node. If creation
            // fails, the method returns null and no object is stored.
            if (!getSyncEngine().createBlob(image.getId(), BLOB_KEY_IMAGE_DATA, image.getId(), ObjectMappers.getSharedValidatingMapper().createObjectNode(), in)) {
                return null;
            }

            // The object is created only after the blob exists, so createObjectOnServer can later
            // find the bytes under the same id.
            ObjectNode savedImage = getSyncEngine().create(null, getDbJson().asJson(image), getDbJson().asSnippetJson(image), TimestampUtils.iso8601Timestamp());
            Image returnValue = savedImage != null ? getDbJson().fromJson(savedImage, Image.class) : null;
            if (returnValue != null) {
                refreshCachedIds();
                sendCreateBroadcast(SyncUtils.getLocalId(returnValue), SyncUtils.getBackendId(returnValue));

                return returnValue;
            }
            else {
                // When storing the object fails, the blob just written is deleted, so no bytes
                // remain for a missing object.
                getSyncEngine().deleteBlob(image.getId(), BLOB_KEY_IMAGE_DATA);
            }
        }
        catch (IOException e) {
            // An IOException, which includes a missing file from openInputStream, also removes the
            // blob and ends in null.
            getSyncEngine().deleteBlob(image.getId(), BLOB_KEY_IMAGE_DATA);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public BaseRequest<Image> create(Image input) {
        // Images without a local URI get a null request instead of the base class request.
        if (SyncUtils.getLocalUri(input) == null) {
            return null;
        }

        return super.create(input);
    }

    @NonNull
    public BaseRequest<Boolean> createOrUpdateImages(final Collection<Image> images) {
        // An empty collection gives a request that yields false, without running the block.
        if (images.isEmpty()) {
            return RequestFactory.createResultRequest(false);
        }

        return getOA().util().block(() -> {
            Map<String, Image> localIdsToImages = new LinkedHashMap<>();
            for (Image image : images) {
                String localId = SyncUtils.getLocalId(image);
                String backendId = SyncUtils.getBackendId(image);

                // An image with only a backend id gets its local id from the engine's mapping.
                if (localId == null && backendId != null) {
                    localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                }

                if (localId == null) {
                    // We should get an image that already exists, and we can only update an existing
                    // image if it exists on the device. The localId/backendId mapping is a fallback
                    // because it does not use the attributes of the objects.
                    continue;
                }

                // NOTE: This is needed for processing the response correctly, since all images
                // there have the localId as "identifier" in the external info
                localIdsToImages.put(localId, image.newBuilder().set("localId", localId).build());
            }

            // Returns false when none of the images could be tied to a local object.
            if (localIdsToImages.isEmpty()) {
                return false;
            }

            // Prefetch the synchronization data
            final Map<String, String> localIdsToBackendIds = getSyncEngine().mapLocalIdsToBackendIds(new ArrayList<>(localIdsToImages.keySet()));

            // All creates and updates run inside one engine batch.
            getSyncEngine().inBatch(() -> {
                for (Map.Entry<String, String> entry : localIdsToBackendIds.entrySet()) {
                    String localId = entry.getKey();
                    String backendId = entry.getValue();

                    // The action is chosen from the backend mapping. A null backend id means
                    // create, a backend id equal to the local id means update, and a non-local
                    // backend id means update. A local-style backend id that differs from the
                    // local id matches no branch and is skipped.
                    if (backendId == null) {
                        // createBlocking returns null here unless the image still has a local URI,
                        // and that result is ignored.
                        createBlocking(localIdsToImages.get(localId));
                    }
                    else if (backendId.equals(localId)) {
                        updateBlocking(localIdsToImages.get(localId));
                    }
                    else if (!SyncUtils.isLocalId(backendId)) {
                        updateBlocking(localIdsToImages.get(localId));
                    }
                }
            });

            // Returns true once images were processed, even if individual creates or updates
            // returned null.
            return true;
        });
    }

    public PageableRequest<Image> loadImages(@NonNull final ImagesRepositoryQuery query) {
        // Same as loadOois, with no caching options.
        return loadOois(query, null);
    }

    /**
     * The pager uses query.mCount as its total. For each block it loads ids with a block query
     * built from the from/to bounds, then loads the full images for those ids.
     */
    public PageableRequest<Image> loadOois(@NonNull final ImagesRepositoryQuery query, final CachingOptions cachingOptions) {
        // This is a chained request: ids are loaded block by block, then the objects for them
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadImages(ids, cachingOptions),
                (from, to) -> loadIds(query.newBlockQuery(from, to), cachingOptions));
    }

    /**
     * Same as loadImageSnippets, with no caching options.
     */
    public PageableRequest<ImageSnippet> loadImageSnippet(@NonNull final ImagesRepositoryQuery query) {
        return loadImageSnippets(query, null);
    }

    /**
     * Same chaining as loadOois, but the second step loads image snippets instead of full images.
     */
    public PageableRequest<ImageSnippet> loadImageSnippets(@NonNull final ImagesRepositoryQuery query, final CachingOptions cachingOptions) {
        // This is a chained request: ids are loaded block by block, then the snippets for them
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA().contents().loadImageSnippets(ids, cachingOptions),
                (from, to) -> loadIds(query.newBlockQuery(from, to), cachingOptions));
    }
}

/*
 * Keeps points of interest in sync between the local store and the community server, and builds
 * and loads them for the app. The server methods (create, update, delete, fetch by id, fetch all
 * ids) run blocking requests and turn each reply into a SyncData that holds either a result or a
 * SyncError. createBlocking and updateBlocking stamp timestamps and the workflow state, write
 * through the sync engine, then broadcast the change. newItem builds an unsaved local object from
 * Bundle arguments. The load methods build paged requests that first page through ids from a
 * query, then fetch the matching snippets or full objects for each block of ids.
 */
package com.zendelix.sdk.api.sync;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zendelix.sdk.R;

import kotlin.Unit;

/**
 * Repository for POIs.
 */
@SuppressLint("LogNotTimber")
public class PoisRepository extends Repository<Poi> {

    /**
     * Category id that newItem gives to every fresh object, paired there with an empty category
     * title and the POI ooi type.
     */
    public static final String DEFAULT_CATEGORY_ID = "6348";

    /**
     * Bundle key for the title string that newItem reads; a missing key leaves the title null.
     */
    public static final String ARG_TITLE = "title";
    /**
     * Bundle key that newItem reads through BundleUtils.getApiLocation to set the object's point.
     */
    public static final String ARG_LOCATION = "location";
    /**
     * Bundle key for the text that newItem uses as both the teaser text and the long text.
     */
    public static final String ARG_TEXT = "text";

    @AnyThread
    public PoisRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.POIS, syncLogger);
    }

    @NonNull
    @Override
    public Class<Poi> getObjectClass() {
        return Poi.class;
    }

    /**
     * Returns null for every tag, local id and list of versions, so this repository never reports
     * an error from the queue step.
     */
    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localId, @NonNull List<ObjectNode> versions) {
        return null;
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode object, @NonNull String localIdOfOldItem) {
        // The stored JSON is parsed into a Poi first, because both checks below and the upload
        // copy work on the typed object.
        Poi poi = getDbJson().fromJson(object, Poi.class);
        // Objects that fail SyncUtils.isSyncable are not sent. CONTINUE_WITH_OBJECT_ERROR lets the
        // sync go on without dropping the stored object.
        if (!SyncUtils.isSyncable(poi)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): poi is not valid: " + object.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // An object is removed, not uploaded, only when both tests fail: it is not the local
        // user's object and its author is not empty. An object with an empty author passes even if
        // it is not the user's.
        if (!repositoryManager.getUserProfile().isLocalUserObject(poi) &&
            !repositoryManager.utils().hasEmptyAuthor(poi)) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" +
                SyncUtils.getLocalId(poi) + "): removing object because it has" +
                "an invalid author set" + object.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // Convert files;
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), poi);
        // Reuses the existing meta when there is one, so the fields already set survive and only
        // externalInfo is changed.
        Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
        // The local id is placed in meta.externalInfo so the created server object still carries a
        // reference to the local copy it came from.
        IdObject externalInfo = IdObject.builder().id(SyncUtils.getLocalId(poi)).build();
        Meta meta = metaBuilder.externalInfo(externalInfo).build();
        // The id and the localId field are cleared so the request carries no local identifiers.
        // Images and the primary image are swapped for the helper's upload versions built from the
        // local files.
        Poi upload = poi.newBuilder()
            .id(null)
            .set("localId", null)
            .images(imageUploadHelper.getUploadImages())
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .meta(meta)
            .build();
        ObjectNode newPoiJson = SyncUtils.asUploadJson(upload);

        CommunityResultCompat<SyncAnswer<Poi>> compatResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().createPoi(newPoiJson));
        // Replies are checked in a fixed order: a returned object means success even if other
        // fields are set, then a transport error, then API errors in the answer. Anything else,
        // including a null result, is reported as a network error.
        if (compatResult != null && compatResult.getData() != null && compatResult.getData().getObject() != null) {
            Poi resultPoi = compatResult.getData().getObject();
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + resultPoi.getId() + "): successfully created");

            // The server's copy gets its images rebuilt by the same helper that prepared the
            // upload, so the stored result matches what was sent.
            resultPoi = resultPoi.newBuilder()
                .images(imageUploadHelper.createResultImages(resultPoi))
                .primaryImage(imageUploadHelper.createResultPrimaryImage(resultPoi))
                .build();

            // The result holds the server id, the full and snippet JSON for the local store, and
            // meta.lastModifiedAt as the object's version time.
            return new SyncData<>(new ResultObject(resultPoi.getId(),
                getDbJson().asJson(resultPoi), getDbJson().asSnippetJson(resultPoi),
                SyncUtils.getMetaLastModifiedAt(resultPoi)), null);
        } else if (compatResult != null && compatResult.getError() != null) {
            SyncError syncError;
            // Only NOT_LOGGED_IN is kept as its own SyncError. For example, any other
            // CommunityResultCompat error becomes UNKNOWN_ERROR.
            if (compatResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): " +
                "session error: " + syncError.name());
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to" +
                " upload: " + newPoiJson);
            return new SyncData<>(null, syncError);
        } else if (compatResult != null && compatResult.getData() != null && compatResult.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error:" +
                " " + Arrays.toString(compatResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to" +
                " upload: " + newPoiJson);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Don't know what happened or unknown error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): " +
                "network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode object,
                                                       @NonNull List<SyncPatch> syncPatches, @NonNull String lastSyncedTime) {
        // Same checks and reply handling as createObjectOnServer, except there is no author check
        // and the server id in id is kept, so the request targets the existing object.
        Poi poi = getDbJson().fromJson(object, Poi.class);
        if (!SyncUtils.isSyncable(poi)) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): poi is not valid: " +
                object.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), poi);
        // Starts from the current meta, or an empty one, so that only externalInfo is changed in
        // the upload copy.
        Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
        // Clear the external info before uploading
        Meta meta = metaBuilder.externalInfo(null).build();
        // Unlike create, the id stays in place; only the localId field is removed before the
        // upload JSON is built.
        Poi upload = poi.newBuilder()
            .images(imageUploadHelper.getUploadImages())
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .set("localId", null)
            .meta(meta)
            .build();
        ObjectNode updatePoiJson = SyncUtils.asUploadJson(upload);

        CommunityResultCompat<SyncAnswer<Poi>> compatResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().updatePoi(id, updatePoiJson));
        // The server's answer, not the local object, becomes the stored version after its images
        // are rebuilt below.
        if (compatResult != null && compatResult.getData() != null && compatResult.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

            // Replace the uploaded images with the server results
            Poi resultPoi = compatResult.getData().getObject();
            resultPoi = resultPoi.newBuilder()
                .images(imageUploadHelper.createResultImages(resultPoi))
                .primaryImage(imageUploadHelper.createResultPrimaryImage(resultPoi))
                .build();

            return new SyncData<>(new ResultObject(resultPoi.getId(),
                getDbJson().asJson(resultPoi), getDbJson().asSnippetJson(resultPoi),
                SyncUtils.getMetaLastModifiedAt(resultPoi)), null);
        } else if (compatResult != null && compatResult.getError() != null) {
            SyncError syncError;
            // As in create, every error other than NOT_LOGGED_IN is reported as UNKNOWN_ERROR.
            if (compatResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" +
                id + "): session error: " + syncError.name());
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id +
                "): failed to upload: " + updatePoiJson);
            return new SyncData<>(null, syncError);
        } else if (compatResult != null && compatResult.getData() != null && compatResult.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id +
                "): api error:" +
                " " + Arrays.toString(compatResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id +
                "): failed to upload: " + updatePoiJson);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Don't know what happened or unknown error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" +
                id + "): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode lastObject) {
        // Any non-null data counts as success, since the delete call returns Unit and has no
        // object to inspect.
        CommunityResultCompat<Unit> compatResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().deletePoi(id));
        if (compatResult != null && compatResult.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");
            // The delete result carries the id it was called with and null as its second value.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (compatResult != null && compatResult.getError() != null &&
            compatResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" +
                id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Don't know what happened or unknown error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" +
                id + "): error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> objectIds) {
        // Loads all requested ids in one request; the list is passed through as given.
        CommunityResultCompat<List<Poi>> compatResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().loadPois(objectIds));
        if (compatResult != null && compatResult.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            // Each returned object becomes a ResultObject with the same shape that create and
            // update produce. The logged count is the number of objects returned, which the code
            // does not compare with the ids requested.
            for (Poi poi : compatResult.getData()) {
                resultObjects.add(new ResultObject(poi.getId(), getDbJson().asJson(poi),
                    getDbJson().asSnippetJson(poi), SyncUtils.getMetaLastModifiedAt(poi)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                "loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(objectIds.toArray()) + ")");
            return new SyncData<>(resultObjects, null);
        } else if (compatResult != null && compatResult.getError() != null &&
            compatResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                "error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Don't know what happened or unknown error
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): " +
                "error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> compatResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().loadPoiIds());
        if (compatResult != null && compatResult.getData() != null) {
            IdListAnswer answer = compatResult.getData();
            List<ResultIdObject> resultIdObjects = new ArrayList<>();
            // Builds one ResultIdObject per server id from its id and last-modified time.
            for (IdObject idObject : answer.getContents()) {
                String lastModified = SyncUtils.getLastModifiedAt(idObject);
                resultIdObjects.add(new ResultIdObject(idObject.getId(),
                    lastModified == null ? "missing_timestamp" : lastModified));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): " +
                "loaded " + resultIdObjects.size() + " ids (ids = " + convertIdList(resultIdObjects) + ")");
            return new SyncData<>(resultIdObjects, null);
        } else if (compatResult != null && compatResult.getError() != null &&
            compatResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): " + "error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Unknown error
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): " + "error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // LinkedHashMap keeps the strategies in insertion order. Images are merged as arrays of id
        // objects, while labels and properties are merged as sets.
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        mergeStrategies.put("properties", MergeStrategy.SET_MERGE);
        return mergeStrategies;
    }

    @Nullable
    @Override
    @WorkerThread
    public Poi createBlocking(@NonNull Poi newItem) {
        // Returns null without writing when the object can't be synced, so callers must handle a
        // null result.
        boolean isSyncable = SyncUtils.isSyncable(newItem);

        if (!isSyncable) {
            return null;
        }

        // Set up correct workflow state
        Meta.Builder metaBuilder = newItem.getMeta() != null ?
            newItem.getMeta().newBuilder() : Meta.builder();
        // When the oars_enable_poi_publishing resource is false, the workflow is forced to NEW;
        // when it is true, the workflow already in the meta is kept.
        boolean setWorkflow = !getOA().getContext().getResources().getBoolean(R.bool.oars_enable_poi_publishing);
        if (setWorkflow) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        // Reuses the existing timestamp so its other fields are kept, then sets createdAt and
        // lastModifiedAt to the same now value.
        Timestamp.Builder timestampBuilder = newItem.getMeta() != null &&
            newItem.getMeta().getTimestamp() != null ?
            newItem.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // Holds the long text from texts, or null when texts is missing; in that case the teaser
        // text is cleared.
        String creationTime = newItem.getTexts() != null ? newItem.getTexts().getLong() : null;
        String now = TimestampUtils.iso8601Timestamp();
        Poi newTagItem = newItem.newBuilder()
            .meta(metaBuilder.timestamp(timestampBuilder.createdAt(now).lastModifiedAt(now).build()).build())
            // The teaser text is set to the long text
            .teaserText(creationTime)
            .build();

        // The same now string is passed to the sync engine as well as stamped into the meta. A
        // null reply from the engine makes this method return null.
        ObjectNode newPoiJson = getSyncEngine().create(null, getDbJson().asJson(newTagItem),
            getDbJson().asSnippetJson(newTagItem), now);
        Poi tag = newPoiJson != null ? getDbJson().fromJson(newPoiJson, Poi.class) : null;

        // The cached ids are refreshed before the create broadcast goes out. The broadcast carries
        // both the local and the backend id read from the stored result.
        if (tag != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(tag), SyncUtils.getBackendId(tag));
        }

        return tag;
    }

    @Nullable
    @Override
    @WorkerThread
    public Poi updateBlocking(@NonNull Poi changedItem) {
        // Returns null without writing when the object can't be synced.
        boolean isSyncable = SyncUtils.isSyncable(changedItem);

        if (!isSyncable) {
            return null;
        }

        // Set up correct workflow state
        Meta.Builder metaBuilder = changedItem.getMeta() != null ?
            changedItem.getMeta().newBuilder() : Meta.builder();
        // Same workflow rule as createBlocking: the state is forced to NEW only when the
        // publishing resource is false.
        boolean setWorkflow = !getOA().getContext().getResources().getBoolean(R.bool.oars_enable_poi_publishing);
        if (setWorkflow) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        Timestamp.Builder timestampBuilder = changedItem.getMeta() != null &&
            changedItem.getMeta().getTimestamp() != null ?
            changedItem.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // Only lastModifiedAt is refreshed. createdAt and the other timestamp fields are kept from
        // the changed item.
        Poi newTagItem = changedItem.newBuilder()
            .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
            .build();

        // The update is keyed by the local id, so it applies to objects whether or not they have
        // been uploaded yet.
        ObjectNode updatePoiJson = getSyncEngine().update(SyncUtils.getLocalId(newTagItem),
            getDbJson().asJson(newTagItem), getDbJson().asSnippetJson(newTagItem));

        Poi tag = updatePoiJson != null ? getDbJson().fromJson(updatePoiJson, Poi.class) : null;

        // Unlike createBlocking, cached ids are not refreshed here; only an update broadcast is
        // sent once the engine returns the stored object.
        if (tag != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(tag), SyncUtils.getBackendId(tag));
        }

        return tag;
    }

    /**
     * Creates a new {@link Poi} item with the given {@link Bundle} (might be <code>null</code>
     * to create an item without properties).
     *
     * @param bundle A {@link Bundle} containing the properties of the new item to be created (might be null)
     * @return The newly created item
     */
    @AnyThread
    @NonNull
    @Override
    public Poi newItem(@Nullable Bundle bundle) {
        // A null bundle leaves the title, text and location all null, giving an object with only
        // the generated id, default category and workflow.
        final String title = bundle != null ? bundle.getString(ARG_TITLE) : null;
        final String text = bundle != null ? bundle.getString(ARG_TEXT) : null;
        ApiLocation location = bundle != null ? BundleUtils.getApiLocation(bundle, ARG_LOCATION) : null;

        // The generated id is used both as the object id and as the localId field until the server
        // assigns its own id on upload.
        String localId = SyncEngine.generateId(getType());
        // The object is only built here and not stored. Callers save it through createBlocking.
        Poi newPoi = Poi.builder()
            .id(localId)
            .set("localId", localId)
            .title(title)
            .category(Category.builder()
                .id(DEFAULT_CATEGORY_ID)
                .title("")
                .ooiType(OoiType.POI)
                .build())
            .teaserText(text)
            .texts(Texts.builder()
                .longText(text)
                .build())
            .point(location)
            .meta(Meta.builder()
                .workflow(Meta.WorkflowState.NEW)
                .build())
            .build();

        return newPoi;
    }

    /**
     * Returns a request for requesting {@link PoiSnippet} objects.
     *
     * @param query The query object with the settings to use
     * @return A request for requesting data, possibly multiple pages if any
     */
    @AnyThread
    @NonNull
    public PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull PoisRepositoryQuery query) {
        // Same as the two-argument form with null caching options.
        return loadPoiSnippets(query, null);
    }

    /**
     * Returns a request for requesting {@link PoiSnippet} objects.
     *
     * @param query          The query object with the settings to use
     * @param cachingOptions Whether to return cached data or not
     * @return A request for requesting data, possibly multiple pages if any
     */
    @AnyThread
    @NonNull
    public PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull PoisRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // The total is taken from query.mCount. For each page, the second lambda loads ids for a
        // block starting at startOffset of size pagerCount, and the first lambda turns those ids
        // into snippets.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            blockIds -> getOA().contents().loadPoiSnippets(blockIds, cachingOptions),
            (startOffset, pagerCount) -> loadIds(query.newBlockQuery(startOffset, pagerCount), cachingOptions));
    }

    /**
     * Returns a request for requesting {@link Poi} objects.
     *
     * @param query The query object with the settings to use
     * @return A request for requesting data, possibly multiple pages if any
     */
    @AnyThread
    @NonNull
    public PageableRequest<Poi> loadPois(@NonNull PoisRepositoryQuery query) {
        // Same as the two-argument form with null caching options.
        return loadPois(query, null);
    }

    /**
     * Returns a request for requesting {@link Poi} objects.
     *
     * @param query          The query object with the settings to use
     * @param cachingOptions Whether to return cached data or not
     * @return A request for requesting data, possibly multiple pages if any
     */
    @AnyThread
    @NonNull
    public PageableRequest<Poi> loadPois(@NonNull PoisRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Uses the same id paging as loadPoiSnippets, but each block of ids is turned into full
        // Poi objects instead of snippets.
        return RequestFactory.createChainedPagerRequest(query.mCount,
            blockIds -> getOA().contents().loadPois(blockIds, cachingOptions),
            (startOffset, pagerCount) -> loadIds(query.newBlockQuery(startOffset, pagerCount), cachingOptions));
    }

}

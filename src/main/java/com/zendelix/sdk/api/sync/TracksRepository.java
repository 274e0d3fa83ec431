/*
 * Keeps tracks in step between the local sync engine and the community server. Local creates and
 * updates stamp timestamps into the track's meta, write the track and its snippet JSON through the
 * sync engine, then send a broadcast. The server-facing methods fetch ids and objects, and create,
 * update or delete remote tracks; each turns a CommunityResultCompat outcome into a SyncData
 * holding either a result or a SyncError. The load methods build pageable requests that first page
 * through matching ids and then resolve each block of ids to snippets or full tracks.
 * setAllAllowedToSyncExcept queries the local store and chains a load and an update for each track
 * it finds.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * <h1>The synchronized repository to work with {@link Track}s</h1>
 */
public class TracksRepository extends Repository<Track> {

    /**
     * A param for {@link #newItem(Bundle)} - the new track's title
     */
    public final static String ARG_TITLE = "title";

    /**
     * A param for {@link #newItem(Bundle)} - the new track's category-id
     */
    public final static String ARG_CATEGORY_ID = "category_id";

    /**
     * A param for {@link #newItem(Bundle)} - the new track's category-title
     */
    public final static String ARG_CATEGORY_TITLE = "category_title";

    /**
     * A param for newItem(Bundle): whether the new track may be synced. The flag is written only
     * when this key is present; without the key the builder leaves it untouched. A key that maps
     * to a non-boolean value reads as true.
     */
    public final static String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    /**
     * The default category-id that is used when generating a new {@link Track} via {@link #newItem(Bundle)}.
     */
    public static final String DEFAULT_CATEGORY_ID = "5643";

    /**
     * The amount of {@link Track}s per sync batch when little memory is left
     */
    private static final int LOW_BATCH_SIZE = 25;

    /**
     * The amount of {@link Track}s per sync batch when enough memory is left
     */
    private static final int HIGH_BATCH_SIZE = 50;

    /**
     * Passing Type.TRACKS fixes the type that getType() returns, which newItem uses to generate
     * ids and every log line uses as its prefix.
     */
    public TracksRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.TRACKS, syncLogger);
    }

    @NonNull
    @Override
    public Class<Track> getObjectClass() {
        return Track.class;
    }

    /**
     * Maps track JSON field names to the merge rule for that field. The three geometry fields keep
     * only the newest value, images are merged as arrays of id objects, and labels and waypoints
     * are merged as sets. The LinkedHashMap keeps the entries in insertion order.
     */
    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        Map<String, MergeStrategy> strategies = new LinkedHashMap<>();
        strategies.put("path", MergeStrategy.TAKE_NEWEST);
        strategies.put("geoJson", MergeStrategy.TAKE_NEWEST);
        strategies.put("rawGeoJson", MergeStrategy.TAKE_NEWEST);
        strategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        strategies.put("labels", MergeStrategy.SET_MERGE);
        strategies.put("waypoints", MergeStrategy.SET_MERGE);
        return strategies;
    }

    /**
     * Only builds a track and does not store it; createBlocking must be called to persist it. With
     * null args the title is null, the category id is DEFAULT_CATEGORY_ID and the category title
     * is empty.
     */
    @Nullable
    @Override
    public Track newItem(Bundle args) {
        String title = args != null ? args.getString(ARG_TITLE) : null;
        // Bundle.getString(key, default) falls back to the default when the key is absent or maps
        // to null, so an explicit null category id also becomes DEFAULT_CATEGORY_ID.
        String categoryId = args != null ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String categoryTitle = args != null ? args.getString(ARG_CATEGORY_TITLE, "") : "";
        // The generated id is used as both id and localId, so the new track can be addressed
        // locally before any backend id exists.
        String id = SyncEngine.generateId(getType());
        Track.Builder builder = Track.builder()
            .id(id)
            .set("localId", id)
            .title(title)
            .category(Category.builder().id(categoryId).title(categoryTitle).ooiType(OoiType.TRACK).build())
            .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build());

        // containsKey is checked first because getBoolean alone cannot tell an absent key from a
        // stored true.
        if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            SyncUtils.setIsAllowedToSync(builder, args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        return builder.build();
    }

    /**
     * Stores a new track in the local sync engine, setting its created and last-modified timestamps.
     *
     * @param item the track
     *
     * @return the stored track, or null if it is not syncable or could not be stored
     */
    @Nullable
    @Override
    public Track createBlocking(@NonNull Track item) {
        // A track that is not syncable returns null before any store write or broadcast happens.
        if (!SyncUtils.isSyncable(item)) return null;

        Track result = null;
        // The existing meta and timestamp are copied into builders, so every other meta field
        // survives. createdAt and lastModifiedAt both get the same `now` string, which is also
        // passed to the engine's create call.
        Meta.Builder newMeta = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder newTimeStamp = item.getMeta() != null && item.getMeta().getTimestamp() != null ?
            item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        String now = TimestampUtils.iso8601Timestamp();
        newTimeStamp.createdAt(now).lastModifiedAt(now);
        newMeta.timestamp(newTimeStamp.build());
        item = item.newBuilder().meta(newMeta.build()).build();

        // Returns the newly created track with its new (i.e. local) id
        ObjectNode trackJson = getSyncEngine().create(
            null,
            getDbJson().asJson(item),
            getDbJson().asSnippetJson(item),
            now
        );

        // The engine returns null when it cannot store the track; result then stays null and no
        // broadcast is sent.
        if (trackJson != null) {
            result = getDbJson().fromJson(trackJson, Track.class);
        }

        if (result != null) {
            // Only creation adds a new id, so the cached ids are refreshed here and not in
            // updateBlocking. This happens before the create broadcast goes out.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }

    /**
     * Updates the track in the local sync engine, setting its last-modified timestamp.
     *
     * @param item the track
     *
     * @return the updated track, or null if it is not syncable or could not be updated
     */
    @Nullable
    @Override
    public Track updateBlocking(@NonNull Track item) {
        // Same gate as createBlocking: a track that is not syncable is neither written nor
        // broadcast.
        if (!SyncUtils.isSyncable(item)) return null;

        Track result = null;
        Meta.Builder newMeta = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder newTimeStamp = item.getMeta() != null && item.getMeta().getTimestamp() != null ?
            item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // Only lastModifiedAt is replaced; createdAt and all other timestamp fields stay as they
        // were.
        newTimeStamp.lastModifiedAt(TimestampUtils.iso8601Timestamp());
        newMeta.timestamp(newTimeStamp.build());
        item = item.newBuilder().meta(newMeta.build()).build();

        // The engine row is addressed by the local id, not the backend id, so this works for
        // tracks that have not yet reached the server.
        String id = SyncUtils.getLocalId(item);
        ObjectNode trackJson = getSyncEngine().update(
            id,
            getDbJson().asJson(item),
            getDbJson().asSnippetJson(item)
        );

        if (trackJson != null) {
            result = getDbJson().fromJson(trackJson, Track.class);
        }

        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }

    /**
     * Picks how many tracks are fetched per batch from current heap headroom. For example, with a
     * 512 MB max heap and 300 MB used, 212 MB remain, which is about 41%, so the batch size is 50.
     * With 400 MB used only 112 MB remain, so it is 25.
     */
    @Override
    public int objectsBatchSize() {
        Runtime runtime = Runtime.getRuntime();
        // Despite its name, availMB holds the used heap in MB (total minus free). Integer division
        // by 1048576 truncates to whole megabytes.
        long availMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxMB = runtime.maxMemory() / 1048576L;
        long remaining = maxMB - availMB;

        /*
         * Switch to a smaller batch size if we have less than x mb or y% left
         */
        if (remaining > 150 && ((double) remaining / maxMB) * 100 > 25) {
            return HIGH_BATCH_SIZE;
        } else {
            return LOW_BATCH_SIZE;
        }
    }

    @NonNull
    @Override
    public List<FilterSuggestion> generateSuggestions(
        IdListResponse internalResponse, RepositoryQuery repositoryQuery
    ) {
        // Filter suggestions for tracks are category suggestions, built from the engine and the id
        // response for the given query.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), internalResponse, repositoryQuery);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // A blocking server call, so this must run off the main thread.
        CommunityResultCompat<IdListAnswer> idResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization()
                .loadTrackIds()
        );

        // Outcome order: data means success, a NOT_LOGGED_IN error is reported as such, and any
        // other error or a null result falls through to NETWORK_ERROR.
        if (idResult != null && idResult.getData() != null) {
            IdListAnswer idAnswer = idResult.getData();

            // Remember: the ids are really just "OoiIds", not plain ids. The id thus consists of id and lastModifiedAt.
            List<ResultIdObject> ids = new ArrayList<>();

            for (IdObject ooi : idAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(ooi);
                // A fixed placeholder replaces a missing timestamp, so every ResultIdObject has a
                // non-null lastModifiedAt.
                if (lastModifiedAt == null) lastModifiedAt = "missing_timestamp";
                ids.add(new ResultIdObject(ooi.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        } else if (idResult != null && idResult.getError() != null) {
            if (idResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Loads the full tracks for one batch of ids in a single blocking request. Batch sizes
        // come from objectsBatchSize().
        CommunityResultCompat<List<Track>> objectsResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization()
                .loadTracks(ids)
        );

        if (objectsResult != null && objectsResult.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            long start = System.currentTimeMillis();
            // Both JSON forms are converted for the whole list at once, and the durations are
            // logged in milliseconds.
            List<ObjectNode> allObjectsAsJson = getDbJson().asJsons(objectsResult.getData());
            long end = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects back to json took " + (end - start));

            start = System.currentTimeMillis();
            List<ObjectNode> allObjectsAsSnippetJson = getDbJson().asSnippetJson(objectsResult.getData());
            end = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects to snippet-json took " + (end - start));

            // The i-th track is paired with the i-th element of each converted list, so both
            // conversions must keep the order and size of the input list.
            for (int i = 0; i < objectsResult.getData().size(); i++) {
                Track object = objectsResult.getData().get(i);
                resultObjects.add(new ResultObject(
                    object.getId(),
                    allObjectsAsJson.get(i),
                    allObjectsAsSnippetJson.get(i),
                    SyncUtils.getMetaLastModifiedAt(object)
                ));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

            return new SyncData<>(resultObjects, null);
        } else if (objectsResult != null && objectsResult.getError() != null) {
            // Only NOT_LOGGED_IN is passed on; every other failure becomes NETWORK_ERROR below.
            if (objectsResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        getSyncLogger().e(getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @androidx.annotation.WorkerThread
    @Override
    public SyncData<ResultObject> createObjectOnServer(
        @NonNull ObjectNode item,
        @NonNull String suggestedId
    ) {
        // The stored JSON is converted back to a Track first, because every check and
        // transformation below works on the typed object.
        Track track = getDbJson().fromJson(item, Track.class);

        // A null track and a track that is not syncable or not allowed to sync differ only in the
        // log message. Both return CONTINUE_WITH_OBJECT_ERROR.
        if (!SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            if (track == null) {
                getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(): track is null: " + item.toString());
            } else {
                getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(): track is not syncable: " + item.toString());
            }

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // A track that is neither the local user's own object nor without an author is rejected
        // with CONTINUE_BUT_REMOVE_OBJECT rather than the softer object error. Tracks with an
        // empty author pass this check.
        if (!repositoryManager.getUserProfile().isLocalUserObject(track) && !repositoryManager.utils().hasEmptyAuthor(track)) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(track) + "): removing" +
                    " object because it has" + "an invalid author set" + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The helper supplies the image lists to upload and later maps the server's images back
        // through createResultImages and createResultPrimaryImage.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), track);

        Meta.Builder metaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();
        // On create, the meta's externalInfo carries the local id to the server;
        // updateObjectOnServer clears it instead.
        final Meta newMeta = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(track)).build())
            .build();

        // Prepare the path to be uploaded. If we can't process the path, we can't upload the whole entry at this time
        TourPath safePath = SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath());
        if (safePath == null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(): track.path is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The path is flagged as modified only on create; updateObjectOnServer uploads the
        // prepared path as is.
        safePath = safePath.newBuilder().isModified(true).build();

        // Create a new track with "clean" meta and path and upload it
        track = track.newBuilder()
            .id(null)
            .set("localId", null)
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .images(imageUploadHelper.getUploadImages())
            .path(safePath)
            .meta(newMeta)
            .build();

        // By this point id and localId have been set to null on the track, so the uploaded JSON
        // carries no id.
        ObjectNode uploadJson = SyncUtils.asUploadJson(track);
        CommunityResultCompat<SyncAnswer> answer = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().createTrack(uploadJson));

        // Outcome order: a returned object means success. Otherwise a request error is a session
        // error, and errors inside the answer are an API error. An answer with data but no object
        // and no errors falls through to NETWORK_ERROR.
        if (answer != null && answer.getData() != null && answer.getData().getObject() != null) {
            Track synchronizedObject = (Track) answer.getData().getObject();

            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + synchronizedObject.getId() + "): successfully created");

            // The stored copy takes its images from the helper's mapping of the server object, not
            // the server's image fields as returned.
            synchronizedObject = synchronizedObject.newBuilder()
                .images(imageUploadHelper.createResultImages(synchronizedObject))
                .primaryImage(imageUploadHelper.createResultPrimaryImage(synchronizedObject))
                .build();

            return new SyncData<>(
                new ResultObject(
                    synchronizedObject.getId(),
                    getDbJson().asJson(synchronizedObject),
                    getDbJson().asSnippetJson(synchronizedObject),
                    SyncUtils.getMetaLastModifiedAt(synchronizedObject)
                ),
                null
            );
        } else if (answer != null && answer.getError() != null) {
            // Unlike the fetch methods, an error other than NOT_LOGGED_IN becomes UNKNOWN_ERROR
            // here, not NETWORK_ERROR.
            SyncError error = SyncError.UNKNOWN_ERROR;

            if (answer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            }

            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(),
                "createObjectOnServer(): failed to upload: " + uploadJson);

            return new SyncData<>(null, error);
        } else if (answer != null && answer.getData() != null && answer.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(answer.getData()
                    .getErrors()
                    .toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(),
                "createObjectOnServer(): failed to upload: " + uploadJson);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(),
            getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Updates the given object on the server. See also {@link com.zendelix.sdk.api.sync.diff.SyncPatch}
     *
     * @param backendId     the backend id
     * @param item          the object that needs to be updated
     * @param appliedPatchs a list of patches that were applied to item
     * @param suggestedId   the suggested backend-id
     *
     * @return returns the updated object or an error
     */
    @NonNull
    @WorkerThread
    @Override
    public SyncData<ResultObject> updateObjectOnServer(
        @NonNull String backendId,
        @NonNull ObjectNode item,
        @Nullable List<SyncPatch> appliedPatchs,
        @NonNull String suggestedId
    ) {
        // Follows the same steps as createObjectOnServer, with four differences: there is no
        // author check, the id is kept and only localId is nulled, externalInfo is cleared, and
        // the path is not flagged as modified.
        Track track = getDbJson().fromJson(item, Track.class);

        if (!SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): track is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), track);

        Meta.Builder metaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();
        // externalInfo is cleared so the upload carries no local-id reference; create is where it
        // is set.
        final Meta newMeta = metaBuilder.externalInfo(null).build();

        // Without a usable path the track is skipped for now, as on create.
        TourPath safePath = SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath());
        if (safePath == null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): track.path is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Create a new track with "clean" meta and path and upload it
        track = track.newBuilder()
            .set("localId", null)
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .images(imageUploadHelper.getUploadImages())
            .path(safePath)
            .meta(newMeta)
            .build();

        ObjectNode uploadJson = SyncUtils.asUploadJson(track);
        // The server object is addressed by backendId in the request, separately from the id field
        // inside the uploaded JSON.
        CommunityResultCompat<SyncAnswer> answer = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().updateTrack(backendId, uploadJson));

        // The outcome order and error mapping match createObjectOnServer, including the
        // fall-through to NETWORK_ERROR for an answer that has no object and no errors.
        if (answer != null && answer.getData() != null && answer.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully updated");

            Track synchronizedObject = (Track) answer.getData().getObject();

            synchronizedObject = synchronizedObject.newBuilder()
                .images(imageUploadHelper.createResultImages(synchronizedObject))
                .primaryImage(imageUploadHelper.createResultPrimaryImage(synchronizedObject))
                .build();

            return new SyncData<>(
                new ResultObject(
                    synchronizedObject.getId(),
                    getDbJson().asJson(synchronizedObject),
                    getDbJson().asSnippetJson(synchronizedObject),
                    SyncUtils.getMetaLastModifiedAt(synchronizedObject)
                ),
                null
            );
        } else if (answer != null && answer.getError() != null) {
            SyncError error = SyncError.UNKNOWN_ERROR;

            if (answer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            }

            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(),
                "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadJson);

            return new SyncData<>(null, error);
        } else if (answer != null && answer.getData() != null && answer.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(answer
                    .getData()
                    .getErrors()
                    .toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(),
                "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadJson);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(),
            getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Deletes the given object on the server
     *
     * @param id   the object id
     * @param item the object that needs to be deleted (may be null)
     *
     * @return returns the DELETED object (or an error)
     */
    @NonNull
    @WorkerThread
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(
        @NonNull String id,
        @Nullable ObjectNode item
    ) {
        // A blocking delete by the given id. Success needs non-null data, which here is Kotlin's
        // Unit.
        CommunityResultCompat<Unit> answer = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().deleteTrack(id));

        if (answer != null && answer.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted");
            // The DeleteResultObject carries only the deleted id, with null for its second field.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (answer != null && answer.getError() != null && answer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(),
            getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Handles the given queue items. Tracks need no special handling, so this always returns null.
     *
     * @param tag   the tag describing the queue set
     * @param id    the object's id
     * @param items the queue items
     *
     * @return null, as no handling takes place
     */
    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> items) {
        return null;
    }

    /**
     * See {@link #loadTrackSnippets(TracksRepositoryQuery, CachingOptions)}
     */
    @NonNull
    public BaseRequest<Integer> loadTrackCount(
        @NonNull TracksRepositoryQuery query, @Nullable CachingOptions cachingOptions
    ) {
        // The count is the size of the id list that loadIds returns for the query; a null response
        // or null id list counts as 0.
        BaseRequest<IdListResponse> idRequest = loadIds(query, cachingOptions);

        return new TransformRequest<IdListResponse, Integer>(idRequest) {
            @Nullable
            @Override
            public Integer to(@Nullable IdListResponse syncResponse) {
                return syncResponse != null && syncResponse.getIds() != null ?
                    syncResponse.getIds().size() : 0;
            }
        };
    }

    /**
     * See {@link #loadTrackSnippets(TracksRepositoryQuery, CachingOptions)}
     */
    @NonNull
    public PageableRequest<TrackSnippet> loadTrackSnippets(
        @NonNull TracksRepositoryQuery query
    ) {
        return loadTrackSnippets(query, null);
    }

    /**
     * Retrieves a list of tracks that match the given query params.
     *
     * @param query          query and filter params
     * @param cachingOptions additional caching options
     *
     * @return the list of tracks
     */
    @NonNull
    public PageableRequest<TrackSnippet> loadTrackSnippets(
        @NonNull final TracksRepositoryQuery query,
        @Nullable final CachingOptions cachingOptions
    ) {
        // Each page first loads one block of matching ids through newBlockQuery(offset, count),
        // then resolves those ids to snippets. Both steps use the same cachingOptions.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            /* List:IDs => ResultRequest(List:TracksSnippets) */
            idList -> getOA().contents().loadTrackSnippets(idList, cachingOptions),
            /* PagedRequest: totalCount+IdList ==> offset+count */
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions)
        );
    }

    /**
     * See {@link #loadTracks(TracksRepositoryQuery, CachingOptions)}
     */
    @NonNull
    public PageableRequest<Track> loadTracks(@NonNull TracksRepositoryQuery query) {
        return loadTracks(query, null);
    }

    /**
     * Retrieves a list of tracks that match the given query params.
     *
     * @param query          query and filter params
     * @param cachingOptions additional caching options
     *
     * @return the list of tracks
     */
    @NonNull
    public PageableRequest<Track> loadTracks(@NonNull final TracksRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // Same paging as loadTrackSnippets, except that each block of ids resolves to full Track
        // objects.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            /* List:IDs => ResultRequest(List:Tracks) */
            idList -> getOA().contents().loadTracks(idList, cachingOptions),
            /* PagedRequest: totalCount+IdList ==> offset+count */
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions)
        );
    }

    /**
     * Convenience method to set isAllowedToSync to true for all tracks except the given ones in localId/backendId
     */
    @NonNull
    @MainThread
    public BaseRequest<Unit> setAllAllowedToSyncExcept(String... ids) {
        // Each excluded id is listed under both localId and backendId, so an id is skipped
        // whichever of the two it matches.
        Map<String, Set<String>> noneOfStringProperties = new LinkedHashMap<>();

        if (ids != null && ids.length > 0) {
            Set<String> idsAsSet = new HashSet<>(Arrays.asList(ids));
            // Null ids are dropped. If nothing remains, or no ids were passed, no exclusion is
            // added and every track that is not allowed to sync is updated.
            CollectionUtils.removeNulls(idsAsSet);

            if (!idsAsSet.isEmpty()) {
                noneOfStringProperties.put("localId", idsAsSet);
                noneOfStringProperties.put("backendId", idsAsSet);
            }
        }

        // Selects only tracks whose stored json.isAllowedToSync is false; tracks where it is
        // already true are never loaded.
        SyncEngineObjectStoreQuery storeQuery = SyncEngineObjectStoreQuery.builder()
            .falseBooleanProperties(CollectionUtils.wrapInSet(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")))
            .noneOfStringProperties(noneOfStringProperties)
            .build();

        // The store is queried synchronously at this point, so the set of tracks is fixed when
        // this method is called.
        List<SyncEngineObjectStoreQueryResult> results = getSyncEngine().query(storeQuery);
        List<BaseRequest<Track>> updateRequests = new ArrayList<>();

        for (SyncEngineObjectStoreQueryResult result : results) {
            // Each track is loaded again by its local id, and the flag is checked once more on
            // that loaded copy before any update.
            BaseRequest<Track> updateRequest = new ChainedRequest<Track, Track>(load(result.getString("localId"))) {

                @NonNull
                @Override
                public BaseRequest<Track> with(@Nullable Track track) {
                    // A track already allowed to sync when loaded is passed through without an
                    // update call, as is a track that could not be loaded.
                    if (track == null || SyncUtils.isAllowedToSync(track)) {
                        return new ResultRequest<>(track);
                    }

                    // The flag is set on a copy, and the repository's update(...) request writes
                    // the copy back.
                    Track updatedTrack = SyncUtils.setIsAllowedToSync(track.newBuilder(), true).build();
                    return TracksRepository.this.update(updatedTrack);
                }
            };

            updateRequests.add(updateRequest);
        }

        // The per-track requests are combined by the util's iterative helper into the single
        // request that is returned; an empty list is passed when no track matched.
        return getOA().util().iterative(updateRequests);
    }

}

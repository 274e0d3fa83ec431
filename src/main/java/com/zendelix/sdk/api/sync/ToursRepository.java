/*
 * Keeps tours in a local store run by the sync engine and mirrors them to the community backend.
 * Local create and update calls stamp the meta timestamps, write full and snippet JSON through the
 * sync engine, and then broadcast the change. The sync engine in turn calls the fetch, create,
 * update and delete hooks here. Those hooks convert between stored JSON and Tour objects, prepare
 * images and paths for upload, and map each backend answer to a SyncError. loadCachedIds splits
 * the cached ids into plans and other tours in memory, and the count methods read that split. The
 * other public methods build chained requests for paged queries, GPX import and export, and
 * turning a local track into a new tour.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Repository implementation for Tours.
 */
public class ToursRepository
        extends Repository<Tour> {

    /**
     * Bundle key that newItem reads for the title. If the key is absent or the bundle is null, the
     * new tour has a null title.
     */
    public static final String ARG_TITLE = "title";

    /**
     * Bundle key for the category id. newItem falls back to DEFAULT_CATEGORY_ID when the key is
     * absent or the bundle is null.
     */
    public static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Bundle key for the category title. newItem falls back to an empty string, not null, when it
     * is missing.
     */
    public static final String ARG_CATEGORY_TITLE = "category_title";

    /**
     * Bundle key for a boolean. When it is true, newItem gives the tour the PLAN label, and
     * loadCachedIds later uses that label to count the item as a plan instead of a tour.
     */
    public static final String ARG_IS_PLAN = "is_plan";

    /**
     * If present, sets whether the new tour is allowed to sync.
     */
    public static final String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    /**
     * Category id that newItem uses whenever no ARG_CATEGORY_ID value is supplied.
     */
    public static final String DEFAULT_CATEGORY_ID = "5143";

    /**
     * The two batch sizes that objectsBatchSize chooses between, based on how much heap is free
     * when it is called.
     */
    private static final int HIGH_BATCH_SIZE = 50;
    private static final int LOW_BATCH_SIZE = 25;

    /**
     * Id split built by loadCachedIds. Plans hold the backendId of each stored record labelled
     * PLAN, and tours hold the remaining cached ids. A null set means not loaded, which makes the
     * count methods reload it first.
     */
    private Set<String> mCachedTourIds, mCachedPlanIds;

    /**
     * Registers the repository under Type.TOURS. That type feeds SyncEngine.generateId in newItem
     * and the identifier prefix of every log line here.
     */
    public ToursRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.TOURS, syncLogger);
    }

    /**
     * Only builds the tour in memory and returns it. Nothing here writes to the sync engine;
     * storing the tour is left to createBlocking or create.
     */
    @Override
    @Nullable
    public Tour newItem(Bundle args) {
        // Each argument is read separately with its own fallback. A null bundle therefore gives no
        // title, the default category id, an empty category title and no plan label.
        String title = (args != null) ? args.getString(ARG_TITLE) : null;
        String categoryId = (args != null) ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String categoryTitle = (args != null) ? args.getString(ARG_CATEGORY_TITLE, "") : "";
        boolean isPlan = (args != null) && args.getBoolean(ARG_IS_PLAN, false);
        // Plans carry exactly the PLAN label. Ordinary tours get null labels, not an empty list.
        List<Label> labels = (isPlan) ? CollectionUtils.wrap(Label.PLAN) : null;
        // The generated local id is set both as the object id and as the localId property. Later
        // code reads it back through SyncUtils.getLocalId.
        String localId = SyncEngine.generateId(getType());

        // The category is always typed as a tour, and the meta starts in workflow state NEW with
        // no timestamp. createBlocking adds the timestamp later.
        Tour.Builder builder = Tour.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(Category.builder().id(categoryId).title(categoryTitle).ooiType(OoiType.TOUR).build())
                .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
                .labels(labels);

        // The flag is written only when the key is present. Tours created without the key carry no
        // explicit allowed-to-sync value from this method.
        if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            SyncUtils.setIsAllowedToSync(builder, args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        return builder.build();
    }

    /**
     * Saves a new tour synchronously. Input that fails SyncUtils.isSyncable returns null without
     * touching storage. Otherwise the timestamps are set, both JSON forms are written, and on
     * success the cached ids are refreshed and a create broadcast goes out with the local and
     * backend ids.
     */
    @Nullable
    @Override
    public Tour createBlocking(Tour data) {
        if (!SyncUtils.isSyncable(data)) {
            return null;
        }

        // A single timestamp is reused for createdAt, lastModifiedAt and the engine call, so all
        // three carry exactly the same value.
        String now = TimestampUtils.iso8601Timestamp();

        // Existing meta and timestamp fields survive through newBuilder, and only the two dates
        // are overwritten. A missing meta or timestamp starts from an empty builder.
        Meta meta = ((data.getMeta() != null) ? data.getMeta().newBuilder() : Meta.builder())
                .timestamp(
                        (data.getMeta() != null && data.getMeta().getTimestamp() != null
                                ? data.getMeta().getTimestamp().newBuilder()
                                : Timestamp.builder()
                        )
                                .createdAt(now)
                                .lastModifiedAt(now)
                                .build()
                )
                .build();

        Tour savedTour = data.newBuilder()
                .meta(meta)
                .build();

        // Full JSON and snippet JSON are stored side by side. A null result makes the method
        // return null, with no cache refresh and no broadcast.
        ObjectNode result = getSyncEngine().create(
                null,
                getDbJson().asJson(savedTour),
                getDbJson().asSnippetJson(savedTour),
                now
        );

        Tour resultObject = null;
        if (result != null) {
            // The returned object is decoded from the stored JSON that the engine hands back, not
            // taken from the tour that was passed in.
            resultObject = getDbJson().fromJson(result, Tour.class);
        }

        if (resultObject != null) {
            // The cached ids are refreshed here on create, but updateBlocking does not refresh
            // them.
            refreshCachedIds();
            sendCreateBroadcast(
                    SyncUtils.getLocalId(resultObject),
                    SyncUtils.getBackendId(resultObject)
            );
        }

        return resultObject;
    }

    /**
     * Counterpart of createBlocking for an existing tour. Only lastModifiedAt is refreshed, so
     * createdAt keeps its stored value. The record is addressed by the tour's local id, and a
     * successful write sends an update broadcast without refreshing the cached ids.
     */
    @Nullable
    @Override
    public Tour updateBlocking(Tour data) {
        if (!SyncUtils.isSyncable(data)) {
            return null;
        }

        String now = TimestampUtils.iso8601Timestamp();

        Meta meta = ((data.getMeta() != null) ? data.getMeta().newBuilder() : Meta.builder())
                .timestamp(
                        (data.getMeta() != null && data.getMeta().getTimestamp() != null
                                ? data.getMeta().getTimestamp().newBuilder()
                                : Timestamp.builder()
                        )
                                .lastModifiedAt(now)
                                .build()
                )
                .build();

        Tour savedTour = data.newBuilder()
                .meta(meta)
                .build();

        // The local id read from the tour chooses which stored record is replaced. A null result
        // ends the method with null and no broadcast.
        ObjectNode result = getSyncEngine().update(
                SyncUtils.getLocalId(savedTour),
                getDbJson().asJson(savedTour),
                getDbJson().asSnippetJson(savedTour)
        );

        Tour resultObject = null;
        if (result != null) {
            resultObject = getDbJson().fromJson(result, Tour.class);
        }

        if (resultObject != null) {
            sendUpdateBroadcast(
                    SyncUtils.getLocalId(resultObject),
                    SyncUtils.getBackendId(resultObject)
            );
        }

        return resultObject;
    }

    @NonNull
    @Override
    public Class<Tour> getObjectClass() {
        return Tour.class;
    }

    /**
     * Delegates to the shared generator, which builds category suggestions from the id list and
     * the query.
     */
    @Nullable
    @Override
    public List<FilterSuggestion> generateSuggestions(IdListResponse idListResponse, RepositoryQuery query) {
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), idListResponse, query);
    }

    /**
     * Returns null for every tag, so no queued tour entry produces a SyncError in this repository.
     */
    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localId, @Nullable List<ObjectNode> extras) {
        return null;
    }

    /**
     * Marks all objects that are not allowed to sync as allowed to sync, except the ones with the passed
     * local or backend ids.
     */
    public BaseRequest<Unit> setAllAllowedToSyncExcept(@NonNull String... ids) {
        // Excluded ids are matched against both localId and backendId, so callers may pass either
        // form in the same call.
        Map<String, Set<String>> noneOfStringProperties = new LinkedHashMap<>();
        if (ids != null && ids.length > 0) {
            Set<String> idSet = new HashSet<>(Arrays.asList(ids));
            // Null entries are dropped. If only nulls were passed, the exclusion map stays empty
            // and every disallowed tour is selected.
            CollectionUtils.removeNulls(idSet);
            if (!idSet.isEmpty()) {
                noneOfStringProperties.put("localId", idSet);
                noneOfStringProperties.put("backendId", idSet);
            }
        }

        // Selects stored records whose json.isAllowedToSync is false and whose localId and
        // backendId are both outside the excluded set.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(
                        CollectionUtils.wrapInSet(
                                String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")
                        )
                )
                .noneOfStringProperties(noneOfStringProperties)
                .build();

        List<SyncEngineObjectStoreQueryResult> queryResult = getSyncEngine().query(query);

        List<BaseRequest<Tour>> requests = new ArrayList<>();

        // Each match becomes a chained request. It first loads the full tour by its local id, and
        // only then decides whether an update is needed.
        for (final SyncEngineObjectStoreQueryResult result : queryResult) {
            requests.add(
                    new ChainedRequest<Tour, Tour>(load(result.getString("localId"))) {
                        @Override
                        public BaseRequest<Tour> with(@Nullable Tour resultTour) {
                            // A tour that is already allowed when it loads is passed through as a
                            // ready result, without an update.
                            if (SyncUtils.isAllowedToSync(resultTour)) {
                                return new ResultRequest<>(resultTour);
                            }

                            // Only the allowed-to-sync flag changes. All other fields are carried
                            // over by newBuilder.
                            Tour changedTour = SyncUtils.setIsAllowedToSync(resultTour.newBuilder(), true).build();

                            // The changed tour is saved through this repository's own update
                            // request.
                            return ToursRepository.this.update(changedTour);
                        }
                    }
            );
        }

        // Runs all the per-tour requests through the util iterative helper. The combined request
        // yields Unit, not the tours. With no matches the list is empty.
        return getOA().util().iterative(requests);
    }

    /**
     * Prefers the in-memory id set and reloads only when it has not been loaded yet.
     */
    public int getTourCount() {
        return getTourCount(true);
    }

    /**
     * Load the count of cached tours, without making a network request.
     *
     * @param fromMemory Count the items as they are cached in memory -> faster; {@code false} to load
     *                   the tours from the persistent store and count again.
     * @return The number of tours in this repository
     */
    public int getTourCount(boolean fromMemory) {
        // A null set, or fromMemory false, triggers a reload before counting. With fromMemory true
        // and a loaded set, no store access happens.
        if (mCachedTourIds == null || !fromMemory) {
            refreshCachedIds();
        }

        // Zero is returned when the set is still null. loadCachedIds leaves both sets null when
        // the store has no ids.
        return (mCachedTourIds != null) ? mCachedTourIds.size() : 0;
    }

    @NonNull
    public BaseRequest<Integer> getTourCountRequest() {
        // Uses the in-memory set when caching and loading allow it.
        return getTourCountRequest(true);
    }

    /**
     * Load the count of cached tours, without making a network request.
     *
     * @param fromMemory Count the items as they are cached in memory -> faster; {@code false} to load
     *                   the tours from the persistent store and count again.
     * @return The future which will eventually contain the number of tours in this repository.
     */
    @NonNull
    public BaseRequest<Integer> getTourCountRequest(boolean fromMemory) {
        // Gives an immediately finished result only when in-memory caching is on, fromMemory is
        // true and the set is loaded. Otherwise the synchronous count, including any reload, is
        // wrapped in a block request and runs when that request runs.
        if (shouldCacheIdsInMemory() && fromMemory && mCachedTourIds != null) {
            return RequestFactory.createResultRequest(mCachedTourIds.size());
        }

        return getOA().util().block(
                () -> getTourCount(fromMemory)
        );
    }


    /**
     * Same as getTourCount, but for the plan set.
     */
    public int getPlanCount() {
        return getPlanCount(true);
    }

    /**
     * Load the count of cached plans, without making a network request.
     *
     * @param fromMemory Count the items as they are cached in memory -> faster; {@code false} to load
     *                   the plans from the persistent store and count again.
     * @return The number of plans in this repository
     */
    public int getPlanCount(boolean fromMemory) {
        // A null plan set, or fromMemory false, triggers a reload before counting.
        if (mCachedPlanIds == null || !fromMemory) {
            refreshCachedIds();
        }

        // Zero when the plan set is still null after the refresh attempt.
        return (mCachedPlanIds != null) ? mCachedPlanIds.size() : 0;
    }

    @NonNull
    public BaseRequest<Integer> getPlanCountRequest() {
        return getPlanCountRequest(true);
    }

    /**
     * Load the count of cached plans, without making a network request.
     *
     * @param fromMemory Count the items as they are cached in memory -> faster; {@code false} to load
     *                   the plans from the persistent store and count again.
     * @return The future which will eventually contain the number of plans in this repository.
     */
    @NonNull
    public BaseRequest<Integer> getPlanCountRequest(boolean fromMemory) {
        // Same shortcut rule as getTourCountRequest: caching on, fromMemory true and a loaded plan
        // set give a ready result, and anything else counts inside a block request.
        if (shouldCacheIdsInMemory() && fromMemory && mCachedPlanIds != null) {
            return RequestFactory.createResultRequest(mCachedPlanIds.size());
        }

        return getOA().util().block(
                () -> getPlanCount(fromMemory)
        );
    }

    /**
     * Returns the ids of the tour objects and their last date.
     *
     * @return The ids with their last modification date
     */
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads the backend id list synchronously. Each id is paired with its meta lastModifiedAt
        // so the sync engine can compare it with local copies.
        CommunityResultCompat communityResult =
                CommunityResultCompat.fromRequestSync(
                        getOA().communityX().synchronization().loadTourIds()
                );

        if (communityResult != null && communityResult.getData() != null) {
            // A result with data is assumed to hold an IdListAnswer; the cast relies on
            // loadTourIds answering with that type.
            IdListAnswer answer = (IdListAnswer) communityResult.getData();
            List<ResultIdObject> ids = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {
                String metaLastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // A missing timestamp becomes a fixed placeholder string, so every ResultIdObject
                // carries a non-null date.
                if (metaLastModifiedAt == null) {
                    metaLastModifiedAt = "missing_timestamp";
                }

                ids.add(new ResultIdObject(idObject.getId(), metaLastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        }

        // Only NOT_LOGGED_IN is passed on as its own error. Any other error, a null result, or a
        // result without data falls through to NETWORK_ERROR.
        if (communityResult != null && communityResult.getError() != null) {
            if (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Fetch the corresponding tours from the server.
     *
     * @param ids The ids of the tours to fetch
     * @return The tours needed to perform the sync
     */
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Downloads the requested tours synchronously and converts them into ResultObjects for the
        // sync engine.
        CommunityResultCompat communityResult =
                CommunityResultCompat.fromRequestSync(
                        getOA().communityX().synchronization().loadTours(ids)
                );

        if (communityResult != null && communityResult.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            long before = System.currentTimeMillis();
            // Full JSON and snippet JSON are each converted as whole lists, and the loop pairs
            // them by index. This requires both conversions to return one entry per tour, in the
            // same order as the input list. The elapsed times are only logged.
            List<ObjectNode> objectNodes = getDbJson().asJsons((List<Tour>) communityResult.getData());
            long after = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects back to json took " + (after - before));

            before = System.currentTimeMillis();
            List<ObjectNode> snippetJsons = getDbJson().asSnippetJson((List<Tour>) communityResult.getData());
            after = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Converting objects to snippet-json took " + (after - before));

            for (int i = 0; i < ((List<Tour>) communityResult.getData()).size(); i++) {
                Tour tour = ((List<Tour>) communityResult.getData()).get(i);

                // Each ResultObject carries the backend id, both JSON forms and the meta
                // lastModifiedAt. For example, three downloaded tours yield three objects, matched
                // position by position.
                resultObjects.add(new ResultObject(tour.getId(), objectNodes.get(i), snippetJsons.get(i), SyncUtils.getMetaLastModifiedAt(tour)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");

            return new SyncData<>(resultObjects, null);
        }

        // Only NOT_LOGGED_IN gets its own error. Everything else is reported as NETWORK_ERROR with
        // the requested ids in the log.
        if (communityResult != null && communityResult.getError() != null) {
            if (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");

                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Create a tour at the backend, return a {@link SyncError} representing the state of the
     * backend call and the result of the call ({@link ResultObject}).
     *
     * @param objectNode The object to create at the backend
     * @param localId    The local id to set at the new object
     * @return The data of the call wrapped in a {@link SyncError}
     */
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectNode, @NonNull String localId) {
        // Rebuilds a typed Tour from the stored JSON, so the checks and upload preparation below
        // work on fields, not raw nodes.
        Tour tour = getDbJson().fromJson(objectNode, Tour.class);

        // A tour that is not syncable or not allowed to sync is skipped with
        // CONTINUE_WITH_OBJECT_ERROR before any network call.
        if (!SyncUtils.isSyncable(tour) || !SyncUtils.isAllowedToSync(tour)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): tour is not valid: " + objectNode.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        // A tour that is not the local user's object is removed through CONTINUE_BUT_REMOVE_OBJECT
        // unless its author is empty. Only the user's own tours and authorless tours go on to
        // upload.
        if (!manager.getUserProfile().isLocalUserObject(tour) && !manager.utils().hasEmptyAuthor(tour)) {
            getSyncLogger().e(
                    getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(tour) + "): removing object because it has"
                            + "an invalid author set" + objectNode.toString()
            );

            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The same helper instance supplies the upload image forms now and later builds the result
        // images from the backend answer, so it must live across the whole call.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), tour);

        // The local id is written into externalInfo of the uploaded copy, so the backend object
        // carries a link to the local record.
        Meta uploadMeta = ((tour.getMeta() != null) ? tour.getMeta().newBuilder() : Meta.builder())
                .externalInfo(
                        // Keep the local id in the external info of the uploaded object
                        IdObject.builder()
                                .id(SyncUtils.getLocalId(tour))
                                .build()
                )
                .build();

        TourPath tourPath = tour.getPath();

        // Only a modified path is run through preparePathForUpload. A null preparation aborts this
        // object with CONTINUE_WITH_OBJECT_ERROR, and an unmodified path is sent as stored.
        if (tourPath.isModified()) {
            TourPath preparedPath = SyncUtils.preparePathForUpload(getOA().getContext(), tour.getPath());
            if (preparedPath == null) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): tour.path is not valid: " + objectNode.toString());

                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            tourPath = preparedPath.newBuilder()
                    .isModified(true)
                    .build();
        }

        // The current summary is set again on the path meta with the true flag. The path is then
        // marked modified in every case, so each created tour is sent with isModified true.
        TourPath.Meta pathMeta = tourPath.getMeta().newBuilder()
                .summary(tourPath.getMeta().getSummary(), true)
                .build();

        tourPath = tourPath.newBuilder()
                .isModified(true)
                .meta(pathMeta)
                .build();

        // The upload copy has its id and localId cleared, its images replaced by the helper's
        // upload forms, and the prepared path and externalInfo meta applied.
        Tour tourToUpload = tour.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(tourPath)
                .meta(uploadMeta)
                .build();

        ObjectNode uploadObjectNode = SyncUtils.asUploadJson(tourToUpload);

        CommunityResultCompat communityResult =
                CommunityResultCompat.fromRequestSync(
                        getOA().communityX().synchronization().createTour(uploadObjectNode)
                );

        // Success needs both data and a returned object. The saved copy swaps in images and a
        // primary image rebuilt by the helper from the backend tour before both JSON forms are
        // produced.
        if (communityResult != null && communityResult.getData() != null && ((SyncAnswer) communityResult.getData()).getObject() != null) {
            Tour resultTour = (Tour) ((SyncAnswer) communityResult.getData()).getObject();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + resultTour.getId() + "): successfully created");

            Tour savedTour = resultTour.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultTour))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultTour))
                    .build();

            return new SyncData<>(
                    new ResultObject(savedTour.getId(), getDbJson().asJson(savedTour), getDbJson().asSnippetJson(savedTour), SyncUtils.getMetaLastModifiedAt(savedTour)),
                    null);
        }

        if (communityResult != null && communityResult.getError() != null) {
            // Any session-level error maps to NOT_LOGGED_IN or, for all other kinds,
            // UNKNOWN_ERROR. The upload JSON is logged for diagnosis.
            SyncError syncError = (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadObjectNode);

            return new SyncData<>(null, syncError);
        }

        // Reached when data arrived without an object. If the answer lists API errors, the result
        // is CREATE_OR_UPDATE_ON_SERVER_FAILED.
        if (communityResult != null && communityResult.getData() != null && ((SyncAnswer) communityResult.getData()).getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(((SyncAnswer) communityResult.getData()).getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadObjectNode);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // All other outcomes end here as NETWORK_ERROR. This includes a null result, and an answer
        // that has data but neither an object nor errors.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Update a tour at the backend, return a {@link SyncError} representing the state of the backend
     * call and the result of the call ({@link ResultObject}).
     *
     * @param backendId  The backend id of the object to update
     * @param objectNode The object to update at the backend
     * @param patch      The diff between previously uploaded version and the current version, only used
     *                   for pre-conflict resolution and can be {@code null}
     * @param localId    The local id of the resource which is updated at the backend
     * @return The data of the call wrapped in a {@link SyncError}
     */
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode objectNode, @Nullable List<SyncPatch> patch, @NonNull String localId) {
        // Follows the same flow as createObjectOnServer, but sends a PUT-style update for an
        // existing backend id.
        Tour tour = getDbJson().fromJson(objectNode, Tour.class);

        // Invalid or disallowed tours are skipped with CONTINUE_WITH_OBJECT_ERROR before any
        // upload work starts.
        if (!SyncUtils.isSyncable(tour) || !SyncUtils.isAllowedToSync(tour)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): tour is not valid: " + objectNode.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), tour);

        // externalInfo is cleared on update, whereas create writes the local id into it.
        Meta uploadMeta = ((tour.getMeta() != null) ? tour.getMeta().newBuilder() : Meta.builder())
                .externalInfo(null)
                .build();

        // The backend id stays on the tour while localId is removed. The path is always run
        // through preparePathForUpload here, whether or not it is marked modified.
        Tour tourToUpload = tour.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .path(SyncUtils.preparePathForUpload(getOA().getContext(), tour.getPath()))
                .meta(uploadMeta)
                .build();

        ObjectNode uploadObjectNode = SyncUtils.asUploadJson(tourToUpload);

        CommunityResultCompat communityResult =
                CommunityResultCompat.fromRequestSync(
                        getOA().communityX().synchronization().updateTour(backendId, uploadObjectNode)
                );

        // On success the helper rebuilds the images from the backend tour, and the ResultObject is
        // keyed by the id the backend returned.
        if (communityResult != null && communityResult.getData() != null && ((SyncAnswer) communityResult.getData()).getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully updated");

            Tour resultTour = (Tour) ((SyncAnswer) communityResult.getData()).getObject();

            Tour savedTour = resultTour.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultTour))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultTour))
                    .build();

            return new SyncData<>(
                    new ResultObject(savedTour.getId(), getDbJson().asJson(savedTour), getDbJson().asSnippetJson(savedTour), SyncUtils.getMetaLastModifiedAt(savedTour)),
                    null);
        }

        // The session-error, API-error and fallback branches map results exactly as in
        // createObjectOnServer.
        if (communityResult != null && communityResult.getError() != null) {
            SyncError syncError = (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): session error: " + syncError.name());
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadObjectNode);

            return new SyncData<>(null, syncError);
        }

        if (communityResult != null && communityResult.getData() != null && ((SyncAnswer) communityResult.getData()).getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(((SyncAnswer) communityResult.getData()).getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadObjectNode);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Delete a tour at the backend, return a {@link SyncError} representing the state of the backend
     * call and the result of the call ({@link ResultObject}).
     *
     * @param uploadedId       The backend id of the object to update
     * @param lastUploadedData The last uploaded object data. Can be {@code null} if the object
     *                         was never successfully uploaded to the backend
     * @return The data of the call wrapped in a {@link SyncError}
     */
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String uploadedId, @Nullable ObjectNode lastUploadedData) {
        // Deletes by the uploaded backend id. lastUploadedData is not read.
        CommunityResultCompat communityResult =
                CommunityResultCompat.fromRequestSync(
                        getOA().communityX().synchronization().deleteTour(uploadedId)
                );

        // Any non-null data counts as success. The result pairs the uploaded id with a null second
        // value.
        if (communityResult != null && communityResult.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + uploadedId + "): successfully deleted");

            return new SyncData<>(new DeleteResultObject(uploadedId, null), null);
        }

        // Only NOT_LOGGED_IN is reported as its own error. Every other failure becomes
        // NETWORK_ERROR.
        if (communityResult != null && communityResult.getError() != null) {
            if (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + uploadedId + "): error NOT_LOGGED_IN");

                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + uploadedId + "): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * @return The sync strategies used for the fields of a tour
     */
    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // geoJson and track keep the newest version as a whole. List fields merge as sets, and
        // images merge by object id through ID_OBJECT_ARRAY_MERGE.
        final Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();

        mergeStrategies.put("geoJson", MergeStrategy.TAKE_NEWEST);
        mergeStrategies.put("track", MergeStrategy.TAKE_NEWEST);

        mergeStrategies.put("difficulties", MergeStrategy.SET_MERGE);
        mergeStrategies.put("exposition", MergeStrategy.SET_MERGE);
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        mergeStrategies.put("properties", MergeStrategy.SET_MERGE);
        mergeStrategies.put("seals", MergeStrategy.SET_MERGE);
        mergeStrategies.put("waypoints", MergeStrategy.SET_MERGE);

        return mergeStrategies;
    }

    /**
     * @return The batch size as a high value (= {@link #HIGH_BATCH_SIZE} if enough free memory is
     * left and {@link #LOW_BATCH_SIZE} if not.
     */
    @Override
    public int objectsBatchSize() {
        // Memory figures are in whole megabytes, truncated by integer division. Example: with max
        // 512 and used 300, free is 212, which is over 150 and about 41 percent of max, so the
        // batch is 50. With used 400, free is 112, so the batch is 25.
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long max = runtime.maxMemory() / 1024 / 1024;

        long free = max - used;
        // A floor in megabytes. The batch is large only when free memory exceeds this floor and is
        // also more than 25 percent of the maximum heap.
        long threshold = 150;

        boolean enoughMemory = free > threshold && (((double) free / (double) max) * 100) > 25;

        return enoughMemory ? HIGH_BATCH_SIZE : LOW_BATCH_SIZE;
    }

    @Override
    public Set<String> loadCachedIds() {
        // Takes the base class's id set and then splits it into plans and other tours. The base
        // set is returned unchanged.
        Set<String> localIds = super.loadCachedIds();

        // Reset cached data to load it again
        mCachedPlanIds = null;
        mCachedTourIds = null;

        // With no ids both sets stay null, so the count methods return zero.
        if (localIds == null || localIds.isEmpty()) {
            return localIds;
        }

        Map<String, Pair<String, Set<String>>> containedInStringProperties = new HashMap<>();
        // Matches records whose json.labels contains the raw PLAN value. The first element of the
        // pair is left null.
        containedInStringProperties.put("json.labels", Pair.create(null, CollectionUtils.wrapInSet(Label.PLAN.mRawValue)));

        // Only backendId is selected, so the plan set holds backend ids taken from the matching
        // records.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .selectedStringProperties(CollectionUtils.wrapInSet("backendId"))
                .containedInStringProperties(containedInStringProperties)
                .build();

        List<SyncEngineObjectStoreQueryResult> result = getSyncEngine().query(query);
        mCachedPlanIds = new HashSet<>();

        for (SyncEngineObjectStoreQueryResult planResult : result) {
            String id = planResult.getString("backendId");
            mCachedPlanIds.add(id);
        }

        // The tour set is the cached ids with the plan ids subtracted. For example, cached ids {a,
        // b, c} with plan ids {b} give tours {a, c}, a tour count of 2 and a plan count of 1.
        mCachedTourIds = CollectionUtils.subtraction(localIds, mCachedPlanIds);

        return localIds;
    }

    /**
     * Return a [PageableRequest] using the given {@link ToursRepositoryQuery} query parameter.
     *
     * @see #loadTourSnippets(ToursRepositoryQuery, CachingOptions)
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull ToursRepositoryQuery repositoryQuery) {
        // Same as the two-argument form, with no caching options.
        return loadTourSnippets(repositoryQuery, null);
    }

    /**
     * Return a [PageableRequest] using the given {@link ToursRepositoryQuery} query parameter.
     *
     * @return The tours snippet implied by the query
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull ToursRepositoryQuery repositoryQuery,
            @Nullable CachingOptions cachingOptions) {
        // Pages in two steps. The second lambda loads the ids for one block, and the first loads
        // snippets for those ids through the contents API. The query's mCount is handed to the
        // pager.
        return RequestFactory.createChainedPagerRequest(
                repositoryQuery.mCount,
                ids -> {
                    return getOA().contents()
                            .loadTourSnippets(ids, cachingOptions);
                },
                (skip, count) -> {
                    // Each page gets its own block query. For example, skip 20 and count 10 ask
                    // for the ids of results 21 to 30 of the same query.
                    ToursRepositoryQuery blockQuery = repositoryQuery.newBlockQuery(skip, count);

                    return loadIds(blockQuery, cachingOptions);
                });
    }

    /**
     * Return a [PageableRequest] using the given {@link ToursRepositoryQuery} query parameter.
     *
     * @see #loadTours(ToursRepositoryQuery, CachingOptions)
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull ToursRepositoryQuery repositoryQuery) {
        // Same as the two-argument form, with no caching options.
        return loadTours(repositoryQuery, null);
    }

    /**
     * Return a [PageableRequest] using the given {@link ToursRepositoryQuery} query parameter.
     *
     * @return The tours implied by the query
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull ToursRepositoryQuery repositoryQuery,
            @Nullable CachingOptions cachingOptions) {
        // Same two-step paging as loadTourSnippets, but each block of ids is turned into full Tour
        // objects.
        return RequestFactory.createChainedPagerRequest(
                repositoryQuery.mCount,
                ids -> {
                    return getOA().contents()
                            .loadTours(ids, cachingOptions);
                },
                (skip, count) -> {
                    ToursRepositoryQuery blockQuery = repositoryQuery.newBlockQuery(skip, count);

                    return loadIds(blockQuery, cachingOptions);
                });
    }

    /**
     * Return a {@link BaseRequest} using the given {@link ToursRepositoryQuery} query parameter.
     * This method loads only the tour ids of the match for the given query parameter and returns
     * the count of the tours.
     *
     * @return The tour count of the query
     */
    @NonNull
    public BaseRequest<Integer> loadTourCount(@NonNull ToursRepositoryQuery repositoryQuery,
            @Nullable CachingOptions cachingOptions) {
        // Only the id list is requested; no tour bodies are loaded.
        BaseRequest<IdListResponse> idListRequest =
                loadIds(repositoryQuery, cachingOptions);

        return new TransformRequest<IdListResponse, Integer>(idListRequest) {
            @Nullable
            @Override
            public Integer to(@Nullable IdListResponse idListResponse) {
                // The count is the size of the id list. A null response or a null id list counts
                // as zero.
                return (idListResponse != null && idListResponse.getIds() != null) ? idListResponse.getIds().size() : 0;
            }
        };
    }

    /**
     * Imports a GPX file as new tour. See {@link #importGPXTrack(Uri, boolean)}
     *
     * @param gpxFileUri The complete path to a GPX file, can also be a ContentURI
     * @return The session aware result object with the result, can contain an error if the import
     * failed
     */
    @NonNull
    public BaseRequest<GPXImport> importGPXTrack(@NonNull final Uri gpxFileUri) {
        // Defaults to saving the imported tour in this repository.
        return importGPXTrack(gpxFileUri, true);
    }

    /**
     * Export a GPX file of a tour as a file associated with this tour and returns the file via the
     * {@link GPXExport} result and {@link BaseRequest}.
     *
     * @param localOrBackendId The backend or local id the file should be generated of
     * @param targetFile       The target file, will be overwritten when not empty
     * @param type             The export type when creating the file
     * @return The session aware result object with the result, can contain an error if the export
     * failed
     */
    @NonNull
    public BaseRequest<GPXExport> exportGPXTrack(@NonNull String localOrBackendId,
            @NonNull File targetFile,
            @NonNull OoiType type) {
        // A null target gives an INVALID_FILE result straight away, with no network work.
        if (targetFile == null) {
            return new ResultRequest<>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }

        // Missing parent directories are created for a new file. The mkdirs result is not checked,
        // so a failure there shows up later as an IOException while writing, which maps to
        // UNKNOWN.
        if (!targetFile.exists()) {
            File parentFile = targetFile.getParentFile();

            if (parentFile != null) {
                parentFile.mkdirs();
            }
        }

        // A directory cannot be written as a GPX file, so it is rejected as INVALID_FILE.
        if (targetFile.isDirectory()) {
            return new ResultRequest<>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }

        BaseRequest<String> idRequest;

        // The export call takes a backend id, so a local id is mapped first inside a block
        // request. Anything other than exactly one mapped id resolves to null.
        if (SyncUtils.isLocalId(localOrBackendId)) {
            // Resolve local to backend id
            idRequest = getOA().util().block(
                    () -> {
                        List<String> mappedIds = RepositoryManager.instance(getOA().getContext())
                                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localOrBackendId));

                        if (mappedIds == null || mappedIds.size() != 1) {
                            return null;
                        }

                        // There is exactly one id, so this is okay
                        return mappedIds.get(0);
                    }
            );
        } else {
            // Assume already backend id
            idRequest = new ResultRequest<>(localOrBackendId);
        }

        return new ChainedOptionalRequest<String, GPXExport>(idRequest) {
            @NonNull
            @Override
            public BaseRequest<GPXExport> with(@Nullable final String backendId) {
                // A local id that could not be mapped is reported as UNSYNCED_CONTENT, and no
                // export request is made.
                if (backendId == null) {
                    return new ResultRequest<>(new GPXExport(null, GPXExport.Error.UNSYNCED_CONTENT));
                }

                return getOA().util().afterOptional(
                        JavaResult.from(getOA().communityX()
                                .gpx()
                                .exportTrack(backendId, type)),
                        gpxExport -> {
                            // Maps the export answer in order: a null result gives NETWORK_ERROR,
                            // missing data gives NOT_LOGGED_IN or UNKNOWN, and missing encoded
                            // content gives UNKNOWN.
                            CommunityResultCompat communityResult =
                                    (gpxExport != null) ? CommunityResultCompat.fromResult(gpxExport) : null;

                            if (communityResult == null) {
                                return new GPXExport(null, GPXExport.Error.NETWORK_ERROR);
                            }

                            GPXData gpxData = (GPXData) communityResult.getData();

                            if (gpxData == null) {
                                if (communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                                    return new GPXExport(null, GPXExport.Error.NOT_LOGGED_IN);
                                }

                                return new GPXExport(null, GPXExport.Error.UNKNOWN);
                            }

                            String encodedData = gpxData.getData();

                            if (encodedData == null) {
                                return new GPXExport(null, GPXExport.Error.UNKNOWN);
                            }

                            // The export data arrives Base64 encoded. The decoded bytes are copied
                            // into the target file, replacing any earlier contents.
                            byte[] bytes = Base64.decode(encodedData, Base64.DEFAULT);

                            // Any IOException while opening or copying becomes an UNKNOWN result.
                            // In that case the target file may already be created or partly
                            // written.
                            try (
                                    OutputStream outputStream = new FileOutputStream(targetFile);
                                    InputStream inputStream = new ByteArrayInputStream(bytes)) {

                                StreamUtils.copyStream(inputStream, outputStream);

                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return new GPXExport(null, GPXExport.Error.UNKNOWN);
                            }

                            // Success carries the written file and no error.
                            return new GPXExport(targetFile, null);
                        }
                );
            }
        };
    }

    /**
     * Imports a GPX file as new tour and returns the new tour via the {@link GPXImport} result and
     * {@link BaseRequest}.
     *
     * @param gpxFileUri  The complete path to a GPX file, can also be a ContentURI
     * @param pushAtOnce If {@code true}, save the imported tour in this repository -> default
     * @return The session aware result object with the result, can contain an error if the import
     * failed
     */
    @NonNull
    public BaseRequest<GPXImport> importGPXTrack(@NonNull final Uri gpxFileUri, boolean pushAtOnce) {
        // Reads the URI inside a block request. Unreadable content, a null byte array, a
        // SecurityException or an empty encoding all resolve to null, which the chain below
        // reports as INVALID_FILE.
        BaseRequest<GPXData> gpxDataRequest = getOA().util().block(
                () -> {
                    byte[] data;

                    // Security exceptions can be thrown by getBytesFromUri()
                    try {
                        data = StreamUtils.getBytesFromUri(getOA().getContext(), gpxFileUri);
                        if (data == null) {
                            return null;
                        }
                    } catch (SecurityException e) {
                        return null;
                    }

                    // The file bytes are Base64 encoded for upload, and the URI's last path
                    // segment is used as the file name.
                    String encodedGPXData = Base64.encodeToString(data, Base64.DEFAULT);

                    if (encodedGPXData == null || encodedGPXData.isEmpty()) {
                        return null;
                    }

                    GPXData gpxData = GPXData.builder()
                            .data(encodedGPXData)
                            .filename(gpxFileUri.getLastPathSegment())
                            .build();

                    return gpxData;
                }
        );

        return new ChainedOptionalRequest<GPXData, GPXImport>(gpxDataRequest) {
            @NonNull
            @Override
            public BaseRequest<GPXImport> with(@Nullable GPXData gpxData) {
                if (gpxData == null) {
                    return new ResultRequest<>(new GPXImport(null, GPXImport.Error.INVALID_FILE));
                }

                // The backend parses the GPX and answers with tour JSON.
                BaseRequest<JavaResult<ObjectNode>> gpxImportRequest =
                        JavaResult.from(getOA().communityX().gpx().importTrack(gpxData));

                return new ChainedOptionalRequest<JavaResult<ObjectNode>, GPXImport>(gpxImportRequest) {
                    @NonNull
                    @Override
                    public BaseRequest<GPXImport> with(@Nullable JavaResult<ObjectNode> importTrack) {
                        CommunityResultCompat importData =
                                CommunityResultCompat.fromResult(importTrack);

                        // A null result gives NETWORK_ERROR. So does a missing network connection
                        // at the moment the answer is handled, even if data did arrive.
                        if (importData == null || !ConnectivityHelper.isNetworkAvailable(getOA().getContext())) {
                            return new ResultRequest<>(new GPXImport(null, GPXImport.Error.NETWORK_ERROR));
                        }

                        // An answer without data is NOT_LOGGED_IN for a session error. Every other
                        // case is treated as a file the backend could not import.
                        if (importData.getData() == null) {
                            if (importData.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                                return new ResultRequest<>(new GPXImport(null, GPXImport.Error.NOT_LOGGED_IN));
                            }

                            return new ResultRequest<>(new GPXImport(null, GPXImport.Error.INVALID_FILE));
                        }

                        // The backend JSON is mapped to a Tour with the shared mapper. Tag
                        // properties are then generated from that tour and replace its existing
                        // properties.
                        Tour resultTour = ObjectMappers.getSharedMapper().convertValue(importData.getData(), Tour.class);

                        resultTour = resultTour.newBuilder()
                                .properties(Utils.generateTagsFor(getOA().getContext(), resultTour))
                                .build();

                        // With pushAtOnce, the tour is saved through create and the result wraps
                        // the saved tour. A null create request or a null saved tour gives
                        // UNKNOWN. Without pushAtOnce, the tour is returned unsaved.
                        if (pushAtOnce) {
                            BaseRequest<Tour> createRequest = create(resultTour);

                            if (createRequest != null) {
                                return new TransformOptionalRequest<Tour, GPXImport>(createRequest) {
                                    @Nullable
                                    @Override
                                    public GPXImport to(@Nullable Tour tour) {
                                        return (tour != null) ? new GPXImport(tour, null) : new GPXImport(null, GPXImport.Error.UNKNOWN);
                                    }
                                };
                            }

                            return new ResultRequest<>(new GPXImport(null, GPXImport.Error.UNKNOWN));
                        }

                        return new ResultRequest<>(new GPXImport(resultTour, null));
                    }
                };
            }
        };
    }

    /**
     * Imports a local track as a new tour and saves it in this repository.
     *
     * @param trackId The local track id
     * @return The {@link BaseRequest} to start the import in a background thread, the result will contain a tour object.
     */
    @NonNull
    public BaseRequest<Tour> importTrack(@NonNull String trackId) {
        // Loads the local track through the tracks repository. A missing track or a missing path
        // ends the chain with NoResultException.
        BaseRequest<Track> trackRequest = RepositoryManager.instance(getOA().getContext()).getTracks().load(trackId);

        // Chain the mapping of the track to a tour
        ChainedOptionalRequest<Track, Tour> chainedRequest = new ChainedOptionalRequest<Track, Tour>(trackRequest) {
            @Override
            public BaseRequest<Tour> with(@Nullable Track track) {
                if (track == null) {
                    return RequestFactory.createResultRequest(new NoResultException("importTrack: Failed to load local track object"));
                }

                TourPath path = track.getPath();
                if (path == null) {
                    return RequestFactory.createResultRequest(new NoResultException("importTrack: Local track object is invalid and has no 'path'"));
                }

                // Do all the work in a block request, so it will not be done when calling importTrack
                return getOA().util().block(
                        () -> {
                            // Each feature of a segment's main collection is simplified and
                            // becomes one LineString feature. Segments without a main collection
                            // are left out of the new path.
                            List<Segment> simplifiedSegmentList = new ArrayList<>();

                            for (Segment segment : path.getSegments()) {
                                GeoJsonFeatureCollection mainCollection = segment.getMain();

                                if (mainCollection == null) {
                                    continue;
                                }

                                List<GeoJsonFeature> simplifiedFeatureList = new ArrayList<>();

                                for (GeoJsonFeature feature : mainCollection.getFeatures()) {
                                    List simplifiedCoordinates = GeoJsonSimplification.simplify(feature.joinedCoordinates());
                                    LineString lineString = LineString.builder().coordinates(simplifiedCoordinates).build();

                                    simplifiedFeatureList.add(lineString.asFeature());
                                }

                                // The collection and segment keep their other fields through
                                // newBuilder; only the features and the main collection change.
                                GeoJsonFeatureCollection simplifiedMain = mainCollection.newBuilder()
                                        .features(simplifiedFeatureList)
                                        .build();

                                simplifiedSegmentList.add(
                                        segment.newBuilder()
                                                .from(simplifiedMain)
                                                .build()
                                );
                            }

                            // Select the simplified segments, but keep the original track id and summary
                            TourPath simplifiedPath = TourPath.builder()
                                    .segments(simplifiedSegmentList)
                                    .meta(
                                            path.getMeta().newBuilder()
                                                    .originalTourId(trackId)
                                                    .build()
                                    )
                                    .build();

                            // Length and the four elevation values are rounded to whole numbers.
                            // For example, a length of 1234.6 becomes 1235, while the duration is
                            // copied as is.
                            TourPathSummary simplifiedSummary = simplifiedPath.getMeta().getSummary();

                            // Extract the metrics out of the resampled (= simplified) path summary
                            Metrics simplifiedMetrics = Metrics.builder()
                                    .length((int) Math.round(simplifiedSummary.getLength()))
                                    .duration(
                                            Duration.builder()
                                                    .minimal(simplifiedSummary.getDuration())
                                                    .build()
                                    )
                                    .elevation(
                                            Elevation.builder()
                                                    .ascent((int) Math.round(simplifiedSummary.getAscent()))
                                                    .descent((int) Math.round(simplifiedSummary.getDescent()))
                                                    .maxAltitude((int) Math.round(simplifiedSummary.getMaxAltitude()))
                                                    .minAltitude((int) Math.round(simplifiedSummary.getMinAltitude()))
                                                    .build()
                                    )
                                    .build();

                            // The original summary feeds the clientEdit metrics. When it has no
                            // moving time, the duration from simplifiedSummary is used instead.
                            TourPathSummary summary = path.getMeta().getSummary();

                            // Extract the metrics out of the original path summary
                            Metrics metrics = Metrics.builder()
                                    .length((int) Math.round(summary.getLength()))
                                    .duration(
                                            Duration.builder()
                                                    .minimal(summary.getMovingTime() != null ? summary.getMovingTime() : simplifiedSummary.getDuration())
                                                    .build()
                                    )
                                    .elevation(
                                            Elevation.builder()
                                                    .ascent((int) Math.round(summary.getAscent()))
                                                    .descent((int) Math.round(summary.getDescent()))
                                                    .maxAltitude((int) Math.round(summary.getMaxAltitude()))
                                                    .minAltitude((int) Math.round(summary.getMinAltitude()))
                                                    .build()
                                    )
                                    .build();

                            // The tour copies category (retyped as TOUR), title, point, texts,
                            // waypoints and images from the track. Top-level metrics come from
                            // simplifiedMetrics, while clientEdit keeps the metrics from the
                            // original summary.
                            Tour tour = Tour.builder()
                                    .category(
                                            track.getCategory().newBuilder()
                                                    .ooiType(OoiType.TOUR)
                                                    .build()
                                    )
                                    .title(track.getTitle())
                                    .point(track.getPoint())
                                    .texts(track.getTexts())
                                    .waypoints(track.getWaypoints())
                                    .images(track.getImages())
                                    .metrics(simplifiedMetrics)
                                    .clientEdit(
                                            TourClientEdit.builder()
                                                    .metrics(metrics)
                                                    .build()
                                    )
                                    .path(simplifiedPath)
                                    .build();

                            // Add tag properties
                            tour = tour.newBuilder()
                                    .properties(Utils.generateTagsFor(getOA().getContext(), tour))
                                    .build();

                            return tour;
                        }
                );
            }
        };

        // Save the mapped tour in this repository
        return new ChainedOptionalRequest<Tour, Tour>(chainedRequest) {
            @Override
            public BaseRequest<Tour> with(@Nullable Tour tour) {
                // A null mapped tour or a null create request ends the chain with
                // NoResultException. Otherwise the create request's result is the final tour.
                BaseRequest<Tour> tourRequest = (tour != null) ? create(tour) : null;

                return (tourRequest != null)
                        ? tourRequest
                        : RequestFactory.createResultRequest(new NoResultException("importTrack: ToursRepository.create returned null"));
            }
        };
    }

    /**
     * The result object for a GPX import.
     */
    public static class GPXImport {

        /**
         * Every construction in this file sets exactly one of data and error: the tour on success,
         * the error on failure.
         */
        private final Tour mData;
        private final Error mError;

        public GPXImport(final Tour data, final Error error) {
            mData = data;
            mError = error;
        }

        public final Tour getData() {
            return mData;
        }

        public final Error getError() {
            return mError;
        }

        /**
         * INVALID_FILE covers unreadable input and a backend answer without data. NETWORK_ERROR
         * covers a missing result or no connection. UNKNOWN covers a failed save.
         */
        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,

            UNKNOWN
        }

    }

    /**
     * The result object for a GPX export.
     */
    public static class GPXExport {

        /**
         * Every construction in this file sets exactly one of file and error.
         */
        private final File mFile;
        private final Error mError;

        public GPXExport(final File file, final Error error) {
            mFile = file;
            mError = error;
        }

        public final Error getError() {
            return mError;
        }

        public final File getFile() {
            return mFile;
        }

        /**
         * UNSYNCED_CONTENT is used when a local id cannot be mapped to exactly one backend id.
         * UNKNOWN covers missing export data and write failures.
         */
        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,
            UNSYNCED_CONTENT,

            UNKNOWN
        }

    }

}

/*
 * Syncs condition objects between the local sync store and the backend, and serves conditions to
 * callers. The sync engine calls the create, update, delete and fetch methods here; each sends one
 * blocking request and turns the outcome into a SyncData that holds either a result or a
 * SyncError. Before an upload, the local JSON is parsed, checked, given backend ids for its linked
 * oois, and has its images rewritten by ImageUploadHelper. After a successful server write, the
 * cached ooi and related-condition data for every linked ooi are invalidated. On the local side,
 * createBlocking and updateBlocking stamp meta timestamps, hand JSON to the sync engine and
 * broadcast the change, while newItem and the load methods build unsaved items and paged queries.
 */
package com.zendelix.sdk.api.sync;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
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
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Holds no fields of its own; the client, the type and the sync logger it uses come from the
 * Repository base through the constructor.
 */
@SuppressLint("LogNotTimber")
public class ConditionsRepository
        extends Repository<Condition> {

    /**
     * Bundle keys read by newItem. Each is read with getString, so this key holds a single parent
     * id, which becomes a one-element oois list.
     */
    public static final String ARG_PARENT_ID = "parentIds";
    public static final String ARG_TITLE = "title";
    public static final String ARG_TEXT = "text";
    public static final String ARG_RISK_DESCRIPTION = "riskDescription";
    public static final String ARG_WEATHER_DESCRIPTION = "weatherDescription";
    /**
     * Unlike the other keys, this one is read through BundleUtils.getApiLocation, so it must hold
     * a location value and not a string.
     */
    public static final String ARG_LOCATION = "location";
    public static final String ARG_DAY_OF_INSPECTION = "dayOfInspection";

    /**
     * Category ids exposed to callers. Of these, newItem uses only
     * DEFAULT_CATEGORY_ID_CURRENT_CONDITION.
     */
    public static final String DEFAULT_CATEGORY_ID_CLOSURE = "8501";
    public static final String DEFAULT_CATEGORY_ID_CURRENT_CONDITION = "8502";
    public static final String DEFAULT_CATEGORY_ID_NOTICE = "8504";

    /**
     * Registers under Type.CONDITIONS, so getType() supplies the identifier that prefixes log
     * lines and the type that SyncEngine.generateId uses for new local ids.
     */
    public ConditionsRepository(@NonNull final OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.CONDITIONS, syncLogger);
    }

    /**
     * For each linked ooi id, drops that ooi's cached data and its cached list of related
     * conditions. Every request is run with sync(), so this blocks until all of them finish.
     */
    @SuppressWarnings("SameParameterValue")
    private void invalidateCachedObjects(@NonNull Condition condition) {
        // asIdSet collapses duplicate ooi ids, so an ooi linked twice is invalidated only once.
        for (String oid : CollectionUtils.asIdSet(condition.getOois())) {
            getOA().communityX().synchronization().invalidateCachedOoi(oid).sync();
            // The related-content cache entry is keyed by this query: the ooi id, type CONDITIONS
            // and sort CREATED_AT. An entry cached under a different query shape is not touched
            // here.
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(oid, RelatedQuery.builder()
                                                                                                      .id(oid)
                                                                                                      .type(RelatedQuery.Type.CONDITIONS)
                                                                                                      .sortBy(
                                                                                                              RelatedQuery.SortBy.CREATED_AT)
                                                                                                      .build())
                   .sync();
        }
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull final ObjectNode local, @NonNull final String localId) {
        // The sync engine passes the stored JSON; it is parsed back into a Condition before any
        // checks run.
        Condition localCondition = getDbJson().fromJson(local, Condition.class);

        // An object that fails isSyncable is never sent. The error code lets the sync run carry on
        // with the other objects.
        if (!SyncUtils.isSyncable(localCondition)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): condition is not valid: " + local.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Removes the object only when both checks fail: its author is not the local user and its
        // author is not empty. A condition authored by another account gets
        // CONTINUE_BUT_REMOVE_OBJECT, while one with no author is still uploaded.
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        if (!repositoryManager.getUserProfile().isLocalUserObject(localCondition) && !repositoryManager.utils().hasEmptyAuthor(localCondition)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(localCondition) + "): removing object because it has" +
                    "an invalid author set" + local.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // Linked oois can still carry local ids. A null result means the mapping failed, and the
        // object is skipped before any image or network work is done.
        List<String> ooiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(localCondition.getOois()));
        if (ooiIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Replace local image ids with absolute refs for upload
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), localCondition);

        // Starts from the existing meta so its other fields survive. externalInfo is set to the
        // local id, so the server copy carries a link back to the local object.
        final Meta.Builder meta = localCondition.getMeta() != null ? localCondition.getMeta().newBuilder() : Meta.builder();
        final Meta metaWithLocalId = meta
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(localCondition)).build())
                .build();
        // The id and localId are cleared because the server assigns the id on create. The local id
        // travels only in meta.externalInfo. Images and the primary image are swapped for their
        // upload forms, and oois for the mapped backend ids.
        ObjectNode uploadCondition = SyncUtils.asUploadJson(
                localCondition.newBuilder()
                              .id(null)
                              .set("localId", null)
                              .images(imageUploadHelper.getUploadImages())
                              .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                              .oois(CollectionUtils.asIdObjectList(ooiIds))
                              .meta(metaWithLocalId)
                              .build());

        // fromRequestSync blocks until the request ends. A null result matches none of the
        // branches below and falls through to NETWORK_ERROR.
        CommunityResultCompat<SyncAnswer<Condition>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().createCondition(uploadCondition));

        // Success
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            // Success is checked first, so an answer that holds an object counts as success even
            // if it also lists errors.
            Condition synced = result.getData().getObject();

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id = " + synced.getId() + "): successfully created");

            // Create our result images with local ids
            synced = synced.newBuilder()
                           .images(imageUploadHelper.createResultImages(synced))
                           .primaryImage(imageUploadHelper.createResultPrimaryImage(synced))
                           .build();

            // Runs after the images are rebuilt. It reads the oois of the server copy, which hold
            // backend ids, so the cache entries for those ids are cleared.
            invalidateCachedObjects(synced);

            // The ResultObject carries the new backend id, the full and snippet JSON of the synced
            // object, and the meta lastModifiedAt taken from the server copy.
            ResultObject resultObject = new ResultObject(synced.getId(), getDbJson().asJson(synced),
                    getDbJson().asSnippetJson(synced), SyncUtils.getMetaLastModifiedAt(synced));
            return new SyncData<>(resultObject, null);
        }

        // Handle error
        else if (result != null && result.getError() != null) {
            // Only NOT_LOGGED_IN keeps its own code; every other request error is reported as
            // UNKNOWN_ERROR.
            SyncError syncError;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + syncError.name());
            // Logs the whole upload payload, including mapped ids and image refs, so a failed
            // upload can be replayed by hand.
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadCondition);

            return new SyncData<>(null, syncError);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            // API errors arrive inside the answer body rather than as a request error. This branch
            // is reached only when there is no object and no request error.
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadCondition);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Covers a null result, and data that has neither an object nor an errors list.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull final String backendId, @Nullable final ObjectNode local) {
        // Blocking delete by backend id. A non-null data value (Unit) is the only success signal.
        CommunityResultCompat<Unit> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().deleteCondition(backendId));

        // Success
        if (result != null && result.getData() != null) {
            // local may be null. In that case the linked oois are unknown and no cache
            // invalidation happens, though the delete still counts as success.
            if (local != null) {
                Condition data = getDbJson().fromJson(local, Condition.class);
                if (data != null) {
                    invalidateCachedObjects(data);
                }
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id = " + backendId + "): successfully deleted");
            // Reports the deleted backend id. The second argument is always null on this path.
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        }

        // Error while syncing
        else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            // Here, and in both fetch methods, NOT_LOGGED_IN is the only error mapped on its own.
            // Every other failure, including non-login request errors, is reported as
            // NETWORK_ERROR rather than UNKNOWN_ERROR as in create and update.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id = " + backendId + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id = " + backendId + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads every condition id the server holds for this user, with the last-modified
        // timestamp of each.
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadConditionIds());

        // Success
        if (result != null && result.getData() != null) {
            List<ResultIdObject> resultList = new ArrayList<>();
            List<IdObject> ids = result.getData().getContents();
            for (IdObject idObject : ids) {
                // An id without a timestamp gets the fixed string "missing_timestamp", so every
                // ResultIdObject has a non-null timestamp value.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultList.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            // convertIdList comes from the base class and is used only to render the ids for the
            // log.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultList.size() + " ids (ids = " + convertIdList(resultList) + ")");

            return new SyncData<>(resultList, null);
        }

        // Sync error
        else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull final List<String> requestIds) {
        // Blocking load of full conditions for the given backend ids.
        CommunityResultCompat<List<Condition>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadConditions(requestIds));

        // Sync request succeeded
        if (result != null && result.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            // Builds one ResultObject per condition the server returned, so the count follows the
            // response and not requestIds. The log line lists the requested ids, not the returned
            // ones.
            for (Condition condition : result.getData()) {
                ResultObject resultObject = new ResultObject(condition.getId(), getDbJson().asJson(condition),
                        getDbJson().asSnippetJson(condition), SyncUtils.getMetaLastModifiedAt(condition));
                resultObjects.add(resultObject);
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(requestIds.toArray()) + ")");

            return new SyncData<>(resultObjects, null);
        }

        // Failed to fetch
        else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(requestIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(requestIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    //
    // Inherits docComment
    //
    @NonNull
    @Override
    public Class<Condition> getObjectClass() {
        // Tells the base class which type to use when it parses this repository's JSON.
        return Condition.class;
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncError handleQueue(final @NonNull SyncEngineQueueStore.Tag tag, final @NonNull String id, final @NonNull List<ObjectNode> data) {
        return null;
    }

    //
    // Inherits docComment
    //
    @SuppressWarnings("NullableProblems")
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Keys are JSON field names of a condition. A LinkedHashMap keeps insertion order: images
        // are merged as arrays of id objects, while labels and oois are merged as sets. Fields not
        // listed get no entry here.
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        mergeStrategies.put("oois", MergeStrategy.SET_MERGE);
        return mergeStrategies;
    }

    //
    // Inherits docComment
    //
    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull final String backendId, @NonNull final ObjectNode local, @NonNull List<SyncPatch> syncPatch, @NonNull final String timestamp) {
        // Follows createObjectOnServer but skips the author check. The target is the existing
        // backendId, not a new object.
        Condition localCondition = getDbJson().fromJson(local, Condition.class);

        if (!SyncUtils.isSyncable(localCondition)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): condition is not valid: " + local.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // As in create, linked local ooi ids must map to backend ids, or the object is skipped
        // with CONTINUE_WITH_OBJECT_ERROR.
        List<String> ooiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(localCondition.getOois()));
        if (ooiIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Replace local image ids with absolute refs for upload
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), localCondition);

        // Unlike create, externalInfo is cleared, so the local-id link is not sent again on
        // updates.
        final Meta.Builder meta = localCondition.getMeta() != null ? localCondition.getMeta().newBuilder() : Meta.builder();
        final Meta metaWithoutLocalId = meta.externalInfo(null).build();

        // Unlike create, the id is not nulled here; the server object is chosen by backendId in
        // the request.
        ObjectNode uploadCondition = SyncUtils.asUploadJson(
                localCondition.newBuilder()
                              .images(imageUploadHelper.getUploadImages())
                              .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                              .set("localId", null)
                              .oois(CollectionUtils.asIdObjectList(ooiIds))
                              .meta(metaWithoutLocalId)
                              .build());

        // Blocking update of the server object with this backendId. The result is handled like
        // create, and a null result ends in NETWORK_ERROR.
        CommunityResultCompat<SyncAnswer<Condition>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().updateCondition(backendId, uploadCondition));

        // Success
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully updated");

            Condition synced = result.getData().getObject();

            // Create our result images with local ids
            synced = synced.newBuilder()
                           .images(imageUploadHelper.createResultImages(synced))
                           .primaryImage(imageUploadHelper.createResultPrimaryImage(synced))
                           .build();

            // Clears the caches for the oois linked on the server copy, as create does.
            invalidateCachedObjects(synced);

            ResultObject resultObject = new ResultObject(synced.getId(), getDbJson().asJson(synced),
                    getDbJson().asSnippetJson(synced), SyncUtils.getMetaLastModifiedAt(synced));
            return new SyncData<>(resultObject, null);
        }

        // Error while syncing
        else if (result != null && result.getError() != null) {
            // Only NOT_LOGGED_IN is kept; other request errors become UNKNOWN_ERROR.
            SyncError syncError;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): session error: " + syncError.name());
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadCondition);

            return new SyncData<>(null, syncError);
        }

        // Api error while syncing
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            // API errors reported in the answer body map to CREATE_OR_UPDATE_ON_SERVER_FAILED, and
            // the payload is logged beside them.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + uploadCondition);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Reached when the result is null, or when the data has neither an object nor errors.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    //
    // Repository
    //

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Condition createBlocking(@NonNull Condition condition) {
        // An unsyncable condition returns null and nothing is stored or broadcast.
        if (!SyncUtils.isSyncable(condition)) {
            return null;
        }

        // Set modified at in meta
        Meta.Builder metaBuilder = condition.getMeta() != null ? condition.getMeta().newBuilder() : Meta.builder();
        // Keeps any existing timestamp fields but sets createdAt and lastModifiedAt to the same
        // currentTimestamp value, so a new object starts with both equal.
        Timestamp.Builder ts = (condition.getMeta() != null && condition.getMeta().getTimestamp() != null) ? condition.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // The teaser is taken from the long text; if texts is null, teaserText is set to null.
        String text = condition.getTexts() != null ? condition.getTexts().getLong() : null;
        // Computed once and reused for meta and for the sync engine create call, so both hold the
        // same value.
        final String currentTimestamp = TimestampUtils.iso8601Timestamp();
        condition = condition.newBuilder()
                             .meta(metaBuilder
                                           .timestamp(
                                                   ts.createdAt(currentTimestamp)
                                                     .lastModifiedAt(currentTimestamp)
                                                     .build())
                                           .build())
                             .teaserText(text)
                             .build();

        // Add new item to sync
        IdObject ooi = condition.getOois() != null && !condition.getOois().isEmpty() ? condition.getOois().get(0) : null;
        // The first linked ooi id, if any, is passed as the parent to the sync engine; any further
        // oois are not passed here. With no oois, null is passed.
        ObjectNode syncedObject = getSyncEngine().create(ooi != null ? ooi.getId() : null, getDbJson().asJson(condition), getDbJson().asSnippetJson(condition), currentTimestamp);
        // The returned object is parsed from the JSON that the engine returned, not from the
        // input. A null from the engine yields a null result.
        condition = syncedObject != null ? getDbJson().fromJson(syncedObject, Condition.class) : null;

        // The cached id list is refreshed and the create broadcast sent only when the engine
        // stored the object. The broadcast carries both the local id and the backend id, if any.
        if (condition != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(condition), SyncUtils.getBackendId(condition));
        }

        return condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Condition updateBlocking(@NonNull Condition condition) {
        // Same guard as createBlocking: an unsyncable condition returns null with no side effects.
        if (!SyncUtils.isSyncable(condition)) {
            return null;
        }

        // Set modified at in meta
        Meta.Builder metaBuilder = condition.getMeta() != null ? condition.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder ts = (condition.getMeta() != null && condition.getMeta().getTimestamp() != null) ? condition.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // Only lastModifiedAt is refreshed; createdAt stays as it was. Unlike create, teaserText
        // is not recomputed from the long text.
        condition = condition.newBuilder().meta(metaBuilder.timestamp(ts.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()).build();

        // The engine finds the stored object by its local id.
        ObjectNode syncedObject = getSyncEngine().update(SyncUtils.getLocalId(condition), getDbJson().asJson(condition), getDbJson().asSnippetJson(condition));
        condition = syncedObject != null ? getDbJson().fromJson(syncedObject, Condition.class) : null;

        if (condition != null) {
            // Only an update broadcast is sent; unlike create, cached ids are not refreshed.
            sendUpdateBroadcast(SyncUtils.getLocalId(condition), SyncUtils.getBackendId(condition));
        }

        return condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Condition newItem(@Nullable final Bundle arguments) {
        // Every argument is optional. A null bundle yields a condition with only the id, localId
        // and category set.
        String title = arguments != null ? arguments.getString(ARG_TITLE) : null;
        String text = arguments != null ? arguments.getString(ARG_TEXT) : null;
        String riskDescription = arguments != null ? arguments.getString(ARG_RISK_DESCRIPTION) : null;
        String weatherDescription = arguments != null ? arguments.getString(ARG_WEATHER_DESCRIPTION) : null;
        String parentId = arguments != null ? arguments.getString(ARG_PARENT_ID) : null;
        String dayOfInspection = arguments != null ? arguments.getString(ARG_DAY_OF_INSPECTION) : null;
        ApiLocation location = arguments != null ? BundleUtils.getApiLocation(arguments, ARG_LOCATION) : null;
        // A fresh local id is made on each call and set as both id and localId, so the unsaved
        // item can be identified before it is ever synced.
        String localId = SyncEngine.generateId(getType());

        // The category is always the current-condition default, with an empty title and type
        // CONDITION. The text fills both the teaser and the long text. A parentId becomes a
        // single-element oois list, and without one oois stays null.
        return Condition.builder()
                        .id(localId)
                        .set("localId", localId)
                        .title(title)
                        .category(Category.builder().id(DEFAULT_CATEGORY_ID_CURRENT_CONDITION).title("").ooiType(OoiType.CONDITION).build())
                        .teaserText(text)
                        .texts(Texts.builder()
                                    .longText(text)
                                    .riskDescription(riskDescription)
                                    .weatherDescription(weatherDescription)
                                    .build())
                        .dayOfInspection(dayOfInspection)
                        .point(location)
                        .oois(parentId != null ? Collections.singletonList(IdObject.builder().id(parentId).build()) : null)
                        .build();
    }

    /**
     * Executes the given {@link ConditionsRepositoryQuery}
     * asynchronously and returns a {@link PageableRequest}.
     */
    @NonNull
    public PageableRequest<Condition> loadConditions(@NonNull final ConditionsRepositoryQuery query) {
        // Same as the two-argument form with no caching options.
        return loadConditions(query, null);
    }

    /**
     * Executes the given {@link ConditionsRepositoryQuery}
     * asynchronously and returns a {@link PageableRequest}.
     */
    @NonNull
    public PageableRequest<Condition> loadConditions(@NonNull final ConditionsRepositoryQuery query,
                                                     @Nullable CachingOptions cachingOptions) {
        // Each page first loads a block of ids through loadIds, using newBlockQuery with that
        // page's offset and count. It then loads the full conditions for those ids, passing
        // cachingOptions to both steps. query.mCount is handed to the pager as its count.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                (ids) -> getOA().contents().loadConditions(ids, cachingOptions),
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Executes the given {@link ConditionsRepositoryQuery}
     * asynchronously and returns a {@link PageableRequest}.
     */
    @NonNull
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull final ConditionsRepositoryQuery query) {
        // Same as the two-argument form with no caching options.
        return loadConditionSnippets(query, null);
    }

    /**
     * Executes the given {@link ConditionsRepositoryQuery}
     * asynchronously and returns a {@link PageableRequest}.
     */
    @NonNull
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull final ConditionsRepositoryQuery query,
                                                                   @Nullable CachingOptions cachingOptions) {
        // Works like loadConditions, but the second step loads condition snippets instead of full
        // conditions for each id block.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                (ids) -> getOA().contents().loadConditionSnippets(ids, cachingOptions),
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }
}

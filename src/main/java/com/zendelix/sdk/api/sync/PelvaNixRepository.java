/*
 * Keeps PelvaNix (buddy beacon) objects in sync as read-only data from the server. fetchAllIds
 * loads the list of followed buddies, keeps it in mCachedBuddies and returns their ids.
 * fetchObjectsFromServer then joins that cached list with each buddy's last location message, so
 * it depends on fetchAllIds having run first. Create, update and delete are refused: the
 * server-side calls return an error and the public ones throw. Following and unfollowing instead
 * go into the sync engine's FIFO queue and are sent from handleQueue during a sync. Local reads
 * use a chained pager that first loads id pages and then turns the stored JSON into PelvaNix
 * objects.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.pelvanix.Buddy;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import com.zendelix.sdk.R;

public class PelvaNixRepository extends Repository<PelvaNix> {

    /**
     * The queue keys are written into queue entries by followUsingShareLinks and unfollow, and
     * handleQueue matches on them to choose the backend call.
     */
    private static final String QUEUE_KEY_SHARE_LINKS = "sync_queue_share_links";
    private static final String QUEUE_KEY_UNFOLLOW_USER_IDS = "sync_queue_unfollow_user_ids";

    /**
     * The JSON field names inside the queued nodes must match between the enqueue side and
     * handleQueue.
     */
    private static final String KEY_SHARE_LINK = "share_link";
    private static final String KEY_USER_ID = "user_id";

    /**
     * Set only by a successful fetchAllIds and read by fetchObjectsFromServer. It is null until
     * the first success, and a later failed fetchAllIds leaves the previous list in place.
     */
    private List<Buddy> mCachedBuddies;

    public PelvaNixRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.BUDDY_BEACON, syncLogger);
    }

    @Override
    public Class<PelvaNix> getObjectClass() {
        return PelvaNix.class;
    }

    /**
     * The JSON of each stored object is converted with the shared validating mapper, and null
     * entries that come out of the conversion are removed before the list is returned.
     */
    private List<PelvaNix> from(List<SyncDatabaseObject> objects) {
        List<PelvaNix> list = new ArrayList<>();
        for (SyncDatabaseObject object : objects) {
            ObjectNode json = object.getJson();
            list.add(ObjectMappers.getSharedValidatingMapper().convertValue(json, PelvaNix.class));
        }
        CollectionUtils.removeNulls(list);
        return list;
    }

    @Override
    public boolean syncShouldStart(SyncTrigger trigger) {
        // Syncing also requires the sync_enabled boolean resource to be true, so an app build can
        // turn this repository's sync off without code changes.
        return super.syncShouldStart(trigger)
            && getOA().getContext().getResources().getBoolean(R.bool.sync_enabled);
    }

    /**
     * Sends the queued follow and unfollow requests to the backend.
     */
    @Nullable
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag queueTag, String key, List<ObjectNode> objects) {
        // Holds the outcome of the latest backend call. When a loop finishes, it is the result of
        // the last call, so a continue-type error on the final link is still returned, while one
        // on an earlier link is overwritten by later results.
        SyncError syncError = null;

        if (QUEUE_KEY_SHARE_LINKS.equals(key)) {
            // The LinkedHashSet removes duplicate links but keeps queue order. For example,
            // entries [a, b, a] produce follow calls for a and then b.
            Set<String> shareLinks = new LinkedHashSet<>();
            for (ObjectNode node : objects) {
                // asText(null) gives null when the field is missing, so entries without a link, or
                // with an empty one, are skipped.
                String link = node.path(KEY_SHARE_LINK).asText(null);
                if (link != null && !link.isEmpty()) {
                    shareLinks.add(link);
                }
            }
            for (String link : shareLinks) {
                // Each link costs one blocking backend request, because the follow call takes a
                // single share link.
                CommunityResultCompat<Unit> result = CommunityResultCompat.fromRequestSync(getOA().pelvaNix().followUsingShareLink(link));
                syncError = mapResultToSyncError(result);
                // The first error that is not a continue-type stops the loop and is returned at
                // once, so later links are not sent in this pass.
                if (syncError != null
                    && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC
                    && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    getSyncLogger().e(
                        getClass().getSimpleName(),
                        "Received " + syncError.name() + " for followUsingShareLink() call: link: " + link);
                    return syncError;
                }
            }
            return syncError;
        } else if (QUEUE_KEY_UNFOLLOW_USER_IDS.equals(key)) {
            // Unfollow ids are also deduplicated in order, but unlike follows they are sent
            // together in one request.
            Set<String> ids = new LinkedHashSet<>();
            for (ObjectNode node : objects) {
                String id = node.path(KEY_USER_ID).asText(null);
                if (id != null && !id.isEmpty()) {
                    ids.add(id);
                }
            }
            // With no valid ids, no request is made and the method returns null.
            if (!ids.isEmpty()) {
                CommunityResultCompat<Unit> result = CommunityResultCompat.fromRequestSync(getOA().pelvaNix().unfollow(new ArrayList<>(ids)));
                syncError = mapResultToSyncError(result);
                if (syncError != null
                    && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC
                    && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    getSyncLogger().e(
                        getClass().getSimpleName(),
                        "Received " + syncError.name() + " for unfollow() call: userIds: " + ids);
                    return syncError;
                }
            }
        }
        // A key this repository does not know falls through to here and returns null.
        return syncError;
    }

    /**
     * Maps a backend result to a sync error. A null result becomes NETWORK_ERROR and NOT_LOGGED_IN
     * is passed on. Only a result with no error and non-null data counts as success (null).
     * Anything else becomes QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY, which handleQueue lets through
     * without stopping.
     */
    private SyncError mapResultToSyncError(CommunityResultCompat<Unit> result) {
        if (result == null) {
            return SyncError.NETWORK_ERROR;
        } else if (result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            return SyncError.NOT_LOGGED_IN;
        } else if (result.getError() == null && result.getData() != null) {
            // All OK
            return null;
        }
        return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    /**
     * Loads the list of followed buddies, caches it for {@link #fetchObjectsFromServer(List)} and returns their ids.
     */
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // A raw CommunityResultCompat is used here, so the data has to be cast to List<Buddy>
        // below.
        CommunityResultCompat result = CommunityResultCompat.fromRequestSync(getOA().pelvaNix().fetchFollowingList());
        if (result != null && result.getData() != null) {
            List<ResultIdObject> idObjects = new ArrayList<>();

            for (Buddy buddy : (List<Buddy>) result.getData()) {
                // The change timestamp is the current local time, not a backend value, so each run
                // gives every id a new timestamp.
                ResultIdObject object = new ResultIdObject(buddy.getId(), TimestampUtils.iso8601Timestamp());
                idObjects.add(object);
            }

            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): loaded " + idObjects.size() + " ids (ids = " + convertIdList(idObjects) + ")");
            // The buddy list is cached only after the ids have been built, so
            // fetchObjectsFromServer sees the same list these ids came from.
            mCachedBuddies = (List<Buddy>) result.getData();
            return new SyncData<>(idObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Builds a {@link PelvaNix} for each cached buddy among the given ids from its last location message.
     */
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {

        // should not happen anyway
        if (mCachedBuddies == null) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": Wrong call order: fetchAllIds() was not called or delivered an invalid result");
            // Without a cached buddy list no objects can be built, so the call ends with
            // CONTINUE_WITH_OBJECT_ERROR instead of fetching locations.
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // All requested ids are sent in one last-locations request.
        CommunityResultCompat<List<PelvaNixMessage>> result = CommunityResultCompat.fromRequestSync(getOA().pelvaNix().fetchLastLocations(ids));
        if (result != null && result.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            // The loop walks the cached buddies, not the ids, so results follow the cache's order
            // and ids missing from the cache are left out. For example, cache [A, B, C] with ids
            // [C, A, X] gives results for A and then C.
            for (Buddy buddy : mCachedBuddies) {
                if (!ids.contains(buddy.getId())) {
                    continue;
                }
                PelvaNixMessage message = null;
                // A linear search takes the first message whose buddy id matches. Messages without
                // a buddy are ignored.
                for (PelvaNixMessage msg : result.getData()) {
                    if (msg.getBuddy() != null && buddy.getId().equals(msg.getBuddy().getId())) {
                        message = msg;
                        break;
                    }
                }
                if (message == null) {
                    // Create an artificial PelvaNixMessage to indicate no buddy position
                    message = PelvaNixMessage.builder().buddy(buddy).build();
                }
                // The received message is not stored directly; it is wrapped into a PelvaNix object.
                PelvaNix pelvaNix = PelvaNix.builder().message(message).id(buddy.getId()).build();
                // Lists show the beacon as its snippet.
                ObjectNode node = getDbJson().asJson(pelvaNix);
                // The message date-time is used as the backend change marker. A null value is
                // replaced by a fixed placeholder so ResultObject always gets a non-null marker.
                String backendChange = pelvaNix.getMessage().getMessageDateTime();
                if (backendChange == null) { // Should not be null
                    backendChange = "missing_timestamp";
                }
                // The full object JSON and the snippet JSON are stored side by side under the
                // buddy's id.
                ResultObject object = new ResultObject(buddy.getId(), node, getDbJson().asJson(app.snippet.SnippetFactoryKt.pelvaNixSnippet(pelvaNix)), backendChange);
                resultObjects.add(object);
            }

            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(resultObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids " + Arrays.toString(ids.toArray()) + ")");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(String localId, ObjectNode node, List<SyncPatch> change, @Nullable String etag) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": updateObjectOnServer(id = " + localId + ") must not be called for PelvaNixRepository.");
        // The server-side write calls log and return CONTINUE_WITH_OBJECT_ERROR instead of
        // throwing, so a sync that reaches them can go on with other objects.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(String localId, ObjectNode object) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": deleteObjectOnServer(id=" + localId + ") must not be called for PelvaNixRepository");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode node, String localId) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": createObjectOnServer() must not be called for PelvaNixRepository. Node: " + node.toString());
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Generates category suggestions for the filter.
     */
    @Override
    public List<FilterSuggestion> generateSuggestions(IdListResponse response, RepositoryQuery repositoryQuery) {
        // Filter suggestions are delegated to the shared category generator, using this
        // repository's sync engine.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, repositoryQuery);
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        // An empty following list is a valid answer, for example after the user has unfollowed
        // everyone, and is not treated as an error.
        return true;
    }

    @Override
    public PelvaNix newItem(Bundle args) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": newItem() is not available for this repository");
        // The public write methods throw UnsupportedOperationException. The non-blocking ones log
        // first, while the blocking variants below throw without logging.
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    // Repository interface methods

    @Override
    public BaseRequest<PelvaNix> create(PelvaNix item) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public PelvaNix createBlocking(PelvaNix item) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<PelvaNix> update(PelvaNix item) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public PelvaNix updateBlocking(PelvaNix item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<PelvaNix> delete(PelvaNix item) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Override
    public List<String> deleteByIdsBlocking(Collection<String> ids) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Override
    public PelvaNix deleteBlocking(PelvaNix item) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    /**
     * Use this method to follow a buddy using the given share link.
     * <p>
     * This method works offline with an asynchronous sync using an internal queue.
     *
     * @param shareLink the share link of the buddy to follow
     * @return a {@link BaseRequest} providing the success (true) or problem (false) of adding the single link to the queue.
     */
    public BaseRequest<Boolean> followUsingShareLink(String shareLink) {
        // Wraps the single link in a list and uses the list version, so the same filtering
        // applies.
        return followUsingShareLinks(CollectionUtils.wrap(shareLink));
    }

    /**
     * Use this method to follow buddies using the given share links.
     * <p>
     * This method works offline with an asynchronous sync using an internal queue.
     *
     * @param shareLinks the list of share links of the buddies to follow
     * @return a {@link BaseRequest} providing the success (true) or problem (false) of adding the links to the queue.
     */
    public BaseRequest<Boolean> followUsingShareLinks(final List<String> shareLinks) {
        // Runs inside an OAX block. Each non-empty link becomes its own queue entry, and
        // duplicates are left for handleQueue to remove.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueList = new ArrayList<>();
            for (String link : shareLinks) {
                if (link != null && !link.isEmpty()) {
                    ObjectNode node = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                    node.put(KEY_SHARE_LINK, link);
                    FifoQueueObject queueObject = new FifoQueueObject(
                        QUEUE_KEY_SHARE_LINKS,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node);
                    queueList.add(queueObject);
                }
            }
            // An empty list after filtering returns false without touching the queue. Otherwise
            // the result is whatever addObjectsToQueue reports.
            return !queueList.isEmpty() && getSyncEngine().addObjectsToQueue(queueList);
        });
    }

    /**
     * Use this method to unfollow a user. The unfollow request is queued internally.
     *
     * @param userId the id of the user to unfollow
     * @return a {@link BaseRequest} returning no objects: it only indicates success or errors of adding the unfollow request to the internal queue.
     */
    public BaseRequest<Boolean> unfollow(String userId) {
        // A single id is wrapped and passed to the list version, which maps it to a backend id
        // before queueing.
        return unfollow(CollectionUtils.wrap(userId));
    }

    /**
     * Use this method to unfollow a list of user. The unfollow requests are queued internally.
     *
     * @param userIds the list of user ids to unfollow
     * @return a {@link BaseRequest} returning no objects: it only indicates success or errors of adding the unfollow request to the internal queue.
     */
    public BaseRequest<Boolean> unfollow(final List<String> userIds) {
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueList = new ArrayList<>();

            // The callers' local ids are mapped to backend ids, and only non-empty backend ids are
            // queued. For example, {l1: b7, l2: null} queues only b7.
            Map<String, String> backendIdsMap = getSyncEngine().mapLocalIdsToBackendIds(userIds);
            for (String userId : backendIdsMap.values()) {
                if (userId != null && !userId.isEmpty()) {
                    ObjectNode node = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                    node.put(KEY_USER_ID, userId);
                    FifoQueueObject queueObject = new FifoQueueObject(
                        QUEUE_KEY_UNFOLLOW_USER_IDS,
                        SyncEngineQueueStore.Tag.BEFORE,
                        node);
                    queueList.add(queueObject);
                }
            }
            // As with follows, nothing valid to queue yields false.
            return !queueList.isEmpty() && getSyncEngine().addObjectsToQueue(queueList);
        });
    }

    /**
     * Loads the synced {@link PelvaNix} instances matching the given query.
     */
    public PageableRequest<PelvaNix> loadBuddyBeacons(PelvaNixRepositoryQuery query) {
        return loadBuddyBeacons(query, null);
    }

    /**
     * Loads the synced {@link PelvaNix} instances matching the given query.
     */
    public PageableRequest<PelvaNix> loadBuddyBeacons(PelvaNixRepositoryQuery query, CachingOptions cachingOptions) {
        // The pager asks loadIds for each page of ids, using the query's page block and the
        // optional caching options. It then resolves those ids to objects by backend or local id
        // depending on mUseBackendIds, with mCount as the overall count.
        return RequestFactory
            .createChainedPagerRequest(
                query.mCount,
                ids ->
                    query.mUseBackendIds ? loadBuddyBeaconsByBackendIds(ids) : loadBuddyBeaconsByLocalIds(ids),
                (currentPage, pageSize) ->
                    loadIds(query.newBlockQuery(currentPage, pageSize), cachingOptions));
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private BaseRequest<List<PelvaNix>> loadBuddyBeaconsByBackendIds(final List<String> list) {
        // Loads the stored JSON for the given backend ids through the sync engine and converts it
        // with from().
        return getOA().util().block(() -> from(getSyncEngine().loadJsonsByBackendIds(list, false)));
    }

    private BaseRequest<List<PelvaNix>> loadBuddyBeaconsByLocalIds(final List<String> list) {
        // This is the local-id counterpart of the backend-id loader, with the same conversion.
        return getOA().util().block(() -> from(getSyncEngine().loadJsonsByLocalIds(list, false)));
    }

}

/*
 * Keeps a local synced copy of the OOIs in the user's myMap basket. For a sync, the ids come from
 * the basket: its item ids are mapped to backend ids and their timestamps are loaded from the
 * server. Objects are then fetched by backend id. Server create, update and delete are refused
 * with CONTINUE_WITH_OBJECT_ERROR, and the generic create, update, delete and newItem methods
 * throw. Items are changed only through addOoi and removeOoi, which write through the sync engine
 * on a blocking worker. An in-memory id set lets getCount answer without touching the store.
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
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read and write OOIs to a single *myMap* list.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public class MyMapRepository extends Repository<OoiDetailed> {

    // Filled in loadCachedIds from the base class ids, taken before they are widened with mapped
    // ids; null until then. getCount and getCountRequest read its size.
    private Set<String> mCachedBackendIds;

    public MyMapRepository(OAX OA, Logger logger) {
        super(OA, Type.MY_MAP, logger);
    }

    // Runs only on an error-free sync: objects the engine still reports as unsynced are deleted
    // together with their media, and only then does the base class handle the finished sync.
    @Override
    public void syncDidFinish(int syncId, @Nullable SyncTrigger syncTrigger, @Nullable SyncError syncError) {
        if (syncError == null) {
            // Get the unsynced object ids and delete those
            List<String> unsyncedObjectIds = getSyncEngine().loadUnsyncedObjectIds();
            if (unsyncedObjectIds != null && !unsyncedObjectIds.isEmpty()) {
                getSyncEngine().deleteObjectsAndRelatedMedia(unsyncedObjectIds);
            }
        }

        // Call super last, after the clean up
        super.syncDidFinish(syncId, syncTrigger, syncError);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads the myMap basket with a blocking sync() call; if the basket can't be loaded, the
        // result is UNKNOWN_ERROR with no ids.
        Basket myMap = RepositoryManager.instance(getOA().getContext()).getBaskets().load(BasketsRepository.BasketId.MY_MAP.getLocalId()).sync();
        if (myMap == null) {
            return new SyncData<>(null, SyncError.UNKNOWN_ERROR);
        }

        @SuppressWarnings("deprecation")
        List<String> idList = CollectionUtils.asIdList(myMap.getItems());
        // Basket items that were never uploaded map to null; those nulls are dropped next, so only
        // items with a backend id are sent to the timestamp call.
        Map<String, String> localIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIds(idList);

        // this can obviously only fetch ids of synced items
        List<String> backendIds = new ArrayList<>(localIds.values());
        CollectionUtils.removeNulls(backendIds);

        // Loads the current server timestamps for those backend ids, waiting on the request
        // synchronously.
        CommunityResultCompat<IdListAnswer> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadTimestamps(backendIds));
        if (response != null && response.getData() != null) {
            IdListAnswer answer = response.getData();
            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject content : answer.getContents()) {
                String lastModified = SyncUtils.getLastModifiedAt(content);
                // An id without a last-modified value still counts, with a fixed placeholder
                // timestamp in place of the missing one.
                if (lastModified == null) {
                    lastModified = "missing_timestamp";
                }
                resultIds.add(new ResultIdObject(content.getId(), lastModified));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded " + resultIds.size() + " ids (ids = " + convertIdList(resultIds) + ")");

            return new SyncData<>(resultIds, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> idsToFetch) {
        // Each loaded OOI is stored as full JSON and snippet JSON, along with its meta
        // last-modified value.
        CommunityResultCompat<List<OoiDetailed>> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadOois(idsToFetch));
        if (response != null && response.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            for (OoiDetailed ooi : response.getData()) {
                resultObjects.add(new ResultObject(ooi.getId(), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi), SyncUtils.getMetaLastModifiedAt(ooi)));
            }
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(idsToFetch.toArray()) + ")");

            return new SyncData<>(resultObjects, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(idsToFetch.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(idsToFetch.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode obj, @NonNull List<SyncPatch> patches, @Nullable String lastModifiedAt) {
        // myMap never writes objects to the server; this logs and returns
        // CONTINUE_WITH_OBJECT_ERROR instead of throwing, and the same holds for create and delete
        // below.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + ") must not be called for myMap");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode obj, @NonNull String localId) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must not be called for myMap");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode obj) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + ") must not be called for myMap");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        // An empty basket is a valid state, so an empty id list from fetchAllIds is accepted.
        return true;
    }

    @NonNull
    @Override
    public Set<String> loadCachedIds() {
        // Widens the cached ids with both directions of the id mapping. Example: cached {L1}, L1
        // maps to B1, giving {L1, B1}; B1 maps back to {L1, L2}, giving {L1, B1, L2}.
        Set<String> ids = super.loadCachedIds();

        // memory cache
        mCachedBackendIds = new HashSet<>(ids);

        Map<String, String> localToBackendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIds(ids);
        // Removing null from the values view drops the map entries whose id has no backend
        // counterpart.
        localToBackendIds.values().removeAll(Collections.singleton(null));
        if (!localToBackendIds.isEmpty()) {
            ids.addAll(localToBackendIds.values());
        }

        // This reverse lookup runs on the already widened set, so backend ids added just above are
        // mapped back as well.
        Map<String, Set<String>> backendToLocalIds = RepositoryManager.instance(getOA().getContext()).mapBackendIdsToLocalIds(ids);
        backendToLocalIds.values().removeAll(Collections.singleton(null));
        for (Set<String> localIds : backendToLocalIds.values()) {
            ids.addAll(localIds);
        }

        return ids;
    }

    @NonNull
    @Override
    public Class<OoiDetailed> getObjectClass() {
        return OoiDetailed.class;
    }

    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @Nullable String repositoryId, @NonNull List<ObjectNode> patches) {
        // Queued entries for this repository are not processed, and no error is reported.
        return null;
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> create(@NonNull OoiDetailed object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        // Generic creation is not supported: it logs and throws, and the update, delete and
        // newItem variants below do the same; use addOoi and removeOoi instead.
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public OoiDetailed createBlocking(@NonNull OoiDetailed object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createBlocking() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> update(@NonNull OoiDetailed object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public OoiDetailed updateBlocking(@NonNull OoiDetailed object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateBlocking() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> delete(@NonNull OoiDetailed object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": delete() is not available for this repository");
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> ids) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @NonNull
    @Override
    public OoiDetailed newItem(@Nullable Bundle bundle) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @NonNull
    @Override
    public List<FilterSuggestion> generateSuggestions(@NonNull IdListResponse response, @Nullable RepositoryQuery filter) {
        // Filter suggestions are built from categories only, from the engine, the id response and
        // the optional filter.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, filter);
    }

    // Exposed methods

    @NonNull
    public BaseRequest<Boolean> addOoi(@NonNull OoiDetailed object) {
        // Runs on a blocking worker. Both the full and the snippet JSON get a JSON null localId
        // before the engine creates the object with them.
        BaseRequest<OoiDetailed> request = getOA().util().block(() -> {
            String timeStamp = TimestampUtils.iso8601Timestamp(0);

            ObjectNode positionObj = getDbJson().asJson(object);
            ObjectNode snippetObj = getDbJson().asSnippetJson(object);

            positionObj.put("localId", (String) null);
            snippetObj.put("localId", (String) null);

            ObjectNode createdJson = getSyncEngine().create(null, positionObj, snippetObj, timeStamp);
            if (createdJson != null) {
                // After a successful create, the cached ids are refreshed before the new object is
                // parsed and its local and backend ids are broadcast.
                refreshCachedIds();

                OoiDetailed ooi = getDbJson().fromJson(createdJson, OoiDetailed.class);
                sendUpdateBroadcast(SyncUtils.getLocalId(ooi), SyncUtils.getBackendId(ooi));

                return ooi;
            }

            return null;
        });

        // Resolves to true only when the engine returned created JSON, and to false when create
        // returned null.
        return new TransformOptionalRequest<OoiDetailed, Boolean>(request) {
            @Override
            public Boolean to(@Nullable OoiDetailed ooi) {
                return ooi != null;
            }
        };
    }

    @NonNull
    public BaseRequest<Boolean> removeOoi(@NonNull OoiDetailed object) {
        BaseRequest<List<String>> deleteRequest = getOA().util().block(() -> {
            List<String> idsToDelete = new ArrayList<>();
            idsToDelete.add(object.getId());

            // For a local id whose type prefix is not myMap's own type, the id the engine maps it
            // to is deleted as well, so up to two ids are removed.
            if (SyncUtils.isLocalId(object.getId()) && Repository.Type.fromId(object.getId()) != getType()) {
                idsToDelete.add(getSyncEngine().mapBackendIdToLocalId(object.getId()));
            }

            return deleteByIdsBlocking(idsToDelete);
        });

        return new TransformOptionalRequest<List<String>, Boolean>(deleteRequest) {
            @Override
            public Boolean to(@Nullable List<String> deletedIds) {
                // True only when at least one id was actually deleted; a null or empty result
                // gives false.
                return (deletedIds != null && !deletedIds.isEmpty());
            }
        };
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull MyMapRepositoryQuery query) {
        return loadOoiSnippets(query, null);
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull MyMapRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // The query's mCount sets the page size; each page loads a block of ids through loadIds
        // and then the contents for those ids.
        final int defaultCount = query.mCount;
        return RequestFactory.createChainedPagerRequest(defaultCount,
                idList -> getOA().contents().loadOoiSnippets(idList, cachingOptions),
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull MyMapRepositoryQuery query) {
        return loadOois(query, null);
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull MyMapRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Works like loadOoiSnippets but loads full OOIs for each id block.
        final int defaultCount = query.mCount;
        return RequestFactory.createChainedPagerRequest(defaultCount,
                idList -> getOA().contents().loadOois(idList, cachingOptions),
                (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions));
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public int getCount(boolean fast) {
        // Fast path: only when memory caching is on, fast is requested and the id snapshot exists.
        // Otherwise the cached ids are refreshed first.
        if (shouldCacheIdsInMemory() && fast && mCachedBackendIds != null) {
            return mCachedBackendIds.size();
        }

        refreshCachedIds();

        // If the snapshot is still null after the refresh, the count comes from the engine's
        // stored backend ids.
        return (mCachedBackendIds != null) ? mCachedBackendIds.size() : getSyncEngine().loadBackendIds().size();
    }

    @NonNull
    @Override
    public BaseRequest<Integer> getCountRequest(boolean fast) {
        // Gives the same fast answer as getCount without a worker; otherwise getCount runs inside
        // util().block.
        if (shouldCacheIdsInMemory() && fast && mCachedBackendIds != null) {
            return RequestFactory.createResultRequest(mCachedBackendIds.size());
        }

        return getOA().util().block(() -> getCount(fast));
    }

    @Override
    public int getCount() {
        // The no-argument forms always ask for the fast count.
        return getCount(true);
    }

    @NonNull
    @Override
    public BaseRequest<Integer> getCountRequest() {
        return getCountRequest(true);
    }
}

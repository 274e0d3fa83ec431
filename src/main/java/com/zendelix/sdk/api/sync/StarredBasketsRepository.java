package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starred baskets repository for {@link Basket} objects.
 *
 * @exclude
 */
public class StarredBasketsRepository extends Repository<Basket> {

    /** @exclude */
    public StarredBasketsRepository(OAX oa, Logger syncLogger) {
        super(oa, Repository.Type.STARRED_BASKETS, syncLogger);
    }

    /** @exclude */
    @Override
    public boolean allowEmptyIdListFromServer() {
        // Returning true lets an empty id list from the server be accepted, since a user can have
        // no starred baskets at all.
        return true;
    }

    /**
     * Starring goes through star(...) instead; create, update and newItem all throw for this
     * repository.
     */
    @Override
    public BaseRequest<Basket> create(Basket object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /** @exclude */
    @Override
    public Basket createBlocking(Basket object) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /** @exclude */
    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode serverJson, String appChangeTimestamp) {
        String backendId = serverJson.path("id").asText(null);

        // Only the backend id is sent when starring, so an object without one cannot be starred
        // and is reported as CONTINUE_WITH_OBJECT_ERROR.
        if (backendId == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        CommunityResultCompat response = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().starBasket(backendId));

        // Success needs data and no error. NOT_LOGGED_IN is reported on its own; every other
        // outcome, including a null response, ends as NETWORK_ERROR.
        if (response != null && response.getData() != null && response.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + backendId + "):"
                    + " successfully created/starred");

            // The server json is stored as received, and the snippet json is derived by parsing it
            // into a Basket and converting that back.
            ResultObject resultObject = new ResultObject(
                    backendId,
                    serverJson,
                    getDbJson().asSnippetJson(getDbJson().fromJson(serverJson, Basket.class)),
                    appChangeTimestamp);

            return new SyncData<>(resultObject, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + backendId + "):"
                    + " error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + backendId + "):"
                + " error UNKNOWN_ERROR -> continue");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /** @exclude */
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode json) {
        // Unstarring only sends the backend id; the stored json is not used.
        CommunityResultCompat response = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().unstarBasket(backendId));

        if (response != null && response.getData() != null && response.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "):"
                    + " successfully deleted/unstarred");

            // Worked, give the id back to the engine
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "):"
                    + " error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer():"
                + " error UNKNOWN_ERROR -> continue");

        // Something went wrong
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /** @exclude */
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat response = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadStarredBasketIds());

        // Any non-null data counts as success here, without checking getError() as create and
        // delete do.
        if (response != null && response.getData() != null) {
            // The cast relies on loadStarredBasketIds answering with an IdListAnswer; any other
            // data type throws ClassCastException.
            IdListAnswer data = (IdListAnswer) response.getData();

            List<ResultIdObject> ids = new ArrayList<>();

            // Now create a list of combined id and meta information from the
            // server and return it for deleted id and delete cleanup.
            for (IdObject serverId : (List<IdObject>) data.getContents()) {
                // Fall back to a placeholder if the id has no modification timestamp
                String lastModifiedAt = SyncUtils.getLastModifiedAt(serverId);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                // Each server id gives exactly one entry, so duplicates from the server are kept
                // as they come.
                ResultIdObject resultId = new ResultIdObject(serverId.getId(), lastModifiedAt);

                ids.add(resultId);
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds():"
                    + " loaded " + ids.size() + " ids (ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds():"
                    + " error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds():"
                + " error NETWORK_ERROR");

        // Something went wrong
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /** @exclude */
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        CommunityResultCompat response = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadBaskets(backendIds));

        if (response != null && response.getData() != null) {
            // The result holds what the server returned, which may be fewer baskets than
            // backendIds asked for. The log shows the returned count next to the requested ids.
            List<Basket> data = (List<Basket>) response.getData();

            List<ResultObject> result = new ArrayList<>();

            for (Basket object : data) {
                // The timestamp comes from the basket's meta data, not from the time of the
                // request.
                result.add(new ResultObject(
                        object.getId(),
                        getDbJson().asJson(object),
                        getDbJson().asSnippetJson(object),
                        SyncUtils.getMetaLastModifiedAt(object)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():"
                    + " loaded " + result.size() + " ids (ids = " + Arrays.toString(backendIds.toArray()) + ")");

            return new SyncData<>(result, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():"
                    + " error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():"
                + " error NETWORK_ERROR");

        // Something went wrong
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Checks if the given snippet is also contained in the baskets repository.
     */
    public boolean isStarred(BasketSnippet basketSnippet) {
        // Decided from the repository's own ids only; no server request is made.
        return super.hasId(SyncUtils.getBackendId(basketSnippet));
    }

    /**
     * Loads a list of {@link BasketSnippet} objects from the baskets repository
     * using the given query. Snippets are the short versions of basket objects.
     * Use this method only when no detailed information about a basket is required.
     * <p>
     * The request first loads basket IDs from the repository, then loads the actual basket objects with
     * the API.
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(StarredBasketsRepositoryQuery query) {
        return loadBasketSnippets(query, null);
    }

    /**
     * Loads a list of {@link BasketSnippet} objects from the baskets repository
     * using the given query. Snippets are the short versions of basket objects.
     * Use this method only when no detailed information about a basket is required.
     * <p>
     * The request first loads basket IDs from the repository, then loads the actual basket objects with
     * the API.
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(
            final StarredBasketsRepositoryQuery query,
            /* @Nullable */ final CachingOptions cachingOptions) {

        // Paging runs in two steps. For each block (offset, count) the ids come from the
        // repository query, then the snippets for those ids are loaded from the API.
        return RequestFactory.createChainedPagerRequest(
                Integer.valueOf(query.mCount),

                obtainedIds -> getOA().contents().loadBasketSnippets(obtainedIds, cachingOptions),

                (offset, count) -> loadIds(
                        query.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Loads a list of {@link Basket} objects from the baskets repository using
     * the given query.
     * <p>
     * The request first loads basket IDs from the repository, then loads the actual basket objects with
     * the API.
     */
    public PageableRequest<Basket> loadBaskets(StarredBasketsRepositoryQuery query) {
        return loadBaskets(query, null);
    }

    /**
     * Loads a list of {@link Basket} objects from the baskets repository using
     * the given query.
     * <p>
     * The request first loads basket IDs from the repository, then loads the actual basket objects with
     * the API.
     */
    public PageableRequest<Basket> loadBaskets(
            final StarredBasketsRepositoryQuery query,
            /* @Nullable */ final CachingOptions cachingOptions) {

        // Same two-step paging as loadBasketSnippets, but it loads full Basket objects.
        return RequestFactory.createChainedPagerRequest(
                Integer.valueOf(query.mCount),

                obtainedIds -> getOA().contents().loadBaskets(obtainedIds, cachingOptions),

                (offset, count) -> loadIds(
                        query.newBlockQuery(offset, count), cachingOptions));
    }

    /** @exclude */
    @Override
    public Basket newItem(Bundle parameters) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /** @exclude */
    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Returning true makes a local unstar win over a server change to the same basket.
        return true;
    }

    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String backendId, List<ObjectNode> entries) {
        // No queued entries are handled for starred baskets; null is returned for every tag.
        return null;
    }

    /**
     * Loads the full basket for the given snippet and stars it. If the snippet is
     * null, has no valid backend id or is invalid, the result is false.
     * <p>
     * Use {@link #isStarred(BasketSnippet)} first to test if the basket is already starred.
     *
     * @return A request which will return true if the command was successful.
     */
    public BaseRequest<Boolean> star(BasketSnippet basket) {
        if (basket == null) {
            return new ResultRequest<>(false);
        }

        String backendId = SyncUtils.getBackendId(basket);

        // Local ids and invalid snippets cannot be starred on the server, so the result is false
        // without loading anything.
        if (backendId == null ||
            SyncUtils.isLocalId(backendId) ||
            !basket.isValid()) {

            return new ResultRequest<>(false);
        }

        // The snippet only identifies the basket. The full basket is loaded first and then starred
        // through star(Basket); a failed load yields false.
        return new ChainedOptionalRequest<Basket, Boolean>(getOA().contents().loadBasket(backendId)) {
            @Override
            public BaseRequest<Boolean> with(Basket result) {
                if (result == null) {
                    return new ResultRequest<>(false);
                }

                return star(result);
            }
        };
    }

    /**
     * Adds the given basket to the repository's synchronized store. If the basket
     * has no valid backend id, is invalid or if this command fails the result is false.
     * <p>
     * Use {@link #isStarred(BasketSnippet)} first to test if the basket is already starred.
     *
     * @return A request which will return true if the command was successful.
     */
    public BaseRequest<Boolean> star(final Basket basket) {
        String backendId = SyncUtils.getBackendId(basket);

        if (backendId == null ||
            SyncUtils.isLocalId(backendId) ||
            !basket.isValid()) {

            return new ResultRequest<>(false);
        }

        // A new local id is attached while the object's id stays the backend id, so both ids are
        // stored with the basket.
        final String localId = SyncEngine.generateId(getType());
        final Basket result = basket.newBuilder().id(backendId).set("localId", localId).build();

        BaseRequest<Basket> request = getOA().util().block(() -> {
            final String appChangeTimestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1L));

            final ObjectNode json = getSyncEngine().create(
                    null,
                    getDbJson().asJson(result),
                    getDbJson().asSnippetJson(result),
                    appChangeTimestamp);

            // A null json means the engine did not store the basket. Id refresh and broadcast are
            // then skipped, and the request resolves to false.
            if (json != null) {
                // Refreshed before the broadcast, so the cached ids already contain the new basket
                // when listeners are notified.
                refreshCachedIds();

                sendCreateBroadcast(localId, backendId);

                return getDbJson().fromJson(json, Basket.class);
            }

            return null;
        });

        return new TransformOptionalRequest<Basket, Boolean>(request) {
            @Override
            public Boolean to(Basket result) {
                return result != null;
            }
        };
    }

    /**
     * Removes the basket from the list of community starred items if the basket is
     * already starred. If the basket is not starred anymore the result is false.
     *
     * @return A request which will return true if the command was successful.
     */
    public BaseRequest<Boolean> unstar(BasketSnippet basket) {
        if (basket == null) {
            return new ResultRequest<>(false);
        }

        // Only the snippet id is used. The result is true only if deleteByIds reports at least one
        // removed id, so an unknown basket gives false.
        BaseRequest<List<String>> request = deleteByIds(
                CollectionUtils.wrap(basket.getId()));

        return new TransformOptionalRequest<List<String>, Boolean>(request) {
            @Override
            public Boolean to(List<String> result) {
                return result != null && !result.isEmpty();
            }
        };
    }

    /**
     * Removes the basket from the list of community starred items if the basket is
     * already starred.
     *
     * @return A request which will return true if the command was successful.
     */
    public BaseRequest<Boolean> unstar(Basket event) {
        BaseRequest request = delete(event);

        // delete() may return null; then no request is chained and the result is false.
        if (request != null) {
            return new ChainedOptionalRequest<Basket, Boolean>(request) {
                @Override
                public BaseRequest<Boolean> with(Basket result) {
                    return new ResultRequest<>(result != null);
                }
            };
        }

        return new ResultRequest<>(false);
    }

    /** @exclude */
    @Override
    public BaseRequest<Basket> update(Basket object) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /** @exclude */
    @Override
    public Basket updateBlocking(Basket object) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /** @exclude */
    @Override
    public SyncData<ResultObject> updateObjectOnServer(
            String backendId,
            /* @Nullable */ ObjectNode updateSet,
            List<SyncPatch> syncPatches,
            String appChangeTimestamp) {

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer was called"
                + " for starred baskets. Proceed with local json...");

        // Updates for starred baskets are treated as local only objects
        ResultObject object = new ResultObject(backendId, updateSet, updateSet, appChangeTimestamp);

        // No server call is made. A null updateSet is passed on unchanged as both json and snippet
        // json.
        return new SyncData<>(object, null);
    }

    /** @exclude */
    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public Class<Basket> getObjectClass() {
        return Basket.class;
    }

}

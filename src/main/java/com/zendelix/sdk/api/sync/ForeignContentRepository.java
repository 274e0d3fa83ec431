/*
 * Base for repositories that edit objects owned by other users. Creation is refused, and the
 * objects synced are a small persisted cache of backend ids rather than a full listing.
 * prepareEdit adds an id to that cache, triggers a sync of this repository's type and waits for
 * the object to get a local id. It then loads the object and keeps it only if its permissions
 * include UPDATE. fetchAllIds reports just the cached ids with their server timestamps, so later
 * syncs keep refreshing those objects. Objects that fail to sync or cannot be edited are removed
 * from the cache again.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.extensions.RepositorySyncExtensions;

import com.zendelix.sdk.R;

/**
 * Repository for editing content of other users
 */
public abstract class ForeignContentRepository<T extends OoiDetailed> extends Repository<T> {

    /**
     * Default cap on cached ids. prepareEdit trims through getMaxItemCacheCount(), so a subclass
     * can change the cap by overriding that method.
     */
    private static final int MAX_COUNT = 5;

    /**
     * Settings key of the persisted string set of backend ids this repository syncs. fetchAllIds
     * reads it, and prepareEdit and the permission filter rewrite it.
     */
    @NonNull
    private final RepositoryManager.StringSetSyncSetting mIdCacheSettingsKey;

    public ForeignContentRepository(@NonNull OAX oa, @NonNull Type type, @NonNull RepositoryManager.StringSetSyncSetting idCacheSettingsKey, @NonNull Logger syncLogger) {
        super(oa, type, syncLogger);
        mIdCacheSettingsKey = idCacheSettingsKey;
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        // Returning true lets an empty id list count as a valid answer, since the id cache that
        // fetchAllIds sends can be empty.
        return true;
    }

    /**
     * Creating content is not supported by this repository
     *
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public BaseRequest<T> create(@NonNull T ooi) {
        // The misuse is logged before throwing, so it also shows up in the sync log.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " +
                "This repository is for editing content of other authors. " +
                "To create new content use the proper Repository");

        throw new UnsupportedOperationException("This repository is for editing content of other authors. " +
                "To create new content use the proper Repository");
    }

    /**
     * Not supported
     *
     * {@inheritDoc}
     *
     * @exclude
     */
    @Override
    @Nullable
    public T createBlocking(@NonNull T ooi) {
        throw new UnsupportedOperationException("This repository is for editing content of other authors. " +
                "To create new content use the proper Repository");
    }

    /**
     * Not supported
     *
     * @exclude
     */
    @Override
    @Nullable
    public T newItem(@Nullable Bundle arguments) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " +
                "This repository is for editing content of other authors. " +
                "To create new content use the proper Repository");

        throw new UnsupportedOperationException("This repository is for editing content of other authors. " +
                "To create new content use the proper Repository");
    }

    /**
     * Loads the timestamps of the ids in the id cache from the server
     *
     * @return the loaded ids with their timestamps or an error
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        List<ResultIdObject> idObjects = new ArrayList<>();
        // The cached set is copied into a list for the timestamp request; only these ids are asked
        // for.
        List<String> ids = new ArrayList<>(RepositoryManager.instance(getOA().getContext()).get(mIdCacheSettingsKey));
        CommunityResultCompat resultCompat = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadTimestamps(ids));
        if (resultCompat != null && resultCompat.getData() != null) {
            IdListAnswer idListAnswer = (IdListAnswer) resultCompat.getData();
            for (IdObject element : idListAnswer.getContents()) {
                String timestamp = SyncUtils.getLastModifiedAt(element);
                if (timestamp == null) {
                    // Mark elements without a timestamp with a marker string
                    timestamp = "missing_timestamp";
                }

                // Each element in the answer becomes one id and timestamp pair, and the marker
                // stands in where no timestamp was found.
                idObjects.add(new ResultIdObject(element.getId(), timestamp));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": " +
                    "fetchAllIds(): loaded " + idObjects.size() + " ids (ids = " + convertIdList(idObjects) + ")");

            return new SyncData<>(idObjects, null);
        } else if (resultCompat != null && resultCompat.getError() != null && resultCompat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " +
                    "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " +
                    "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Not supported
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode jsonObject, @NonNull String idPlaceholder) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " +
                "createObjectOnServer() must not be called for this Repository");
        // create, createBlocking and newItem all throw, so objects here never originate locally,
        // and this path throws IllegalStateException after logging.
        throw new IllegalStateException("Fatal error: createObjectOnServer() must not be called for this Repository");
    }

    /**
     * Do not handle queue
     *
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, @NonNull String itemType, @NonNull List<ObjectNode> items) {
        // Queued items are ignored and null is returned, so no SyncError is reported for them.
        return null;
    }

    /**
     * Sync only starts if it is enabled by the boolean resource and the base conditions are met.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean syncShouldStart(@NonNull SyncTrigger trigger) {
        // The resource flag is checked first; when it is false, the base conditions in
        // super.syncShouldStart are not evaluated.
        return getOA().getContext().getResources().getBoolean(R.bool.sync_enabled) && super.syncShouldStart(trigger);
    }

    /**
     * Prepares the editing of an OOI owned by some other user. The returned {@link BaseRequest} can be used to
     * synchronize the given id to the local database and loads the ooi to work with it further.
     *
     * @param id the object id of the object to load
     * @return a request that you can ask for the object itself.
     */
    @NonNull
    public BaseRequest<T> prepareEdit(@NonNull String id) {
        // Resolves the given id to a local id of this repository's type, syncing the object first
        // when needed; null means it could not be prepared.
        BaseRequest<String> request = getOA().util().block(new Block<String>() {
            @Override
            public String get() {
                // With sync disabled nothing is cached or synced, and the block yields null.
                if (!getOA().getContext().getResources().getBoolean(R.bool.sync_enabled)) {
                    return null;
                }

                String item = id;
                RepositoryManager manager = RepositoryManager.instance(getOA().getContext());

                if (!SyncUtils.isLocalId(item)) {
                    // A backend id that already maps to a local id is returned at once, without
                    // touching the cache or starting a sync.
                    String existingLocalId = getSyncEngine().mapBackendIdToLocalId(item);
                    if (existingLocalId != null) {
                        return existingLocalId;
                    }
                } else if (SyncUtils.isLocalId(item)) {
                    // A local id of this repository's own type can be used as it is.
                    if (Type.fromId(item) == getType()) {
                        return item;
                    }

                    // A local id of another type is mapped to its backend id. Any result other
                    // than exactly one id ends with null.
                    List<String> backendIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(item));
                    if (backendIds != null && backendIds.size() == 1) {
                        item = backendIds.get(0);
                    } else {
                        return null;
                    }
                }

                // The id is removed and re-added, so it becomes the newest entry where the set
                // keeps insertion order. Entries are then dropped from the iterator's start until
                // the size is within the cap. For example, with 5 ids cached and a new one added,
                // the size of 6 exceeds 5 and the first entry is removed.
                Set<String> idSet = manager.get(mIdCacheSettingsKey);
                idSet.remove(item);
                idSet.add(item);
                if (idSet.size() > getMaxItemCacheCount()) {
                    Iterator<String> iterator = idSet.iterator();
                    while (iterator.hasNext() && idSet.size() > getMaxItemCacheCount()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                // Writing the set back persists the change under the settings key, so the next
                // fetchAllIds includes the new id.
                manager.set(mIdCacheSettingsKey, idSet);

                // The sync callback releases the latch whatever error it reports, letting this
                // block wait for the sync to end.
                CountDownLatch latch = new CountDownLatch(1);
                RepositorySyncExtensions.requestSync(manager, getType(),
                        syncError -> {
                            latch.countDown();
                            return null;
                        });
                manager.requestSync(getType()); // Sync the foreign_* content

                try {
                    // Waits at most 25000 ms. The await result is not checked, so a timeout
                    // continues to the mapping lookup just as a finished sync does.
                    latch.await(25000, TimeUnit.MILLISECONDS);
                    // The object counts as synced only once its backend id maps to a local id.
                    String localId = getSyncEngine().mapBackendIdToLocalId(item);
                    if (localId == null) {
                        // There was an error somehow
                        // Remove it from the cache again so it has another chance the next time.
                        idSet = manager.get(mIdCacheSettingsKey);
                        idSet.remove(item);
                        manager.set(mIdCacheSettingsKey, idSet);
                    }

                    return localId;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restoring the interrupt flag lets callers see the interruption; the block
                    // then yields null.
                    Thread.currentThread().interrupt();
                }

                return null;
            }
        });

        // Chains the id resolution into load(), which reads the object by the resolved local id.
        BaseRequest<T> loadRequest = new ChainedRequest<String, T>(request) {
            @NonNull
            @Override
            public BaseRequest<T> with(String localId) {
                return load(localId);
            }
        };

        // Objects the current user may not update are discarded. Their backend id leaves the cache
        // so they stop syncing, and the request yields null.
        return new TransformRequest<T, T>(loadRequest) {
            @Nullable
            @Override
            public T to(@Nullable T ooi) {
                if (ooi == null) {
                    return null;
                }
                if (!ooi.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
                    Set<String> idSet = manager.get(mIdCacheSettingsKey);
                    idSet.remove(SyncUtils.getBackendId(ooi));
                    manager.set(mIdCacheSettingsKey, idSet);

                    return null;
                }
                return ooi;
            }
        };
    }

    /**
     * Update only works for items whose id belongs to this repository
     *
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public BaseRequest<T> update(@NonNull T ooi) {
        // Ids whose type differs from this repository's type are not updated here; null is
        // returned instead of a request.
        if (Type.fromId(ooi.getId()) != getType()) {
            // Work only on ids of this repository
            return null;
        }
        return super.update(ooi);
    }

    /**
     * Subclasses may override this to change how many foreign ids prepareEdit keeps in the cache.
     */
    public int getMaxItemCacheCount() {
        return MAX_COUNT;
    }
}

package com.zendelix.sdk.api.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.SearchIdListAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import com.zendelix.sdk.R;

/**
 * Base class for one repository Type. It wraps a SyncEngine, caches backend ids in memory and
 * broadcasts created, updated and deleted ids. Each instance registers a receiver for
 * sync-finished broadcasts from other processes.
 */
public abstract class Repository<T extends Identifiable> {

    public enum Type {
        BASKETS("baskets"),
        FOREIGN_BASKETS("foreign_baskets"),
        BUDDY_BEACON("buddy_beacon"),
        CHALLENGES("challenges"),
        COMMENTS("comments"),
        CONDITIONS("conditions"),
        FOREIGN_CONDITIONS("foreign_conditions"),
        DOCUMENTS("documents"),
        FACILITIES("facilities"),
        FOREIGN_FACILITIES("foreign_facilities"),
        IMAGES("images"),
        FOREIGN_IMAGES("foreign_images"),
        MOCK("mock"),
        MY_MAP("my_map"),
        OFFLINE("offline"),
        OFFLINE_MAPS("offline_maps"),
        POIS("pois"),
        FOREIGN_POIS("foreign_pois"),
        GASTRONOMIES("gastros"),
        FOREIGN_GASTRONOMIES("foreign_gastros"),
        PURCHASES("purchases"),
        SOCIAL_BLOCKERS("social_blockers"),
        SOCIAL_BLOCKING("social_blocking"),
        SOCIAL_FOLLOWERS("social_followers"),
        SOCIAL_FOLLOWING("social_following"),
        STARRED_BASKETS("starred_baskets"),
        TASKS("tasks"),
        FOREIGN_TASKS("foreign_tasks"),
        TOURS("tours"),
        FOREIGN_TOURS("foreign_tours"),
        TRACKS("tracks"),
        FOREIGN_TRACKS("foreign_tracks"),
        USER_PROFILE("userprofile"),
        SOCIAL_GROUPS("social_groups"),
        TEAM_ACTIVITIES("team_activities");

        /**
         * An internal identifier used for a specific TYPE of Repository.
         * <p>
         * It is also used as prefix of the local ids of this type.
         * </p>
         */
        public final String mIdentifier;

        Type(String identifier) {
            this.mIdentifier = identifier;
        }

        /**
         * Only the text before the first colon is used, so "tours:123" gives TOURS. Null, an id
         * without a colon or an unknown prefix give null.
         */
        public static Type fromId(String id) {
            if (id != null && id.contains(":")) {
                return Type.fromIdentifier(id.split(":")[0]);
            } else {
                return null;
            }
        }

        /**
         * The identifiers are compared exactly and case-sensitively, in a linear scan over all
         * types.
         */
        public static Type fromIdentifier(@Nullable String identifier) {
            if (identifier != null) {
                for (Type type : Type.values()) {
                    if (type.mIdentifier.equals(identifier)) {
                        return type;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Creates the intents and intent filters used to broadcast created, updated and deleted objects.
     */
    public static class Broadcast {

        public static IntentFilter createCreateIntentFilterFor(Type type, String id) {
            final Uri uri = createObjectUriFor(type, id);
            final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));

            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataAuthority(uri.getAuthority(), null);

            if (id != null && !id.equals("*") && uri.getPath() != null) {
                intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }

            return intentFilter;
        }

        /**
         * Creates a {@link Broadcast} Intent for the object with the given {@code type} and {@code id}.
         *
         * @param type the object type
         * @param id   the object id
         * @return a new Intent object
         */
        public static Intent createCreateIntentFor(final Type type, final String id) {
            final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }

        public static IntentFilter createDeleteIntentFilterFor(Type type, String id) {
            final Uri uri = createObjectUriFor(type, id);
            final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));

            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataAuthority(uri.getAuthority(), null);

            if (id != null && !id.equals("*") && uri.getPath() != null) {
                intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }

            return intentFilter;
        }

        /**
         * Creates a {@link Broadcast} Intent for the object with the given {@code type} and {@code id}.
         *
         * @param type the object type
         * @param id   the object id
         * @return a new Intent object
         */
        public static Intent createDeleteIntentFor(final Type type, final String id) {
            final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }

        private static Uri createObjectUriFor(Type type, String id) {
            try {
                return Uri.parse(String.format(
                        Locale.ENGLISH,
                        OBJECT_URI,
                        type.mIdentifier,
                        URLEncoder.encode(id, StandardCharsets.UTF_8.name())));
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is always available on the platform, so this unencoded fallback is not
                // expected to run.
                e.printStackTrace();

                return Uri.parse(String.format(
                        Locale.ENGLISH,
                        OBJECT_URI,
                        type.mIdentifier,
                        id));
            }
        }

        public static IntentFilter createUpdateIntentFilterFor(Type type, String id) {
            final Uri uri = createObjectUriFor(type, id);
            final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));

            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataAuthority(uri.getAuthority(), null);

            if (id != null && !id.equals("*") && uri.getPath() != null) {
                intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
                intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
            }

            return intentFilter;
        }

        /**
         * Creates a {@link Broadcast} Intent for the object with the given {@code type} and {@code id}.
         *
         * @param type the object type
         * @param id   the object id
         * @return a new Intent object
         */
        public static Intent createUpdateIntentFor(final Type type, final String id) {
            final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));
            intent.setData(createObjectUriFor(type, id));
            return intent;
        }
    }

    private static final String ACTION_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED";

    public static final String ACTION_DOCUMENT_CREATED = "com.zendelix.sdk.api.sync.ACTION_DOCUMENT_CREATED";
    /**
     * The placeholder takes the type identifier, so every type has its own action, for example
     * "com.zendelix.sdk.api.sync.tours.ACTION_UPDATED".
     */
    static final String ACTION_UPDATED = "com.zendelix.sdk.api.sync.%s.ACTION_UPDATED";
    static final String ACTION_CREATED = "com.zendelix.sdk.api.sync.%s.ACTION_CREATED";
    static final String ACTION_DELETED = "com.zendelix.sdk.api.sync.%s.ACTION_DELETED";

    private static final String EXTRA_PID = "pid";
    private static final String EXTRA_SYNC_ERROR = "sync_error";
    private static final String EXTRA_SYNC_TRIGGER = "sync_trigger";
    private static final String REPOSITORY_URI = "repository://%s";
    static final String OBJECT_URI = "%s://object/%s";

    // Cached object ids of this repository
    private Set<String> mCachedIds;
    private final DbJson mDbJson;
    private final Logger mSyncLogger;
    private final OAX mOA;
    private final SyncEngine mSyncEngine;
    private SyncTrigger mSyncTrigger;
    private final Type mType;

    /**
     * The default number of objects handled per batch, see {@link #objectsBatchSize()}.
     */
    private static final int DEFAULT_BATCH_SIZE = 50;

    public Repository(OAX api, Type type, Logger logger) {
        mOA = api;
        mType = type;

        mSyncEngine = new SyncEngine(mOA.getContext(), this);

        mDbJson = new DbJson();
        mSyncTrigger = SyncTrigger.AUTOMATIC;

        mSyncLogger = logger;

        registerNotExportedReceiver(getOA().getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, @Nullable Intent intent) {
                final int thisPid = Process.myPid();
                final int pid = intent != null ? intent.getIntExtra(EXTRA_PID, -1) : -1;
                // Broadcasts from this process are skipped because the syncing process already
                // called syncDidFinish itself. A missing pid is read as -1 and skipped too.
                if (pid != -1 && pid != thisPid) {
                    final SyncTrigger syncTrigger =
                            intent != null ? SyncTrigger.from(intent, EXTRA_SYNC_TRIGGER, SyncTrigger.AUTOMATIC) : SyncTrigger.AUTOMATIC;
                    final SyncError syncError = intent != null && intent.hasExtra(EXTRA_SYNC_ERROR)
                            ? (SyncError) intent.getSerializableExtra(EXTRA_SYNC_ERROR) : null;

                    // A sync finished in another process, so update the local state
                    getOA().util().block(() -> syncDidFinish(pid, syncTrigger, syncError)).async((ResultListener) null);
                }
            }
        }, createSyncDidFinish(mType));
    }

    /**
     * Registers a receiver that only broadcasts from this app reach. Before Android 13 the flag
     * does not exist and the receiver is registered without it.
     */
    private static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static IntentFilter createSyncDidFinish(Type type) {
        final Uri uri = createSyncFinishedUriFor(type);
        final IntentFilter intentFilter = new IntentFilter(ACTION_SYNC_FINISHED);

        intentFilter.addDataScheme(uri.getScheme());
        intentFilter.addDataAuthority(uri.getAuthority(), null);

        return intentFilter;
    }

    private static Uri createSyncFinishedUriFor(Type type) {
        try {
            return Uri.parse(String.format(Locale.ENGLISH,
                    REPOSITORY_URI,
                    URLEncoder.encode(type.mIdentifier, StandardCharsets.UTF_8.name())));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return Uri.parse(String.format(Locale.ENGLISH, REPOSITORY_URI, type.mIdentifier));
        }
    }

    public abstract Class<T> getObjectClass();

    public abstract T newItem(Bundle bundle);

    /**
     * Specifies if this repository allows an empty id list from the server during the synchronisation process.
     *
     * @return {@code true} if an empty id list is allowed
     */
    public boolean allowEmptyIdListFromServer()
    {
        return false;
    }

    /**
     * Cancel a sync currently in progress.
     */
    public void cancelSync()
    {
        mSyncEngine.cancelSync();
    }

    public String convertIdList(List<ResultIdObject> idList) {
        List<String> ids = new ArrayList<>();
        for (ResultIdObject idObject : idList) {
            ids.add(idObject.getId());
        }
        // The ids are formatted like a list, for example "[a, b]".
        return Arrays.toString(ids.toArray());
    }

    /**
     * Create an object.
     * <p>
     * A local id is generated for the object if it has none.
     *
     * @param t the object to be created
     * @return a request returning the saved object, or {@code null} if the object is not syncable
     */
    public BaseRequest<T> create(T t)
    {
        // A fresh local id is generated on every call, but it is applied only when the object has
        // no local id yet.
        final String localId = SyncEngine.generateId(mType);
        t = setLocalIdIfMissing(t, localId);

        // Check if the object is syncable
        if (!isSyncable(t)) {
            return null;
        }

        final T objectToCreate = t;

        return getOA().util().block(() -> createBlocking(objectToCreate));
    }

    public BaseRequest<Boolean> createBlob(final String id, final String name, final ObjectNode json, final InputStream stream)
    {
        return getOA().util().block(() -> {
            try {
                String localId = id;

                // Map ids of other repositories to the local id of this repository
                if (Type.fromId(localId) != getType()) {
                    // An id of another type is resolved through exactly one backend id to this
                    // repository's local id. Zero or several backend ids, or no local counterpart,
                    // give false.
                    List<String> backendIds = RepositoryManager.instance(getOA().getContext())
                            .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

                    if (backendIds != null && backendIds.size() == 1) {
                        localId = getSyncEngine().mapBackendIdToLocalId(backendIds.get(0));

                        if (localId == null) {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }

                boolean success = getSyncEngine().createBlob(localId, name, localId, json, stream);

                // The stream is closed here only after a successful write. On failure or an early
                // return it is left open.
                if (success) {
                    stream.close();
                }
                return success;
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        });
    }

    public abstract T createBlocking(T objectToCreate);

    public abstract SyncData<ResultObject> createObjectOnServer(ObjectNode json, String id);

    public abstract SyncData<List<ResultIdObject>> fetchAllIds();

    public abstract SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids);

    public abstract SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode json);

    public BaseRequest<T> delete(final T objectToDelete)
    {
        // Check if the object is even potentially valid
        if (objectToDelete == null) {
            return null;
        }

        // Check if the object is known to this repository
        if (!hasId(objectToDelete.getId())) {
            return null;
        }

        return getOA().util().block(() -> deleteBlocking(objectToDelete));
    }

    /**
     * Delete the given object and send out an internal broadcast when done.
     * <p>
     * This method interacts with IO and may take a while to execute. It is executed in the caller thread.
     *
     * @param objectToDelete The object to delete
     * @return The deleted object, or null if the deletion failed
     */
    public T deleteBlocking(final T objectToDelete)
    {
        // Check if the object is even potentially valid
        if (objectToDelete == null) {
            return null;
        }

        // Check if the object is known to this repository
        if (!hasId(objectToDelete.getId())) {
            return null;
        }

        // An empty result means nothing was deleted, so null is returned.
        List<String> deleted = deleteByIdsBlocking(CollectionUtils.wrap(objectToDelete.getId()));
        return deleted.isEmpty() ? null : objectToDelete;
    }

    /**
     * Delete the objects of the given IDs and send out an internal broadcast when done.
     *
     * @param ids The IDs to delete
     * @return A request returning the successfully deleted IDs
     */
    public BaseRequest<List<String>> deleteByIds(final Collection<String> ids)
    {
        return getOA().util().block(() -> deleteByIdsBlocking(ids));
    }

    /**
     * Delete the objects of the given IDs and send out an internal broadcast when done.
     * <p>
     * This method interacts with IO and may take a while to execute. It is executed in the caller thread.
     *
     * @param ids The IDs to delete
     * @return The successfully deleted IDs
     */
    public List<String> deleteByIdsBlocking(final Collection<String> ids)
    {
        // Backend ids are looked up before the delete because the mapping rows may no longer exist
        // afterwards.
        final List<String> localIds = findMatchingLocalIdsBlocking(ids);
        final Map<String, String> idToBackendIdMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);

        // This removes entries from the map through its values view, leaving only local ids that
        // have a backend id.
        CollectionUtils.removeNulls(idToBackendIdMap.values());

        boolean success = getSyncEngine().deleteObjectsAndRelatedMedia(localIds);

        // If the items were successfully deleted, we send a broadcast.
        if (success) {
            // After the write was successful, we update the cached ids
            refreshCachedIds();

            // Both local and backend ids are broadcast, so listeners registered under either form
            // are notified.
            final Set<String> idsForBroadcast = new HashSet<>(localIds);
            idsForBroadcast.addAll(idToBackendIdMap.values());

            sendDeleteBroadcast(idsForBroadcast.toArray(new String[0]));

            return localIds;
        }

        // On failure nothing is broadcast and no id is reported as deleted.
        return Collections.emptyList();
    }

    /**
     * Resolves mixed ids to this repository's local ids. Null ids are skipped. Ids with this
     * type's prefix are taken as they are, with no existence check. Local ids of other types go
     * through their single backend id, and backend ids are mapped directly. Ids that cannot be
     * mapped are dropped, input order is kept, and two inputs that map to the same local id both
     * appear.
     */
    public List<String> findMatchingLocalIdsBlocking(Collection<String> ids)
    {
        final List<String> localIds = new ArrayList<>();

        for (String id : ids) {
            if (id == null) {
                continue;
            }

            if (Type.fromId(id) == getType()) {
                localIds.add(id);
            }
            else {
                if (SyncUtils.isLocalId(id)) {
                    List<String> mappedIds = RepositoryManager.instance(getOA().getContext())
                            .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                    if (mappedIds != null && mappedIds.size() == 1) {
                        id = mappedIds.get(0);
                    }
                    else {
                        id = null;
                    }
                }

                if (id != null) {
                    final String localId = getSyncEngine().mapBackendIdToLocalId(id);
                    if (localId != null) {
                        localIds.add(localId);
                    }
                }
            }
        }
        return localIds;
    }

    /**
     * Allows to append suggestions to an {@link IdListResponse}. Does not append suggestions by default and can be overridden by
     * subclasses.
     *
     * @param idListResponse The response from the backend or local list creation
     * @param repositoryQuery The query used along with the {@code idListResponse}
     */
    public List<FilterSuggestion> generateSuggestions(IdListResponse idListResponse, RepositoryQuery repositoryQuery)
    {
        return null;
    }

    public BaseRequest<SyncBlob> getBlob(final String id, final String tag)
    {
        return mOA.util().block(() -> {
            // Map ids of other repositories to the local id of this repository
            String localId = id;
            if (Type.fromId(id) != getType()) {
                List<String> localIds = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

                if (localIds != null && localIds.size() == 1) {
                    localId = localIds.get(0);
                    localId = getSyncEngine().mapBackendIdToLocalId(localId);

                    if (localId == null) {
                        return null;
                    }
                }
                else {
                    return null;
                }
            }

            return getSyncEngine().getBlob(localId, tag);
        });
    }

    /**
     * Gets the object count. Can be a cached object count for some objects
     *
     * @return the object count
     */
    public int getCount()
    {
        return getCount(true);
    }

    /**
     * Gets the object count. Can be a cached object count for some objects
     * <p>
     * If no cached count is available, the count is loaded in a request.
     *
     * @return the object count
     */
    public BaseRequest<Integer> getCountRequest()
    {
        return getCountRequest(true);
    }

    public DbJson getDbJson()
    {
        return mDbJson;
    }

    /**
     * Extract the images from the object.
     */
    public List<Image> getImages(T object)
    {
        if (!supportsImages()) {
            return new ArrayList<>();
        }

        if (object instanceof OoiDetailed) {
            return ((OoiDetailed) object).getImages();
        }

        String identifier = getType().mIdentifier;
        return new ArrayList<>();
    }

    public OAX getOA()
    {
        return mOA;
    }

    public SyncEngine getSyncEngine()
    {
        return mSyncEngine;
    }

    public Logger getSyncLogger()
    {
        return mSyncLogger;
    }

    public synchronized SyncTrigger getSyncTrigger()
    {
        return mSyncTrigger;
    }

    public Type getType()
    {
        return mType;
    }

    /**
     * Template method - Handles the object from the queue in subclasses.
     */
    public abstract SyncError handleQueue(SyncEngineQueueStore.Tag tag, String backendId, List<ObjectNode> sortedPatches);

    public boolean hasId(String id)
    {
        return hasId(id, true);
    }

    public boolean isSyncable(T object)
    {
        return SyncUtils.isSyncable(object);
    }

    public String lastSyncTimestamp()
    {
        return getSyncEngine().getTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER);
    }

    /**
     * Lazily initializes the sync engine.
     */
    public void lazyInit()
    {
        mSyncEngine.lazyInit();
    }

    public BaseRequest<T> load(final String id)
    {
        if (id == null) {
            return null;
        }

        if (SyncUtils.isLocalId(id)) {
            if (Type.fromId(id) == getType()) {
                // This cast assumes T accepts the OoiDetailed returned by loadOoi.
                return new TransformRequest<OoiDetailed, T>(getOA().contents().loadOoi(id)) {
                    @Override
                    public T to(OoiDetailed ooi)
                    {
                        //noinspection unchecked
                        return (T)ooi;
                    }
                };
            }

            // A local id of another type is resolved through its single backend id. Then the first
            // local id in iteration order that has this repository's type is loaded. The recursion
            // ends because that id takes the branch above.
            RepositoryManager manager = RepositoryManager.instance(mOA.getContext());

            // Find the backend id corresponding to the local id.
            List<String> backendIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

            if (backendIds != null && backendIds.size() == 1) {
                final String backendId = backendIds.get(0);

                // Only a real backend id can be mapped to the local id of this repository
                if (SyncUtils.isLocalId(backendId)) {
                    return null;
                }

                // Find all local ids for the backend id.
                Map<String, Set<String>> reverseMap = manager.mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId));

                // Find the first id in our id list having the type of this repository.
                if (reverseMap != null && reverseMap.size() == 1) {
                    Set<String> localIds = reverseMap.get(backendId);

                    if (localIds != null && !localIds.isEmpty()) {
                        for (String localId : localIds) {
                            if (Type.fromId(localId) == getType()) {
                                return load(localId);
                            }
                        }
                    }
                }
            }

            // We found no suitable id
            return null;
        }

        // Backend ids are loaded only if known to this repository. They are mapped to the local id
        // first, and if that mapping yields null, load(null) returns null.
        if (hasId(id)) {
            return new ChainedRequest<String, T>(getOA().util().block(() -> getSyncEngine().mapBackendIdToLocalId(id))) {
                @Override
                public BaseRequest<T> with(String localId)
                {
                    return Repository.this.load(localId);
                }
            };
        }

        return null;
    }

    public Set<String> loadCachedIds()
    {
        return new HashSet<String>(getSyncEngine().loadBackendIds());
    }

    public BaseRequest<IdListResponse> loadIds(RepositoryQuery query)
    {
        return loadIds(query, null);
    }

    public BaseRequest<IdListResponse> loadLocalIds(RepositoryQuery query)
    {
        return loadLocalIds(query, null);
    }

    public Map<String, MergeStrategy> mergeStrategies()
    {
        return new HashMap<>();
    }

    public boolean notifyDeletedImages(Map<String, String> localIdToImageIds)
    {
        if (!supportsImages()) {
            return false;
        }

        // Keys and values both go into the match set, so an image is found whether it is
        // referenced by its local id or by its image id.
        Set<String> imageIds = new HashSet<>(localIdToImageIds.keySet());
        imageIds.addAll(localIdToImageIds.values());

        List<T> objects = findObjectsContainingImages(imageIds, getObjectClass());

        if (!objects.isEmpty()) {
            final List<T> updatedObjects = new ArrayList<>();

            for (T object : objects) {
                List<Image> filteredImages = removeImages(getImages(object), imageIds);

                // Changing the identifiable object
                updatedObjects.add(setImages(object, filteredImages));
            }

            // Update each object in one batch
            getSyncEngine().inBatch(() -> {
                for (T updatedObject : updatedObjects) {
                    updateBlocking(updatedObject);
                }
            });

            return true;
        }
        return false;
    }

    public boolean notifyUpdatedImages(List<Image> list)
    {
        if (!supportsImages()) {
            return false;
        }

        List<T> objects = findObjectsContainingImages(list, getObjectClass());

        if (!objects.isEmpty()) {
            final List<T> updatedObjects = new ArrayList<>();

            for (T object : objects) {
                List<Image> updatedImages = replaceImages(getImages(object), list);

                // Changing the identifiable object
                updatedObjects.add(setImages(object, updatedImages));
            }

            // Update each object in one batch
            getSyncEngine().inBatch(() -> {
                for (T updatedObject : updatedObjects) {
                    updateBlocking(updatedObject);
                }
            });

            return true;
        }
        return false;
    }

    public int objectsBatchSize()
    {
        return DEFAULT_BATCH_SIZE;
    }

    /**
     * Specifies if local deletes of this repository take priority over remote updates.
     * <p>
     * Defaults to {@code false}.
     */
    public boolean prioritizeLocalDeletesOverRemoteUpdates()
    {
        return false;
    }

    public List<SyncEngineObjectStoreQueryResult> rawQuery(SyncEngineObjectStoreQuery queryObject)
    {
        return getSyncEngine().query(queryObject);
    }

    /**
     * Refresh our ID cache with the database.
     */
    public synchronized void refreshCachedIds()
    {
        getCachedIds(true);
    }

    /**
     * Images are matched by getId() only; the result is a new list.
     */
    public List<Image> removeImages(List<Image> imageList, Set<String> localOrBackendIds)
    {
        List<Image> result = new ArrayList<>();

        for (Image image : imageList) {
            if (!localOrBackendIds.contains(image.getId())) {
                result.add(image);
            }
        }

        return result;
    }

    /**
     * Each old image is replaced by the first replacement whose local or backend id equals the old
     * id. Unmatched images are kept, and order is preserved.
     */
    public List<Image> replaceImages(List<Image> oldImages, List<Image> replacementImages)
    {
        List<Image> result = new ArrayList<>();

        for (Image oldImage : oldImages) {
            Image match = oldImage;

            for (Image replacementImage : replacementImages) {
                String localId = SyncUtils.getLocalId(replacementImage);
                String backendId = SyncUtils.getBackendId(replacementImage);

                if (oldImage.getId().equals(localId) || oldImage.getId().equals(backendId)) {
                    // Keep the relations of the old image and drop the local id
                    match = replacementImage.newBuilder()
                            .relations(oldImage.getRelations())
                            .set("localId", null)
                            .build();
                    break;
                }
            }

            result.add(match);
        }

        return result;
    }

    /**
     * The sync is cancelled before the engine resets so no sync runs against reset state. Clearing
     * the cache makes the next access reload it.
     */
    public void reset()
    {
        // Ensure a running sync is cancelled
        cancelSync();

        // Tell the sync engine to reset
        mSyncEngine.reset();

        // Cached object ids have to be emptied
        mCachedIds = null;
    }

    /**
     * Restore the objects of the given IDs and send out an internal broadcast when done.
     *
     * @param ids The IDs to restore
     * @return A request returning the successfully restored IDs
     */
    public BaseRequest<List<String>> restoreByIds(final Collection<String> ids)
    {
        return getOA().util().block(() -> {
            final List<String> localIds = new ArrayList<>();

            for (String id : ids) {
                if (Type.fromId(id) == getType()) {
                    localIds.add(id);
                }
                else {
                    if (SyncUtils.isLocalId(id)) {
                        List<String> mappedIds = RepositoryManager.instance(getOA().getContext())
                                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                        if (mappedIds == null || mappedIds.size() != 1) {
                            continue;
                        }
                        id = mappedIds.get(0);
                    }

                    final String localId = getSyncEngine().mapBackendIdToLocalId(id);
                    if (localId != null) {
                        localIds.add(localId);
                    }
                }
            }

            boolean success = getSyncEngine().restoreObjects(localIds);

            if (success) {
                // After the restore was successful, we update the cached ids
                refreshCachedIds();

                final Set<String> idsForBroadcast = new HashSet<>(localIds);

                final Map<String, String> idToBackendIdMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);
                CollectionUtils.removeNulls(idToBackendIdMap.values());
                idsForBroadcast.addAll(idToBackendIdMap.values());

                sendUpdateBroadcast(idsForBroadcast.toArray(new String[idsForBroadcast.size()]));

                return localIds;
            }

            return Collections.<String>emptyList();
        });
    }

    /**
     * This follows the same order as reset but calls the engine's safe reset.
     */
    public void safeReset()
    {
        // Ensure a running sync is cancelled
        cancelSync();

        // Tell the sync engine to reset safely
        mSyncEngine.safeReset();

        // Cached object ids have to be emptied
        mCachedIds = null;
    }

    public void sendCreateBroadcast(String... ids)
    {
        if (ids == null || ids.length == 0) {
            return;
        }

        // Duplicates are removed, so one intent is sent per distinct id; a null or empty array
        // sends nothing.
        final Set<String> distinctIds = new HashSet<>(Arrays.asList(ids));
        for (String id : distinctIds) {
            LocalBroadcastManager.getInstance(getOA().getContext())
                    .sendBroadcast(Broadcast.createCreateIntentFor(getType(), id));
        }
    }

    public void sendDeleteBroadcast(String... ids)
    {
        if (ids == null || ids.length == 0) {
            return;
        }

        final Set<String> distinctIds = new HashSet<>(Arrays.asList(ids));
        for (String id : distinctIds) {
            LocalBroadcastManager.getInstance(getOA().getContext())
                    .sendBroadcast(Broadcast.createDeleteIntentFor(getType(), id));
        }
    }

    public void sendUpdateBroadcast(String... ids)
    {
        if (ids == null || ids.length == 0) {
            return;
        }

        final Set<String> distinctIds = new HashSet<>(Arrays.asList(ids));
        for (String id : distinctIds) {
            LocalBroadcastManager.getInstance(getOA().getContext())
                    .sendBroadcast(Broadcast.createUpdateIntentFor(getType(), id));
        }
    }

    public T setImages(T object, List<Image> images)
    {
        if (!supportsImages()) {
            return object;
        }

        if (object instanceof OoiDetailed) {
            return (T) ((OoiDetailed) object).newBuilder().images(images).build();
        }

        return object;
    }

    @SuppressWarnings("unchecked")
    public T setLocalIdIfMissing(T object, String localId)
    {
        // Only IdObject instances can take a local id; any other type is returned unchanged.
        if (object instanceof IdObject) {
            if (SyncUtils.getLocalId(object) == null || SyncUtils.getLocalId(object).isEmpty()) {
                object = (T) ((IdObject) object).newBuilder().set("localId", localId).build();
            }
            // A new object (e.g. a GPX import) has no id yet: it carries its local id as its id
            if (((IdObject) object).isEmpty()) object = (T) ((IdObject) object).newBuilder().id(SyncUtils.getLocalId(object)).build();

            return object;
        }

        return object;
    }

    /**
     * Specifies if this repository should cache the ids, used by {@link #hasId(String)} and {@link #getCount()}.
     *
     * @return {@code true} if the ids should be cached
     */
    public boolean shouldCacheIdsInMemory()
    {
        return true;
    }

    /**
     * Check if the object is supported and if images can be a part of the synchronization process.
     *
     * <p><b>Note:</b> If the {@link #getObjectClass()} is not implementing {@link #setImages(Identifiable, List)}
     * and {@link #getImages(Identifiable)} this method should return {@code false}.
     *
     * @return {@code true} if images are supported in the synchronisation process
     */
    public boolean supportsImages()
    {
        return OoiDetailed.class.isAssignableFrom(getObjectClass());
    }

    public SyncError sync(SyncTrigger trigger, boolean force)
    {
        return mSyncEngine.sync(trigger, force);
    }

    public void syncDidFinish(int pid, SyncTrigger trigger, @Nullable SyncError error)
    {
        // Cached ids are reloaded only after an error-free sync; on error the previous cache
        // stays.
        if (error == null && shouldCacheIdsInMemory()) {
            // Update to cache the new ids
            refreshCachedIds();
        }

        // Only the process that ran the sync cleans up and broadcasts the finished sync
        if (pid == Process.myPid()) {
            // Clean up database media and blobs before notifying the corresponding Broadcast
            mSyncEngine.deleteUnusedMediaAndBlobs();
            mSyncEngine.compactDb();

            sendSyncDidFinishBroadcast(trigger, error);
        }

        if (error == null) {
            sendUpdateBroadcast("*");

            getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + mType.name() + " finished.");
        }
        else {
            getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + getType().name() + " finished with with Error " + error.name() + ".");
        }
    }

    private void sendSyncDidFinishBroadcast(@NonNull SyncTrigger trigger, @Nullable SyncError error)
    {
        final Intent intent = new Intent(ACTION_SYNC_FINISHED);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(createSyncFinishedUriFor(mType));
        // Limiting delivery to this package still reaches the app's other processes. Those
        // receivers are registered as not exported, so they accept only broadcasts from the same
        // app.
        intent.setPackage(getOA().getContext().getPackageName());

        // Receivers compare this pid with their own to tell their own broadcast apart from another
        // process's.
        intent.putExtra(EXTRA_PID, Process.myPid());
        trigger.putTo(intent, EXTRA_SYNC_TRIGGER);
        if (error != null) {
            intent.putExtra(EXTRA_SYNC_ERROR, error);
        }

        getOA().getContext().sendBroadcast(intent);
    }

    public void syncDidStart(int pid, SyncTrigger syncTrigger)
    {
        getSyncLogger().d(getClass().getSimpleName(), "Syncing of Repository " + getType().name() + " started.");

        mSyncTrigger = syncTrigger;
    }

    /**
     * Template method to let subclasses add custom checks if this repository is allowed to start a sync.
     *
     * @param syncTrigger describes the trigger which started the process
     */
    public boolean syncShouldStart(SyncTrigger syncTrigger)
    {
        // If an active logon organization is required, never sync without one
        if (mOA.getContext().getResources().getBoolean(R.bool.use_cms_logon_organization)) {
            String activeLogonOrganization = RepositoryManager.instance(mOA.getContext()).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
            if (activeLogonOrganization == null || activeLogonOrganization.isEmpty()) {
                return false;
            }
        }

        // This waits for the auto-login request; the sync is allowed only when it returns a
        // non-null result.
        Unit result = getOA().communityX().user().canAutoLogin().sync();
        return result != null;
    }

    public BaseRequest<T> tryUpdate(final T object)
    {
        // Without a local id, the backend id is mapped first and then used as the local id before
        // updating.
        if (SyncUtils.getLocalId(object) != null) {
            return update(object);
        }
        else {
            BaseRequest<String> request = getOA().util().block(() -> getSyncEngine().mapBackendIdToLocalId(object.getId()));
            return new ChainedRequest<String, T>(request) {
                @Override
                public BaseRequest<T> with(String localId)
                {
                    return Repository.this.update(Repository.this.setLocalIdIfMissing(object, localId));
                }
            };
        }
    }

    /**
     * Update an object.
     *
     * @param t the object to be updated
     * @return a request returning the saved object, or {@code null} if the object is not syncable
     */
    public BaseRequest<T> update(final T t)
    {
        // Check if the object is syncable
        if (!isSyncable(t)) {
            return null;
        }

        return getOA().util().block(() -> updateBlocking(t));
    }

    /**
     * Save the given object with its updated values.
     * <p>
     * This method interacts with IO and may take a while to execute. It is executed in the caller thread.
     *
     * @param t the object to be updated
     * @return the updated object
     */
    public abstract T updateBlocking(T t);

    public abstract SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode json, List<SyncPatch> patches, String etag);

    private BaseRequest<IdListResponse> loadBackendIds(final RepositoryQuery query)
    {
        return loadBackendIds(query, null);
    }

    private BaseRequest<IdListResponse> loadBackendIds(final RepositoryQuery query, final CachingOptions cachingOptions)
    {
        return getOA().util().block(() -> {
            // The caching options may start a sync before the local query runs.
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), Repository.this, cachingOptions);

            final IdListResponse localIdListResponse = getSyncEngine().queryLocalIds(query);
            final List<String> localIds = localIdListResponse.getIds();
            final Map<String, String> localIdToBackendIdMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);

            final List<String> backendIds = new ArrayList<>(localIdToBackendIdMap.values());

            CollectionUtils.removeNulls(backendIds);

            // Local ids on this page that have no backend id are dropped, so the total is lowered
            // by the same amount. For example, 10 local ids with 8 backend ids and a total of 120
            // give numRemoved 2 and numFound 118. Only the returned page is corrected; unmapped
            // ids on other pages still count toward the total.
            final int numRemoved = localIds.size() - backendIds.size();
            final int numFound = localIdListResponse.getTotalCount() - numRemoved;

            SearchIdListAnswer.Builder answerBuilder = SearchIdListAnswer.builder()
                    .contents(CollectionUtils.asIdObjectList(backendIds))
                    .numFound(numFound)
                    .startIndex(localIdListResponse.getStartIndex());

            final Map<String, Object> contextData = localIdListResponse.getContextData();
            if (contextData != null) {
                // Context data from the local query is copied into the answer unchanged.
                for (Map.Entry<String, Object> entry : contextData.entrySet()) {
                    answerBuilder.set(entry.getKey(), entry.getValue());
                }
            }

            return answerBuilder.build();
        });
    }

    public int getCount(boolean useCache)
    {
        if (shouldCacheIdsInMemory()) {
            // Passing useCache=false forces a reload of the cached ids.
            return getCachedIds(!useCache).size();
        }
        else {
            return getSyncEngine().loadBackendIds().size();
        }
    }

    public BaseRequest<Integer> getCountRequest(boolean useCache)
    {
        // The field is read once so a concurrent reset that clears it cannot fall between the null
        // check and size().
        final Set<String> cachedIds = mCachedIds;
        if (!shouldCacheIdsInMemory() || !useCache || cachedIds == null) {
            return getOA().util().block(() -> getCount(useCache));
        }
        else {
            return RequestFactory.createResultRequest(cachedIds.size());
        }
    }

    public boolean hasId(String id, boolean useCache)
    {
        // Any id carrying this repository's type prefix counts as present without a lookup.
        // Deleting or loading such an id therefore never fails at this check.
        if (Type.fromId(id) == getType()) {
            return true;
        }

        // The cache holds backend ids, as loaded by loadCachedIds, so ids of other types match
        // only if they are backend ids.
        if (shouldCacheIdsInMemory()) {
            return getCachedIds(!useCache).contains(id);
        }

        return getSyncEngine().containsBackendId(id);
    }

    public BaseRequest<IdListResponse> loadIds(final RepositoryQuery query, final CachingOptions cachingOptions)
    {
        if (query.mUseBackendIds) {
            return loadBackendIds(query, cachingOptions);
        }
        else {
            return loadLocalIds(query, cachingOptions);
        }
    }

    public BaseRequest<IdListResponse> loadLocalIds(final RepositoryQuery query, final CachingOptions cachingOptions)
    {
        return getOA().util().block(() -> {
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), Repository.this, cachingOptions);

            return getSyncEngine().queryLocalIds(query);
        });
    }

    /**
     * Callers get a copy, so changing the returned set never changes the cache. With caching
     * disabled and nothing loaded, the set is empty.
     */
    private synchronized Set<String> getCachedIds(boolean reload)
    {
        if (shouldCacheIdsInMemory() && (mCachedIds == null || reload)) {
            mCachedIds = loadCachedIds();
        }
        return mCachedIds != null ? new HashSet<String>(mCachedIds) : new HashSet<String>();
    }

    private List<T> findObjectsContainingImages(List<Image> images, Class<T> objectClass)
    {
        // Collect the local and backend ids of the images
        Set<String> imageLocalOrBackendIds = new HashSet<>();
        // Images without a local id are skipped even if they have a backend id. A backend id is
        // added only when it differs from the local id.
        for (Image image : images) {
            String localId = SyncUtils.getLocalId(image);
            if (localId == null) {
                continue;
            }

            imageLocalOrBackendIds.add(localId);

            String backendId = SyncUtils.getBackendId(image);
            if (backendId != null && !backendId.equals(localId)) {
                imageLocalOrBackendIds.add(backendId);
            }
        }

        List<SyncDatabaseObject> referenceObjects = findObjectsContainingImages(imageLocalOrBackendIds);

        if (referenceObjects != null && !referenceObjects.isEmpty()) {
            List<T> result = new ArrayList<>();
            for (SyncDatabaseObject referenceObject : referenceObjects) {
                T o = getDbJson().fromJson(referenceObject.getJson(), objectClass, true);

                if (o != null) {
                    result.add(o);
                }
            }
            return result;
        }

        return new ArrayList<>();
    }

    private List<T> findObjectsContainingImages(Set<String> imageLocalOrBackendIds, Class<T> objectClass)
    {
        List<SyncDatabaseObject> referenceObjects = findObjectsContainingImages(imageLocalOrBackendIds);

        if (referenceObjects.isEmpty()) {
            return new ArrayList<>();
        }

        List<T> result = new ArrayList<>();
        for (SyncDatabaseObject referenceObject : referenceObjects) {
            T o = getDbJson().fromJson(referenceObject.getJson(), objectClass, true);

            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    private List<SyncDatabaseObject> findObjectsContainingImages(Set<String> imageLocalOrBackendIds)
    {
        List<String> localIds = findObjectIdsContainingImages(imageLocalOrBackendIds);

        // An empty id list skips the database load.
        return localIds.isEmpty() ? new ArrayList<>() : getSyncEngine().loadJsonsByLocalIds(localIds, false);
    }

    private List<String> findObjectIdsContainingImages(Set<String> imageLocalOrBackendIds)
    {
        if (imageLocalOrBackendIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> result = new ArrayList<>();

        Map<String, Pair<String, Set<String>>> containsIds = new HashMap<>();

        // Match objects whose images contain any of the given ids
        containsIds.put("json.images", new Pair<>("id", imageLocalOrBackendIds));

        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder().anyContainedInStringProperties(containsIds).build();

        List<SyncEngineObjectStoreQueryResult> referenceQueryResults = getSyncEngine().query(query);

        if (!referenceQueryResults.isEmpty()) {
            // Collect the local ids of the matching objects
            for (SyncEngineObjectStoreQueryResult referenceQueryResult : referenceQueryResults) {
                String referenceId = referenceQueryResult.getString("localId");

                if (referenceId != null) {
                    result.add(referenceId);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("UnusedParameters")
    public static class ImageUploadHelper
    {
        private final Context mContext;
        private final ImageSnippet mPrimaryImage;
        private final kotlin.Pair<Map<Integer, Image>, Map<Integer, Image>> mSeparatedImages;
        private final boolean mHasLocalPrimaryImage;

        private ImageUploadHelper(Context context, OoiDetailed object)
        {
            mContext = context;

            ImageSnippet primaryImage = object.getPrimaryImage();
            boolean hasLocalPrimaryImage = false;

            // A primary image without a real backend id is mapped to its backend id if possible
            boolean needsMapping = primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null ||
                    SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));
            if (needsMapping) {
                String primaryImageId = primaryImage.getId();

                String backendId = null;
                if (primaryImageId != null) {
                    backendId = RepositoryManager.instance(context).getImages().getSyncEngine().mapLocalIdToBackendId(primaryImageId);
                }

                // The image is switched to the backend id only if the mapping gives a real backend
                // id that differs from its current id. Otherwise it stays local and is held back
                // from upload.
                if (backendId != null && !SyncUtils.isLocalId(backendId) && !backendId.equals(primaryImage.getId())) {
                    // Remember that it's a backend image now
                    primaryImage = primaryImage.newBuilder()
                            .set("localId", null)
                            .id(backendId)
                            .build();
                }
                else {
                    hasLocalPrimaryImage = needsMapping;
                }
            }
            mPrimaryImage = primaryImage;

            mSeparatedImages = separateLocalAndBackendImages(object.getImages());

            mHasLocalPrimaryImage = hasLocalPrimaryImage;
        }

        public static ImageUploadHelper createBlocking(Context context, OoiDetailed object)
        {
            return new ImageUploadHelper(context, object);
        }

        public List<Image> createResultImages(OoiDetailed ooiResult)
        {
            List<Image> resultImages = new ArrayList<>(ooiResult.getImages());
            // Each entry is put back at its original index in the list returned by the server.
            // Both maps are LinkedHashMaps filled by increasing index, so entries arrive in
            // ascending order and each earlier insert leaves later indexes valid. For example, a
            // map holding {0: A, 2: C} and a server list [B] give [A, B] and then [A, B, C].
            for (Map.Entry<Integer, Image> entry : mSeparatedImages.getFirst().entrySet()) {
                // Insert the image at its original index, clamped to the list bounds
                int insertPosition = entry.getKey();
                // The index is clamped so it always stays in bounds. If the server returned fewer
                // images than expected, an index past the end appends instead of throwing.
                insertPosition = Math.max(0, insertPosition);
                insertPosition = Math.min(insertPosition, resultImages.size());

                resultImages.add(insertPosition, entry.getValue());
            }
            return resultImages;
        }

        public ImageSnippet createResultPrimaryImage(OoiDetailed ooiResult)
        {
            return mHasLocalPrimaryImage ? mPrimaryImage : ooiResult.getPrimaryImage();
        }

        /**
         * Get the images that were mapped to backend ids.
         *
         * @return A new list of these images
         */
        public List<Image> getUploadImages()
        {
            return new ArrayList<>(mSeparatedImages.getSecond().values());
        }

        public ImageSnippet getUploadPrimaryImage()
        {
            // A primary image that is still local is left out of the upload, and
            // createResultPrimaryImage puts it back in the result.
            return mHasLocalPrimaryImage ? null : mPrimaryImage;
        }

        /**
         * Separates the images into images that only have local ids and images that could be mapped to backend ids.
         *
         * @return A pair of Maps from index to Images, where the first one contains all local images having local ids only and the second one contains
         * all
         * split images with backend ids.
         */
        private kotlin.Pair<Map<Integer, Image>, Map<Integer, Image>> separateLocalAndBackendImages(List<Image> originalImages)
        {
            // Keys are positions in the original list, used to restore ordering after upload.
            Map<Integer, Image> localImages = new LinkedHashMap<>();
            Map<Integer, Image> splitImages = new LinkedHashMap<>();

            for (int i = 0; i < originalImages.size(); i++) {
                Image image = originalImages.get(i);

                String imageLocalId = SyncUtils.getLocalId(image);
                String imageBackendId = SyncUtils.getBackendId(image);

                // Skip Images having no ids at all
                if (imageLocalId == null && imageBackendId == null) {
                    continue;
                }

                // Try to map the local id to a backend id
                if (imageBackendId == null || imageBackendId.equals(imageLocalId)) {
                    imageBackendId = RepositoryManager.instance(mContext)
                            .getImages().getSyncEngine().mapLocalIdToBackendId(imageLocalId);
                }

                // It is not a backend image
                if (imageBackendId == null || SyncUtils.isLocalId(imageBackendId) || imageBackendId.equals(imageLocalId)) {
                    localImages.put(i, image);
                    continue;
                }

                // Remember that it's a backend image now

                // Remove the external info from the meta data
                final Meta.Builder metaBuilder;
                if (image.getMeta() != null) {
                    metaBuilder = image.getMeta().newBuilder();
                }
                else {
                    metaBuilder = Meta.builder();
                }

                // The upload copy carries only the backend id; its local id and external meta info
                // are cleared.
                Image splitImage = image.newBuilder()
                        .set("localId", null)
                        .id(imageBackendId)
                        .meta(metaBuilder.externalInfo(null).build())
                        .build();

                splitImages.put(i, splitImage);
            }
            return new kotlin.Pair<>(localImages, splitImages);
        }
    }
}

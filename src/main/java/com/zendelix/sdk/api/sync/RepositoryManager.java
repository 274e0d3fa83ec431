/*
 * Gathers all sync repositories of the SDK behind one process-wide instance and builds them on a
 * single OAX instance with 45-second network timeouts and a local contents data source. It then
 * initializes them in three chained background steps, and a latch opens after the first. Callers
 * reach repositories by getter or by Repository.Type, translate ids between local and backend form
 * across the sync engines, load JSON, images, documents and paged objects, and request syncs that
 * are passed on to SyncManager. After object changes, a finished sync or a reset, the unsynced
 * local ids per type are rebuilt and posted to a LiveData. Sync settings live in a private
 * SharedPreferences file whose keys are the texts of string resources.
 */
package com.zendelix.sdk.api.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.workmanager.queue.Queue;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import com.zendelix.sdk.R;

/**
 * The central manager that can be used to e.g. upload and download data
 * or to interact with the local cache.
 */
public class RepositoryManager implements SyncEngine.ObjectListener {

    /**
     * This broadcast is sent if the repositories as well as the {@link SyncManager} has finished their reset.
     */
    public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";

    /**
     * This broadcast is sent if the repositories as well as the {@link SyncManager} has finished their
     * reset after a safe reset request.
     */
    public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";

    /**
     * Name of the private SharedPreferences file that holds the values of all three setting enums;
     * inside it, each constant's key is the text of its string resource.
     */
    private static final String PREFERENCES_NAME = "sync_manager_preferences";
    private static final String KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp_%s";
    private static final String KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP = "last_periodic_sync_timestamp_%s";

    /**
     * Guards creation of the singleton so that concurrent first calls to instance() build only one
     * manager.
     */
    private static final Object sInstanceLock = new Object();
    /**
     * Assigned on the first successful instance() call and never cleared in this class, so reset()
     * clears repository data but keeps this same object.
     */
    private static RepositoryManager unique;

    /**
     * Builds the manager under sInstanceLock on the first call and returns the same object
     * afterwards; the context given on later calls is not used. Construction starts background
     * initialization, so callers that need ready repositories should wait with
     * waitFullyInitialized.
     */
    public static RepositoryManager instance(Context context) {
        synchronized (sInstanceLock) {
            if (unique == null) {
                unique = new RepositoryManager(context);
            }

            return unique;
        }
    }

    /**
     * Boolean sync settings: each constant pairs the string resource whose text is the preference
     * key with the value get returns when nothing is stored.
     */
    public enum BoolSyncSetting {
        SYNC_IMAGES_WITH_MOBILE_DATA(R.string.sync_setting_key_sync_images_with_mobile_data, true),
        /**
         * Besides being a user setting, this value is read by the lambdas handed to both the
         * logcat and the file logger in the constructor, so the two are switched on and off
         * together.
         */
        WRITE_SYNC_LOG_TO_FILE(R.string.sync_setting_key_write_sync_log_to_file, false);

        public final int mResourceKey;
        public final boolean mDefaultValue;

        BoolSyncSetting(int resourceKey, boolean defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * String settings; the default may be null, and get then returns null when nothing is stored.
     */
    public enum StringSyncSetting {
        CMS_ACTIVE_LOGON_ORGANIZATION(R.string.sync_setting_key_cms_active_logon_organization, null);

        public final int mResourceKey;
        public final String mDefaultValue;

        StringSyncSetting(int resourceKey, String defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * String-set settings used as id caches; each default is one mutable set held by the enum
     * constant, which is why get passes a copy of it rather than the set itself.
     */
    public enum StringSetSyncSetting {
        FOREIGN_TOURS_ID_CACHE(R.string.sync_setting_key_foreign_tours_id_cache, new HashSet<>()),
        FOREIGN_TRACKS_ID_CACHE(R.string.sync_setting_key_foreign_tracks_id_cache, new HashSet<>()),
        FOREIGN_BASKETS_ID_CACHE(R.string.sync_setting_key_foreign_baskets_id_cache, new HashSet<>()),
        FOREIGN_CONDITIONS_ID_CACHE(R.string.sync_setting_key_foreign_conditions_id_cache, new HashSet<>()),
        FOREIGN_POIS_ID_CACHE(R.string.sync_setting_key_foreign_pois_id_cache, new HashSet<>()),
        FOREIGN_GASTROS_ID_CACHE(R.string.sync_setting_key_foreign_gastros_id_cache, new HashSet<>()),
        FOREIGN_FACILITIES_ID_CACHE(R.string.sync_setting_key_foreign_facilities_id_cache, new HashSet<>()),
        FOREIGN_TASKS_ID_CACHE(R.string.sync_setting_key_foreign_tasks_id_cache, new HashSet<>()),
        FOREIGN_IMAGES_ID_CACHE(R.string.sync_setting_key_foreign_images_id_cache, new HashSet<>());

        public final int mResourceKey;
        public final Set<String> mDefaultValue;

        StringSetSyncSetting(int resourceKey, Set<String> defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * Stacked logger over a logcat and a file logger; it is handed to every repository and used
     * for this class's own sync messages.
     */
    @NonNull
    private final Logger mSyncLogger;

    /**
     * Built from the manifest configuration with raised timeouts and the local contents source;
     * every repository, the contents calls and the context lookups in this class go through it.
     */
    @NonNull
    private final OAX mOA;

    /**
     * Process-wide instance, set up only after every repository has finished lazyInit, and reset
     * after all repositories in reset().
     */
    @NonNull
    private final SyncManager mSyncManager;

    /**
     * Process-wide instance set up right after the SyncManager in the first initialization step;
     * getContentReach reads its content-reach queue.
     */
    @NonNull
    private final QueueManager mQueueManager;

    /**
     * Backing store for the sync settings; writes use apply, so they are visible to reads at once
     * while reaching disk in the background.
     */
    @NonNull
    private final SharedPreferences mPreferences;

    /**
     * Holds null until the second initialization step posts the first map; postValue lets
     * background threads update it.
     */
    @NonNull // unsynced local ids per repository type, updated whenever objects are created or changed
    private final MutableLiveData<Map<Repository.Type, List<String>>> mUnsyncedObjectsLiveData;

    /**
     * Reached through getUserProfile or the USER_PROFILE type and initialized together with the
     * other repositories.
     */
    @NonNull
    private final UserProfileRepository mUserProfile;

    /**
     * This and the following repository fields are all built in the constructor from the same OAX
     * instance and sync logger, and are returned unchanged by their getters and by
     * getRepositoryByType.
     */
    @NonNull
    private final BasketsRepository mBaskets;

    @NonNull
    private final ForeignBasketsRepository mForeignBaskets;

    @NonNull
    private final ChallengesRepository mChallenges;

    @NonNull
    private final CommentsRepository mComments;

    @NonNull
    private final ConditionsRepository mConditions;

    @NonNull
    private final ForeignConditionsRepository mForeignConditions;

    @NonNull
    private final PoisRepository mPois;

    @NonNull
    private final ForeignPoisRepository mForeignPois;

    @NonNull
    private final GastronomiesRepository mGastronomies;

    @NonNull
    private final ForeignGastronomiesRepository mForeignGastronomies;

    @NonNull
    private final PurchasesRepository mPurchases;

    @NonNull
    private final ToursRepository mTours;

    @NonNull
    private final ForeignToursRepository mForeignTours;

    @NonNull
    private final TracksRepository mTracks;

    @NonNull
    private final ForeignTracksRepository mForeignTracks;

    @NonNull
    private final FacilitiesRepository mFacilities;

    @NonNull
    private final ForeignFacilitiesRepository mForeignFacilities;

    @NonNull
    private final TasksRepository mTasks;

    @NonNull
    private final ForeignTasksRepository mForeignTasks;

    @NonNull
    private final OfflineRepository mOffline;

    @NonNull
    private final OfflineMapsRepository mOfflineMaps;

    @NonNull
    private final StarredBasketsRepository mStarredBaskets;

    @NonNull
    private final MyMapRepository mMyMap;

    @NonNull
    private final ImagesRepository mImages;

    @NonNull
    private final ForeignImagesRepository mForeignImages;

    @NonNull
    private final DocumentsRepository mDocuments;

    /**
     * Returned by getRepositoryByType for Repository.Type.BUDDY_BEACON.
     */
    @NonNull
    private final PelvaNixRepository mPelvaNix;

    @NonNull
    private final SocialBlockingRepository mSocialBlockingRepository;

    @NonNull
    private final SocialBlockersRepository mSocialBlockersRepository;

    @NonNull
    private final SocialFollowersRepository mSocialFollowers;

    @NonNull
    private final SocialFollowingRepository mSocialFollowing;

    @NonNull
    private final SocialGroupsRepository mSocialGroups;

    @NonNull
    private final TeamActivitiesRepository mTeamActivities;

    /**
     * Counts down once, after every repository's lazyInit and the SyncManager and QueueManager
     * setups succeed; it is never recreated, so once open it stays open for the life of the
     * manager.
     */
    @NonNull
    private final CountDownLatch mFullyInitializedLatch;

    /**
     * Creates and holds all our repositories and initializes them asynchronously.
     */
    private RepositoryManager(@NonNull Context context) {
        // The configuration comes from the app manifest; without one no OAX instance can be built,
        // so construction fails at once with an IllegalStateException.
        Configuration configuration =
            ManifestReader.getConfiguration(context);
        if (configuration == null) {
            throw new IllegalStateException("Configuration must not be null");
        }
        // Set longer timeout
        final LocalContentsDataSource localContentsDataSource = new LocalContentsDataSource(false);
        configuration = configuration.newBuilder()
            .writeTimeout(45 * DateUtils.SECOND_IN_MILLIS)
            .readTimeout(45 * DateUtils.SECOND_IN_MILLIS)
            .connectTimeout(45 * DateUtils.SECOND_IN_MILLIS)
            .contentsDataSource(localContentsDataSource)
            .build();
        // The OAX instance uses the manifest configuration with write, read and connect timeouts
        // each raised to 45 * 1000 = 45000 ms, and loads the user's own objects from the local
        // store first. Every repository is built on this one instance.
        mOA = new OAX(context, configuration);
        // The data source needs the OAX instance that it is itself part of, so it can only be
        // wired after mOA exists; the same data source object also goes into the shared
        // configuration below.
        localContentsDataSource.setOA(mOA);
        // The app's other SDK instances read them from there first too: lists and pages name the
        // user's own objects by their local ids.
        OA.setSharedConfiguration(ManifestReader.getConfiguration(context).newBuilder().contentsDataSource(localContentsDataSource).build());
        // Failures thrown synchronously while building loggers, managers and repositories are
        // logged and wrapped in a RuntimeException, so the constructor aborts and instance()
        // leaves the singleton unset for the next call to try again.
        try {
            final Logger logcatLogger = new LogcatLogger();
            // The logcat logger reads the same WRITE_SYNC_LOG_TO_FILE setting as the file logger
            // through get, so both write or stay silent together.
            logcatLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

            final FileLogger fileLogger = new FileLogger(context, "syncLogger");
            fileLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

            // Global logger for the whole sync process
            final List<Logger> loggers = Arrays.asList(logcatLogger, fileLogger);
            mSyncLogger = new StackedLogger(loggers);

            // Both managers are obtained here, but they are set up only in the first background
            // step, after every repository has initialized.
            mSyncManager = SyncManager.Companion.getInstance(context);
            mQueueManager = QueueManager.Companion.getInstance(context);

            // MODE_PRIVATE keeps the settings file readable only by this app.
            mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            // Created without a value; observers receive the first map only when the second
            // background step posts it.
            mUnsyncedObjectsLiveData = new MutableLiveData<>();

            // Each repository receives the same OAX instance and sync logger; none is initialized
            // yet, because that happens in lazyInit on a background block.
            mUserProfile = new UserProfileRepository(mOA, mSyncLogger);

            mBaskets = new BasketsRepository(mOA, mSyncLogger);
            mForeignBaskets = new ForeignBasketsRepository(mOA, mSyncLogger);
            mChallenges = new ChallengesRepository(mOA, mSyncLogger);
            mComments = new CommentsRepository(mOA, mSyncLogger);
            mConditions = new ConditionsRepository(mOA, mSyncLogger);
            mForeignConditions = new ForeignConditionsRepository(mOA, mSyncLogger);
            mPois = new PoisRepository(mOA, mSyncLogger);
            mForeignPois = new ForeignPoisRepository(mOA, mSyncLogger);
            mGastronomies = new GastronomiesRepository(mOA, mSyncLogger);
            mForeignGastronomies = new ForeignGastronomiesRepository(mOA, mSyncLogger);
            mPurchases = new PurchasesRepository(mOA, mSyncLogger);
            mTours = new ToursRepository(mOA, mSyncLogger);
            mForeignTours = new ForeignToursRepository(mOA, mSyncLogger);
            mTracks = new TracksRepository(mOA, mSyncLogger);
            mForeignTracks = new ForeignTracksRepository(mOA, mSyncLogger);
            mFacilities = new FacilitiesRepository(mOA, mSyncLogger);
            mForeignFacilities = new ForeignFacilitiesRepository(mOA, mSyncLogger);
            mTasks = new TasksRepository(mOA, mSyncLogger);
            mForeignTasks = new ForeignTasksRepository(mOA, mSyncLogger);
            mOffline = new OfflineRepository(mOA, mSyncLogger);
            mOfflineMaps = new OfflineMapsRepository(mOA, mSyncLogger);
            mStarredBaskets = new StarredBasketsRepository(mOA, mSyncLogger);
            mMyMap = new MyMapRepository(mOA, mSyncLogger);
            mImages = new ImagesRepository(mOA, mSyncLogger);
            mForeignImages = new ForeignImagesRepository(mOA, mSyncLogger);
            mDocuments = new DocumentsRepository(mOA, mSyncLogger);
            mPelvaNix = new PelvaNixRepository(mOA, mSyncLogger);
            mSocialBlockingRepository = new SocialBlockingRepository(mOA, mSyncLogger);
            mSocialBlockersRepository = new SocialBlockersRepository(mOA, mSyncLogger);
            mSocialFollowers = new SocialFollowersRepository(mOA, mSyncLogger);
            mSocialFollowing = new SocialFollowingRepository(mOA, mSyncLogger);
            mSocialGroups = new SocialGroupsRepository(mOA, mSyncLogger);
            mTeamActivities = new TeamActivitiesRepository(mOA, mSyncLogger);

            // Opened by the first background step; waitFullyInitialized waits on it for at most 20
            // seconds.
            mFullyInitializedLatch = new CountDownLatch(1);

            // One start time is shared by all three steps, so each logged duration is measured
            // from construction and not from the previous step; logs of 300, 450 and 900 ms mean
            // the third step itself took 450 ms.
            final long start = System.currentTimeMillis();
            // First step, on a background block: lazily initialize the repositories in default
            // sync order, then set up SyncManager and QueueManager only once all of them are
            // ready.
            JavaResult.from(mOA.util().block(() -> {

                    for (final Repository<?> repository : getRepositoriesByType(
                        SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
                        try {
                            // One failing repository stops the loop: the error is logged and
                            // rethrown, so later repositories stay uninitialized and neither
                            // manager is set up.
                            repository.lazyInit();
                        } catch (final Exception e) {
                            e.printStackTrace();
                            getSyncLogger().e(
                                getClass().getSimpleName(),
                                "Fatal: Failed to initialize repositories",
                                e);

                            throw new RuntimeException("Fatal: Failed to initialize repositories", e);
                        }
                    }

                    mSyncManager.setup();
                    mQueueManager.setup();
                }))
                .async(result -> {
                    // A failed first step is rethrown inside the callback before the countdown, so
                    // the latch stays closed and waitFullyInitialized returns false after its
                    // 20-second wait.
                    if (result.isFailure()) {
                        throw new RuntimeException(result.exceptionOrNull());
                    }

                    // Opened before the unsynced ids are loaded, so callers waiting on the latch
                    // can proceed while the second and third steps are still running.
                    mFullyInitializedLatch.countDown();

                    getSyncLogger().d(
                        getClass().getSimpleName(),
                        "Asynchronous initialization (first step) took " + (System.currentTimeMillis() - start));

                    // Second step: the current unsynced ids are published on a background block,
                    // and only after that block completes are the sync engine listeners attached.
                    mOA.util().block(() -> {
                            // load IDs that are still unsynced
                            reloadUnsyncedObjectIds();
                        })
                        .async(voidResult -> {
                            // Types that getRepositoryByType does not map are skipped, so only
                            // existing repositories get this manager as their object listener.
                            for (final Repository.Type repositoryType : SyncManager.getDefaultSyncRepositoryTypesOrdered()) {
                                final Repository<?> repository = getRepositoryByType(repositoryType);
                                if (repository != null) {
                                    final SyncEngine syncEngine = repository.getSyncEngine();

                                    // now that the repositories are ready to receive calls we can register our listener
                                    syncEngine.setObjectListener(this);
                                }
                            }

                            getSyncLogger().d(
                                getClass().getSimpleName(),
                                "Asynchronous initialization (second step) took " + (System.currentTimeMillis() - start));

                            // fill the memory caches of the repositories that support that
                            mOA.util().block(() -> {
                                    // Third step: only repositories that opt into memory caching
                                    // refresh their cached ids; this step runs last, and the latch
                                    // does not wait for it.
                                    final List<Repository.Type> defaultSyncRepositoryTypesOrdered = SyncManager.getDefaultSyncRepositoryTypesOrdered();
                                    final List<Repository<?>> repositories = getRepositoriesByType(
                                        defaultSyncRepositoryTypesOrdered);

                                    for (Repository<?> repository : repositories) {
                                        if (repository.shouldCacheIdsInMemory()) {
                                            repository.refreshCachedIds();
                                        }
                                    }
                                })
                                .async(refreshResult -> {
                                    // Only the elapsed time since construction is logged when the
                                    // third step finishes.
                                    getSyncLogger().d(
                                        getClass().getSimpleName(),
                                        "Asynchronous initialization (third step) took " + (System.currentTimeMillis() - start));
                                });
                        });
                });
        } catch (Exception e) {
            // Logs the cause with its stack trace and wraps it so that construction aborts.
            e.printStackTrace();
            getSyncLogger().e(
                getClass().getSimpleName(),
                "Fatal: Failed to initialize repositories",
                e);

            throw new RuntimeException("Fatal: Failed to initialize repositories", e);
        }
    }

    /**
     * Maps each type in the given order through getRepositoryByType, so the result keeps the
     * caller's order with one entry per type.
     */
    public List<Repository<?>> getRepositoriesByType(final List<Repository.Type> repositoryTypesOrdered) {
        List<Repository<?>> repositories = new ArrayList<>();
        for (Repository.Type type : repositoryTypesOrdered) {
            repositories.add(getRepositoryByType(type));
        }

        CollectionUtils.safe(repositories);

        return repositories;
    }

    /**
     * Returns the OAX contents module; when the query asks for objects in DELETED state and the
     * configured source is a LocalContentsDataSource, the module gets a configuration whose local
     * source is built with true instead of false.
     */
    private ContentsModule contents(RepositoryQuery repositoryQuery) {
        @NonNull final ContentsModule result = mOA.contents();

        if (repositoryQuery != null
            && repositoryQuery.mSyncStates != null
            && repositoryQuery.mSyncStates.contains(SyncObject.State.DELETED)
            && mOA.getConfiguration().getContentsDataSource() != null
            && mOA.getConfiguration().getContentsDataSource() instanceof LocalContentsDataSource) {
            final LocalContentsDataSource localContentsDataSource = new LocalContentsDataSource(true);
            localContentsDataSource.setOA(mOA);

            result.setConfiguration(mOA.getConfiguration().newBuilder().contentsDataSource(localContentsDataSource).build());
        }

        return result;
    }

    /**
     * Takes the JSON of each database object in order, one output per input; an empty list gives
     * an empty list.
     */
    private static List<ObjectNode> extractJson(final List<SyncDatabaseObject> unsortedObjects) {
        final List<ObjectNode> unsortedJsonObjects = new ArrayList<>();

        for (final SyncDatabaseObject unsortedObject : unsortedObjects) {
            unsortedJsonObjects.add(unsortedObject.getJson());
        }

        return unsortedJsonObjects;
    }

    /**
     * Collects, in default sync order, the non-null repositories whose supportsImages returns
     * true; both image notifications send their updates to each repository in this list.
     */
    private List<Repository<?>> getRepositoriesSupportingImages() {
        final List<Repository<?>> repositories = new ArrayList<>();
        final List<Repository.Type> repositoryTypes = SyncManager.getDefaultSyncRepositoryTypesOrdered();
        for (Repository.Type repositoryType : repositoryTypes) {
            final Repository<?> repository = getRepositoryByType(repositoryType);
            if ((repository != null) && repository.supportsImages()) {
                repositories.add(repository);
            }
        }
        return repositories;
    }

    // PUBLIC

    /**
     * Re-initializes our repositories. The same as calling {@link #reset(boolean)} with
     * {@code false} as the only parameter.
     */
    public void reset() {
        reset(false);
    }

    /**
     * Performs a safe reset of our repositories.
     * The same as calling {@link #reset(boolean)} with
     * {@code true} as the only parameter.
     */
    public void safeReset() {
        reset(true);
    }

    /**
     * Returns whether an object with the passed id exists somewhere in our repositories/sync database.
     */
    public boolean doesObjectExist(@Nullable final String ooiId) {
        // A null id never exists, so no repository is queried.
        if (ooiId == null) {
            return false;
        }

        final Set<Repository<?>> repositories = new LinkedHashSet<>();

        // For a backend id, the repositories to ask are found through the local ids linked to it
        // across all sync engines; a local id names its repository directly through
        // Repository.Type.fromId.
        if (!SyncUtils.isLocalId(ooiId)) {
            // check if there is a link
            final Map<String, Set<String>> backendIdsToLocalIdsSearchResult =
                mapBackendIdsToLocalIds(CollectionUtils.wrap(ooiId));

            if (backendIdsToLocalIdsSearchResult.size() < 1) {
                return false;
            }

            final Set<String> localIds = backendIdsToLocalIdsSearchResult.get(ooiId);

            // An id with no linked local id arrives here as an empty set, because
            // mapBackendIdsToLocalIds seeds every requested id with one, and the method returns
            // false.
            if (localIds == null || localIds.size() < 1) {
                return false;
            }

            // Linked local ids whose type cannot be resolved, or that have no repository, are
            // skipped instead of ending the lookup.
            for (final String localId : localIds) {
                final Repository.Type repositoryType = Repository.Type.fromId(localId);
                if (repositoryType == null) {
                    continue;
                }

                final Repository<?> repository = getRepositoryByType(repositoryType);
                if (repository == null) {
                    continue;
                }

                repositories.add(repository);
            }
        } else {
            final Repository.Type repositoryType = Repository.Type.fromId(ooiId);
            if (repositoryType == null) {
                return false;
            }

            final Repository<?> repository = getRepositoryByType(repositoryType);
            if (repository == null) {
                return false;
            }

            repositories.add(repository);
        }

        // Each repository's sync engine is asked with the id exactly as passed, backend or local;
        // the LinkedHashSet holds each repository once in the order found, and the first hit ends
        // the search.
        for (final Repository<?> repository : repositories) {
            if (repository.getSyncEngine().doesObjectExist(ooiId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a copy of a corresponding preference for a given query.
     */
    public boolean get(@NonNull BoolSyncSetting key) {
        // The preference key is the text of the enum's string resource, looked up through the OAX
        // context on each call; the enum default applies when nothing is stored.
        return mPreferences.getBoolean(mOA.getContext()
            .getString(key.mResourceKey), key.mDefaultValue);
    }

    /**
     * Returns a copy of a corresponding preference for a given query.
     */
    @Nullable
    public String get(@NonNull StringSyncSetting key) {
        // Returns null when nothing is stored and the default is null, as it is for
        // CMS_ACTIVE_LOGON_ORGANIZATION.
        return mPreferences.getString(mOA.getContext()
            .getString(key.mResourceKey), key.mDefaultValue);
    }

    /**
     * Returns a copy of a corresponding preference for a given query.
     */
    @SuppressWarnings("UnremovableContractContainer")
    @Nullable
    public Set<String> get(@NonNull StringSetSyncSetting key) {
        // The default set is copied before it is passed in, so a caller that edits a returned
        // default cannot change the set held by the enum constant.
        return mPreferences.getStringSet(
            mOA.getContext()
                .getString(key.mResourceKey),
            key.mDefaultValue != null
                ? new HashSet<>(key.mDefaultValue)
                : null);
    }

    /**
     * Returns our {@link BasketsRepository}
     */
    @NonNull
    public BasketsRepository getBaskets() {
        return mBaskets;
    }

    /**
     * Returns our {@link PelvaNixRepository}
     */
    @NonNull
    public PelvaNixRepository getPelvaNix() {
        return mPelvaNix;
    }

    /**
     * Returns our {@link ChallengesRepository}
     */
    @NonNull
    public ChallengesRepository getChallenges() {
        return mChallenges;
    }

    /**
     * Returns our {@link CommentsRepository}.
     */
    @NonNull
    public CommentsRepository getComments() {
        return mComments;
    }

    /**
     * Returns our {@link ConditionsRepository}
     */
    @NonNull
    public ConditionsRepository getConditions() {
        return mConditions;
    }

    /**
     * Returns our {@link ContentReachReportQueue}
     */
    @NonNull
    public ContentReachReportQueue getContentReach() {
        // The cast depends on QueueManager returning a ContentReachReportQueue for
        // Queue.Type.CONTENT_REACH_REPORT.
        return (ContentReachReportQueue) mQueueManager.getQueueByType(Queue.Type.CONTENT_REACH_REPORT);
    }

    /**
     * Returns our {@link DocumentsRepository}
     */
    @NonNull
    public DocumentsRepository getDocuments() {
        return mDocuments;
    }

    /**
     * Returns our {@link FacilitiesRepository}
     */
    @NonNull
    public FacilitiesRepository getFacilities() {
        return mFacilities;
    }

    /**
     * Returns our {@link ForeignBasketsRepository}
     */
    @NonNull
    public ForeignBasketsRepository getForeignBaskets() {
        return mForeignBaskets;
    }

    /**
     * Returns our {@link ForeignConditionsRepository}
     */
    @NonNull
    public ForeignConditionsRepository getForeignConditions() {
        return mForeignConditions;
    }

    /**
     * Returns our {@link ForeignFacilitiesRepository}
     */
    @NonNull
    public ForeignFacilitiesRepository getForeignFacilities() {
        return mForeignFacilities;
    }

    /**
     * Returns our {@link ForeignGastronomiesRepository}
     */
    @NonNull
    public ForeignGastronomiesRepository getForeignGastronomies() {
        return mForeignGastronomies;
    }

    /**
     * Returns our {@link ForeignImagesRepository}.
     */
    @NonNull
    public ForeignImagesRepository getForeignImages() {
        return mForeignImages;
    }

    /**
     * Returns our {@link ForeignPoisRepository}.
     */
    @NonNull
    public ForeignPoisRepository getForeignPois() {
        return mForeignPois;
    }

    /**
     * Returns our {@link ForeignTasksRepository}.
     */
    @NonNull
    public ForeignTasksRepository getForeignTasks() {
        return mForeignTasks;
    }

    /**
     * Returns our {@link ForeignToursRepository}.
     */
    @NonNull
    public ForeignToursRepository getForeignTours() {
        return mForeignTours;
    }

    /**
     * Returns our {@link ForeignTracksRepository}.
     */
    @NonNull
    public ForeignTracksRepository getForeignTracks() {
        return mForeignTracks;
    }

    /**
     * Returns our {@link GastronomiesRepository}.
     */
    @NonNull
    public GastronomiesRepository getGastronomies() {
        return mGastronomies;
    }

    /**
     * Returns our {@link ImagesRepository}.
     */
    @NonNull
    public ImagesRepository getImages() {
        return mImages;
    }

    /**
     * Returns our {@link MyMapRepository}
     */
    @NonNull
    public MyMapRepository getMyMap() {
        return mMyMap;
    }

    /**
     * Returns our {@link OfflineRepository}.
     */
    @NonNull
    public OfflineRepository getOffline() {
        return mOffline;
    }

    /**
     * Returns our {@link OfflineMapsRepository}.
     */
    @NonNull
    public OfflineMapsRepository getOfflineMaps() {
        return mOfflineMaps;
    }

    /**
     * Returns our {@link PoisRepository}.
     */
    @NonNull
    public PoisRepository getPois() {
        return mPois;
    }

    /**
     * Returns our {@link PurchasesRepository}.
     */
    @NonNull
    public PurchasesRepository getPurchases() {
        return mPurchases;
    }

    /**
     * Returns our {@link QueueManager}.
     */
    @NonNull
    public QueueManager getQueueManager() {
        return mQueueManager;
    }

    /**
     * Returns our matching Repository for the given repository-type.
     */
    @Nullable
    public Repository<?> getRepositoryByType(@NonNull final Repository.Type repositoryType) {
        // Plain mapping from type to field, with BUDDY_BEACON giving mPelvaNix; a type not listed
        // here falls through to null, which getRepositoriesSupportingImages,
        // reloadUnsyncedObjectIds and mapLocalIdsToBackendIds skip.
        switch (repositoryType) {
            case PURCHASES:
                return mPurchases;
            case USER_PROFILE:
                return mUserProfile;
            case CHALLENGES:
                return mChallenges;
            case TOURS:
                return mTours;
            case FOREIGN_TOURS:
                return mForeignTours;
            case TRACKS:
                return mTracks;
            case FOREIGN_TRACKS:
                return mForeignTracks;
            case FACILITIES:
                return mFacilities;
            case FOREIGN_FACILITIES:
                return mForeignFacilities;
            case COMMENTS:
                return mComments;
            case CONDITIONS:
                return mConditions;
            case FOREIGN_CONDITIONS:
                return mForeignConditions;
            case POIS:
                return mPois;
            case FOREIGN_POIS:
                return mForeignPois;
            case GASTRONOMIES:
                return mGastronomies;
            case FOREIGN_GASTRONOMIES:
                return mForeignGastronomies;
            case TASKS:
                return mTasks;
            case FOREIGN_TASKS:
                return mForeignTasks;
            case BASKETS:
                return mBaskets;
            case FOREIGN_BASKETS:
                return mForeignBaskets;
            case STARRED_BASKETS:
                return mStarredBaskets;
            case OFFLINE:
                return mOffline;
            case OFFLINE_MAPS:
                return mOfflineMaps;
            case MY_MAP:
                return mMyMap;
            case IMAGES:
                return mImages;
            case FOREIGN_IMAGES:
                return mForeignImages;
            case DOCUMENTS:
                return mDocuments;
            case BUDDY_BEACON:
                return mPelvaNix;
            case SOCIAL_BLOCKING:
                return mSocialBlockingRepository;
            case SOCIAL_BLOCKERS:
                return mSocialBlockersRepository;
            case SOCIAL_FOLLOWERS:
                return mSocialFollowers;
            case SOCIAL_FOLLOWING:
                return mSocialFollowing;
            case SOCIAL_GROUPS:
                return mSocialGroups;
            case TEAM_ACTIVITIES:
                return mTeamActivities;
        }

        return null;
    }

    /**
     * Returns our {@link SocialBlockersRepository}.
     */
    @NonNull
    public SocialBlockersRepository getSocialBlockers() {
        return mSocialBlockersRepository;
    }

    /**
     * Returns our {@link SocialBlockingRepository}.
     */
    @NonNull
    public SocialBlockingRepository getSocialBlocking() {
        return mSocialBlockingRepository;
    }

    /**
     * Returns our {@link SocialFollowersRepository}.
     */
    @NonNull
    public SocialFollowersRepository getSocialFollowers() {
        return mSocialFollowers;
    }

    /**
     * Returns our {@link SocialFollowingRepository}.
     */
    @NonNull
    public SocialFollowingRepository getSocialFollowing() {
        return mSocialFollowing;
    }

    /**
     * Returns our {@link SocialGroupsRepository}.
     */
    @NonNull
    public SocialGroupsRepository getSocialGroups() {
        return mSocialGroups;
    }

    /**
     * Returns our {@link StarredBasketsRepository}.
     */
    @NonNull
    public StarredBasketsRepository getStarredBaskets() {
        return mStarredBaskets;
    }

    /**
     * Returns our {@link Logger} that is used during sync.
     */
    @NonNull
    public Logger getSyncLogger() {
        return mSyncLogger;
    }

    /**
     * Returns our {@link SyncManager}.
     */
    @NonNull
    public SyncManager getSyncManager() {
        return mSyncManager;
    }

    /**
     * Returns our {@link TasksRepository}.
     */
    @NonNull
    public TasksRepository getTasks() {
        return mTasks;
    }

    /**
     * Returns our {@link TeamActivitiesRepository}.
     */
    @NonNull
    public TeamActivitiesRepository getTeamActivities() {
        return mTeamActivities;
    }

    /**
     * Returns our {@link ToursRepository}.
     */
    @NonNull
    public ToursRepository getTours() {
        return mTours;
    }

    /**
     * Returns our {@link TracksRepository}.
     */
    @NonNull
    public TracksRepository getTracks() {
        return mTracks;
    }

    /**
     * Returns our {@link LiveData} that contains unsynced objects. Once it is not null the first time
     * it contains a Map with {@link Repository.Type} as the key and a List of their unsynced
     * local IDs as the value:<br>
     * <pre>
     *      {
     *          {@link Repository.Type#BASKETS},
     *          {{@link Repository localId}}
     *      }, ...
     * </pre>
     */
    @NonNull
    public LiveData<Map<Repository.Type, List<String>>> getUnsyncedObjectsLiveData() {
        return mUnsyncedObjectsLiveData;
    }

    /**
     * Returns our {@link UserProfileRepository}.
     */
    @NonNull
    public UserProfileRepository getUserProfile() {
        return mUserProfile;
    }

    /**
     * Asynchronously loads Urls containing audio data for the provided IDs.
     */
    @NonNull
    public BaseRequest<List<String>> loadAudioUrls(@NonNull @Size(min = 0) List<String> localIds) {
        // Runs on a background block and returns one entry per requested id, in input order, so
        // callers can match results to ids by index.
        return mOA.util().block(() -> {
            // The offline repository's cached ids are refreshed first, so hasOfflineAudioId checks
            // the current state rather than an earlier snapshot.
            mOffline.refreshCachedIds();

            final List<String> audioUrls = new ArrayList<>();
            for (final String id : localIds) {
                String audioUrl = null;

                // An id that is not offline, or whose offline entry has no audio_data blob, adds
                // null and keeps the list aligned with localIds; for two ids where only the second
                // has a blob the result is [null, its data URI].
                if (mOffline.hasOfflineAudioId(id)) {
                    final SyncBlob syncBlob = mOffline.getSyncEngine().getBlob(id, "audio_data");
                    if (syncBlob != null) {
                        audioUrl = syncBlob.getDataUri();
                    }
                }

                audioUrls.add(audioUrl);
            }

            return audioUrls;
        });
    }

    /**
     * Asynchronously opens the document data for the provided id and emits an {@link InputStream inputStream} containing
     * the raw data.
     */
    @NonNull
    public BaseRequest<InputStream> loadDocument(String localId) {
        // The id's type decides the source: DOCUMENTS ids are read from the documents repository,
        // any other id from the offline repository if it holds that document; otherwise the
        // request emits null.
        return mOA.util().block(() -> {
            if (Repository.Type.fromId(localId) == Repository.Type.DOCUMENTS) {
                String dataUrl = null;

                // A stored document_data blob takes precedence; without one, the documents
                // repository's cached URI for the id is used.
                final SyncBlob syncBlob = mDocuments.getSyncEngine().getBlob(localId, "document_data");
                if (syncBlob != null) {
                    dataUrl = syncBlob.getDataUri();
                } else {
                    dataUrl = mDocuments.getCachedUriForId(localId);
                }

                if (dataUrl == null) {
                    return null;
                }

                // A URI that no longer opens is printed and falls through to the final return
                // null, so the request emits null instead of failing.
                try {
                    return mOA.getContext()
                        .getContentResolver()
                        .openInputStream(Uri.parse(dataUrl));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (mOffline.hasOfflineDocumentId(localId)) {
                String documentUrl = null;

                final SyncBlob syncBlob = mOffline.getSyncEngine().getBlob(localId, "document_data");
                if (syncBlob != null) {
                    documentUrl = syncBlob.getDataUri();
                }

                if (documentUrl == null) {
                    return null;
                }

                try {
                    return mOA.getContext()
                        .getContentResolver()
                        .openInputStream(Uri.parse(documentUrl));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return null;
        });
    }

    /**
     * Generates a Result containing a List of {@link FilterSetting} objects for the provided {@link RepositoryQuery query}.
     */
    @SuppressLint("NewApi")
    @NonNull
    public BaseRequest<List<FilterSetting>> loadFilterSettings(@NonNull final RepositoryQuery query) {
        // The filter settings are computed at once on the calling thread, before the request is
        // returned, and ResultRequest only wraps the finished list.
        return new ResultRequest<>(FilterSettingGenerator.createFilterSettings(mOA.getContext(), query));
    }

    /**
     * Returns an {@link IdListResponse} for the provided query and {@link CachingOptions} from the
     * matching repository, or an empty one if there is no matching repository.
     */
    @NonNull
    public BaseRequest<IdListResponse> loadIds(@NonNull final RepositoryQuery repositoryQuery,
        @Nullable final CachingOptions cachingOptions) {
        // Dispatches on the query's type; a type without a repository gives an empty id list
        // instead of an error.
        final Repository<?> repository = getRepositoryByType(repositoryQuery.getType());
        if (repository != null) {
            return repository.loadIds(repositoryQuery, cachingOptions);
        }

        return new ResultRequest<>(IdListResponse.Simple.create(new ArrayList<>()));
    }

    /**
     * Asynchronously loads an image with the given local ID in given dimensions.
     */
    @NonNull
    public BaseRequest<Bitmap> loadImage(String localId, int width, int height) {
        // Follows the same lookup as loadDocument but for image_data blobs: the images repository
        // for IMAGES ids, the offline repository for other ids it holds.
        return mOA.util().block(() -> {
            if (Repository.Type.fromId(localId) == Repository.Type.IMAGES) {
                String imageUrl = null;

                final SyncBlob syncBlob = mImages.getSyncEngine().getBlob(localId, "image_data");
                if (syncBlob != null) {
                    imageUrl = syncBlob.getDataUri();
                } else {
                    imageUrl = mImages.getCachedUriForId(localId);
                }

                if (imageUrl == null) {
                    return null;
                }

                try {
                    // The get() on the submitted load blocks until a bitmap sized width by height
                    // is ready, which is why this runs inside a background block; an interrupted
                    // or failed load prints the error and emits null.
                    return OAGlide
                        .with(mOA.getContext())
                        .asBitmap()
                        .load(Uri.parse(imageUrl))
                        .submit(width, height)
                        .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            } else if (mOffline.hasOfflineImageId(localId)) {
                String imageUrl = null;

                final SyncBlob syncBlob = mOffline.getSyncEngine().getBlob(localId, "image_data");
                if (syncBlob != null) {
                    imageUrl = syncBlob.getDataUri();
                }

                if (imageUrl == null) {
                    return null;
                }

                try {
                    return OAGlide
                        .with(mOA.getContext())
                        .asBitmap()
                        .load(Uri.parse(imageUrl))
                        .submit(width, height)
                        .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }

            return null;
        });
    }

    /**
     * Returns a list of {@link ObjectNode json objects} for the given list of IDs. Note that
     * this method might return less (or even no) objects than IDs were passed in.<br>
     * If {@code cachingOptions} are passed and exactly one ID is requested verbosely, the
     * involved repositories may sync based on those caching options.<br>
     * <br>
     * Every ID that is found in a repository cache will be added as a json filled with
     * information we already have, any other id isnt turned into an object at all.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @WorkerThread
    public List<ObjectNode> loadJsons(@NonNull final List<String> ids,
        @NonNull final DisplayOption displayOption,
        @Nullable final CachingOptions cachingOptions,
        final boolean syncLogger) {
        // If the repositories are not ready within 20 seconds an empty list is returned, and
        // because the wait blocks, this method belongs on a worker thread.
        if (!waitFullyInitialized()) {
            return new ArrayList<>();
        }

        // Set for every id in the loop below; null marks an id that no repository knows.
        String repositoryTypeKey;

        // Holds each repository that an id resolved to once, in first-seen order, for the
        // caching-driven sync below.
        final Set<Repository<?>> repositories = new LinkedHashSet<>();
        final List<ObjectNode> jsonObjects = new ArrayList<>();
        // Groups ids under a key, which is the type identifier for local ids and a name ending in
        // _backend for backend ids, so that each group is loaded with one engine call.
        final Map<String, List<String>> idsByType = new HashMap<>();

        for (final String id : ids) {
            // A local id resolves through its type; any other id is tested against hasId in the
            // fixed order below, and the first repository that knows it wins, so a backend id
            // known to both tours and foreign tours is grouped only under tours_backend.
            final Repository.Type repositoryType = Repository.Type.fromId(id);
            if (repositoryType != null) {
                repositoryTypeKey = repositoryType.mIdentifier;
                // getRepositoryByType may return null for a type it does not map; such entries are
                // removed before the set is used.
                repositories.add(getRepositoryByType(repositoryType));
            } else if (mPurchases.hasId(id)) {
                repositoryTypeKey = "purchases_backend";
                repositories.add(getPurchases());
            } else if (mChallenges.hasId(id)) {
                repositoryTypeKey = "challenges_backend";
                repositories.add(getChallenges());
            } else if (mBaskets.hasId(id)) {
                repositoryTypeKey = "baskets_backend";
                repositories.add(getBaskets());
            } else if (mForeignBaskets.hasId(id)) {
                repositoryTypeKey = "foreign_baskets_backend";
                repositories.add(getForeignBaskets());
            } else if (mConditions.hasId(id)) {
                repositoryTypeKey = "conditions_backend";
                repositories.add(getConditions());
            } else if (mForeignConditions.hasId(id)) {
                repositoryTypeKey = "foreign_conditions_backend";
                repositories.add(getForeignConditions());
            } else if (mComments.hasId(id)) {
                repositoryTypeKey = "comments_backend";
                repositories.add(getComments());
            } else if (mTasks.hasId(id)) {
                repositoryTypeKey = "tasks_backend";
                repositories.add(getTasks());
            } else if (mForeignTasks.hasId(id)) {
                repositoryTypeKey = "foreign_tasks_backend";
                repositories.add(getForeignTasks());
            } else if (mTours.hasId(id)) {
                repositoryTypeKey = "tours_backend";
                repositories.add(getTours());
            } else if (mForeignTours.hasId(id)) {
                repositoryTypeKey = "foreign_tours_backend";
                repositories.add(getForeignTours());
            } else if (mTracks.hasId(id)) {
                repositoryTypeKey = "tracks_backend";
                repositories.add(getTracks());
            } else if (mForeignTracks.hasId(id)) {
                repositoryTypeKey = "foreign_tracks_backend";
                repositories.add(getForeignTracks());
            } else if (mPois.hasId(id)) {
                repositoryTypeKey = "pois_backend";
                repositories.add(getPois());
            } else if (mForeignPois.hasId(id)) {
                repositoryTypeKey = "foreign_pois_backend";
                repositories.add(getForeignPois());
            } else if (mGastronomies.hasId(id)) {
                repositoryTypeKey = "gastros_backend";
                repositories.add(getGastronomies());
            } else if (mForeignGastronomies.hasId(id)) {
                repositoryTypeKey = "foreign_gastros_backend";
                repositories.add(getForeignGastronomies());
            } else if (mImages.hasId(id)) {
                repositoryTypeKey = "images_backend";
                repositories.add(getImages());
            } else if (mForeignImages.hasId(id)) {
                repositoryTypeKey = "foreign_images_backend";
                repositories.add(getForeignImages());
            } else if (mFacilities.hasId(id)) {
                repositoryTypeKey = "facilities_backend";
                repositories.add(getFacilities());
            } else if (mForeignFacilities.hasId(id)) {
                repositoryTypeKey = "foreign_facilities_backend";
                repositories.add(getForeignFacilities());
            } else if (mMyMap.hasId(id)) {
                repositoryTypeKey = "my_map_backend";
                repositories.add(getMyMap());
            } else if (mSocialGroups.hasId(id)) {
                repositoryTypeKey = "social_groups_backend";
                repositories.add(getSocialGroups());
            } else if (mTeamActivities.hasId(id)) {
                repositoryTypeKey = "team_activities_backend";
                repositories.add(getTeamActivities());
            } else if (mOffline.hasId(id)) {
                repositoryTypeKey = "offline_backend";
                repositories.add(getOffline());
            } else {
                // Ids that no repository knows are dropped, which is why fewer objects than ids
                // can come back.
                repositoryTypeKey = null;
            }

            if (repositoryTypeKey != null) {
                // Ids keep their input order within a group, but groups are read back from a
                // HashMap, so the overall order of the result can differ from the order of ids.
                List<String> idsOfCurrentType = idsByType.get(repositoryTypeKey);
                if (idsOfCurrentType == null) {
                    idsOfCurrentType = new ArrayList<>();
                    idsOfCurrentType.add(id);
                    idsByType.put(repositoryTypeKey, idsOfCurrentType);
                } else {
                    idsOfCurrentType.add(id);
                }
            }
        }

        CollectionUtils.removeNulls(repositories);

        // sync
        final boolean syncInvoked = ids.size() == 1 && displayOption == DisplayOption.VERBOSE;
        // A caching-driven sync is evaluated only for a single id requested verbosely; lists and
        // snippets always read straight from the local store, and only the repositories that id
        // resolved to are passed.
        if (cachingOptions != null && !repositories.isEmpty() && syncInvoked) {
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), new ArrayList<>(repositories), cachingOptions);
        }

        for (final Map.Entry<String, List<String>> entry : idsByType.entrySet()) {
            // Local groups are keyed by type identifier, which fromIdentifier turns back into a
            // type; keys it does not resolve take the else branch, which maps the _backend names
            // back to repositories.
            final Repository.Type repositoryType = Repository.Type.fromIdentifier(entry.getKey());
            if (repositoryType != null) {
                final Repository<?> repository = getRepositoryByType(repositoryType);
                if (repository == null) {
                    continue;
                }

                // Both display options read by local id: VERBOSE loads the full JSON and SNIPPET
                // the snippet JSON, while any other option adds nothing for the group.
                switch (displayOption) {
                    case VERBOSE:
                        final List<SyncDatabaseObject> objectsVerbose = repository.getSyncEngine()
                            .loadJsonsByLocalIds(entry.getValue(), syncLogger);
                        jsonObjects.addAll(extractJson(objectsVerbose));
                        break;
                    case SNIPPET:
                        final List<SyncDatabaseObject> objectsSnippet = repository.getSyncEngine()
                            .loadSnippetsJsonsByLocalIds(entry.getValue(), syncLogger);
                        jsonObjects.addAll(extractJson(objectsSnippet));
                        break;
                }
            } else {
                final Repository<?> repository;
                // Must stay in step with the hasId chain above, since a key produced there without
                // a case here is skipped by the default branch and its ids load nothing.
                switch (entry.getKey()) {
                    case "purchases_backend":
                        repository = getPurchases();
                        break;
                    case "tours_backend":
                        repository = getTours();
                        break;
                    case "challenges_backend":
                        repository = getChallenges();
                        break;
                    case "baskets_backend":
                        repository = getBaskets();
                        break;
                    case "foreign_baskets_backend":
                        repository = getForeignBaskets();
                        break;
                    case "conditions_backend":
                        repository = getConditions();
                        break;
                    case "foreign_conditions_backend":
                        repository = getForeignConditions();
                        break;
                    case "comments_backend":
                        repository = getComments();
                        break;
                    case "tasks_backend":
                        repository = getTasks();
                        break;
                    case "foreign_tasks_backend":
                        repository = getForeignTasks();
                        break;
                    case "tracks_backend":
                        repository = getTracks();
                        break;
                    case "foreign_tours_backend":
                        repository = getForeignTours();
                        break;
                    case "foreign_tracks_backend":
                        repository = getForeignTracks();
                        break;
                    case "pois_backend":
                        repository = getPois();
                        break;
                    case "foreign_pois_backend":
                        repository = getForeignPois();
                        break;
                    case "gastros_backend":
                        repository = getGastronomies();
                        break;
                    case "foreign_gastros_backend":
                        repository = getForeignGastronomies();
                        break;
                    case "images_backend":
                        repository = getImages();
                        break;
                    case "foreign_images_backend":
                        repository = getForeignImages();
                        break;
                    case "facilities_backend":
                        repository = getFacilities();
                        break;
                    case "foreign_facilities_backend":
                        repository = getForeignFacilities();
                        break;
                    case "my_map_backend":
                        repository = getMyMap();
                        break;
                    case "social_groups_backend":
                        repository = getSocialGroups();
                        break;
                    case "team_activities_backend":
                        repository = getTeamActivities();
                        break;
                    case "offline_backend":
                        repository = getOffline();
                        break;
                    default:
                        continue;
                }

                // Backend groups are read by backend id in the same two display forms.
                final List<SyncDatabaseObject> objects;
                switch (displayOption) {
                    case VERBOSE:
                        objects = repository.getSyncEngine().loadJsonsByBackendIds(entry.getValue(), syncLogger);
                        break;
                    case SNIPPET:
                        objects = repository.getSyncEngine().loadSnippetsJsonsByBackendIds(entry.getValue(), syncLogger);
                        break;
                    default:
                        objects = null;
                }

                for (final SyncDatabaseObject object : objects) {
                    final ObjectNode json = object.getJson();
                    // The localId field is removed from every object found by backend id, so that
                    // JSON does not carry a local id.
                    json.remove("localId");

                    jsonObjects.add(json);
                }
            }
        }

        return jsonObjects;
    }

    /**
     * Asynchronously loads all {@link OoiSnippet} objects for the given {@link RepositoryQuery query}.
     * Results get emitted page for page.
     */
    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull final RepositoryQuery repositoryQuery) {
        // Passes no caching options, so each page's id query runs without them.
        return loadOoiSnippets(repositoryQuery, null);
    }

    /**
     * Asynchronously loads all {@link OoiSnippet} objects for the given {@link RepositoryQuery query}.
     * Results get emitted page for page.
     */
    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull final RepositoryQuery repositoryQuery,
        @Nullable final CachingOptions cachingOptions) {
        // Each page is built in two stages: loadIds runs the query narrowed by newBlockQuery to a
        // skip/top block, then contents() turns those ids into snippets, using the local source
        // built with true when the query asks for DELETED objects; repositoryQuery.mCount is
        // passed on as the count.
        return RequestFactory.createChainedPagerRequest(
            repositoryQuery.mCount,
            ids -> contents(repositoryQuery).loadOoiSnippets(ids),
            (skip, top) -> loadIds(repositoryQuery.newBlockQuery(skip, top), cachingOptions)
        );
    }

    /**
     * Asynchronously loads all {@link OoiDetailed} objects for the given {@link RepositoryQuery query}.
     * Results get emitted page for page.
     */
    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull final RepositoryQuery repositoryQuery) {
        return loadOois(repositoryQuery, null);
    }

    /**
     * Asynchronously loads all {@link OoiDetailed} objects for the given {@link RepositoryQuery query}.
     * Results get emitted page for page.
     */
    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull final RepositoryQuery repositoryQuery,
        @Nullable final CachingOptions cachingOptions) {
        // Unlike the snippet loader, this passes the caching options to both the id query and the
        // detailed object load.
        return RequestFactory.createChainedPagerRequest(
            repositoryQuery.mCount,
            ids -> contents(repositoryQuery).loadOois(ids, cachingOptions),
            (skip, top) -> loadIds(repositoryQuery.newBlockQuery(skip, top), cachingOptions)
        );
    }

    /**
     * Logs out the current user via {@link com.zendelix.sdk.modules.community.user.UserModule#logout}.
     * Afterwards we also run {@link #safeReset} to reset everything that
     * has been loaded for that user.
     */
    @NonNull
    public BaseRequest<Unit> logoutUser() {
        getSyncLogger().d(getClass().getSimpleName(), "Logging out user");
        // When the continuation runs, safeReset clears the repositories and broadcasts
        // ACTION_SYNC_MANAGER_SAFE_RESET before the logout result is passed on unchanged.
        return mOA.util().afterOptional(mOA.community().user().logout(), result -> {
            getSyncLogger().d(getClass().getSimpleName(), "Logout result: " + result);
            safeReset();
            return result;
        });
    }

    /**
     * Returns a Map containing all local ids that could be found for the given list of backendIds.<br />
     * The map contains <backendIds, Set<localIds>>.
     */
    @NonNull
    public Map<String, Set<String>> mapBackendIdsToLocalIds(@NonNull final Collection<String> backendIds) {
        // The LinkedHashMap keeps input order, and every backend id starts with an empty set so
        // that ids with no link still appear as keys; a repeated input id collapses into one key.
        final Map<String, Set<String>> resultMap = new LinkedHashMap<>();
        for (final String backendId : backendIds) { // fill our set with "empty values"
            resultMap.put(backendId, new HashSet<>());
        }

        final List<String> backendIdsList = new ArrayList<>(backendIds);

        final List<Repository.Type> defaultOrder = SyncManager.getDefaultSyncRepositoryTypesOrdered();
        final List<Repository<?>> repositories = getRepositoriesByType(defaultOrder);

        // Each repository's sync engine is asked for the whole list, and links found in several
        // repositories are merged into one set per backend id, so one backend id can map to
        // several local ids.
        for (final Repository<?> repository : repositories) {
            final SyncEngine syncEngine = repository.getSyncEngine();

            final Map<String, String> backendIdsToLocalIds = syncEngine.mapBackendIdsToLocalIds(backendIdsList);
            for (Map.Entry<String, String> entry : backendIdsToLocalIds.entrySet()) {
                // Only values that are local ids are kept; null or non-local values are ignored,
                // and any key that was not requested finds no set and is dropped.
                if (entry.getValue() != null && SyncUtils.isLocalId(entry.getValue())) {
                    final Set<String> currentSet = resultMap.get(entry.getKey());
                    if (currentSet != null) {
                        currentSet.add(entry.getValue());
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Finds entries for the given list of <b>either backendIds or local ids</b> in our local storage
     * and returns a map containing {@code passedId <-> backendId} combinations.<br>
     * If no corresponding backendId could be found for a local id, the resulting map contains NULL for
     * the passed in value.
     */
    @Nullable
    public Map<String, String> mapLocalIdsToBackendIds(@NonNull final Collection<String> localIds) {
        // Local ids are grouped by repository type so that each sync engine is queried once, while
        // resultMap keeps the input order of all ids.
        final Map<Repository.Type, List<String>> idsPerRepositoryType = new LinkedHashMap<>();
        final Map<String, String> resultMap = new LinkedHashMap<>();

        for (final String id : localIds) {
            final Repository.Type repositoryType = Repository.Type.fromId(id);
            if (repositoryType != null) {
                List<String> idsOfType = idsPerRepositoryType.get(repositoryType);
                if (idsOfType == null) {
                    idsOfType = new ArrayList<>();

                    idsPerRepositoryType.put(repositoryType, idsOfType);
                }

                idsOfType.add(id);
                // Starts as null and is overwritten only when an engine returns a non-local
                // backend id.
                resultMap.put(id, null);
            } else if (id.matches("[0-9]+")) {
                resultMap.put(id, id);
            }
        }

        for (final Map.Entry<Repository.Type, List<String>> entry : idsPerRepositoryType.entrySet()) {
            final Repository<?> repository = getRepositoryByType(entry.getKey());
            if (repository == null) {
                continue;
            }

            final Map<String, String> result = repository.getSyncEngine()
                .mapLocalIdsToBackendIds(entry.getValue());

            for (final Map.Entry<String, String> resultEntry : result.entrySet()) {
                // Engine results that are null or still local keep the null placeholder for that
                // id.
                if (resultEntry.getValue() != null && !SyncUtils.isLocalId(resultEntry.getValue())) {
                    resultMap.put(resultEntry.getKey(), resultEntry.getValue());
                }
            }
        }

        return resultMap;
    }

    /**
     * This method works like {@link #mapLocalIdsToBackendIds(Collection)} with the exception of
     * returning NULL if any of the passed in localIds couldn't be found.
     */
    @Nullable
    public List<String> mapLocalIdsToBackendIdsOrFail(@NonNull final List<String> localIds) {
        // Removing null from values() removes the matching entries from the map itself, leaving
        // only ids that have a backend id.
        final Map<String, String> mapLocalIdsToBackendIds = mapLocalIdsToBackendIds(localIds);
        mapLocalIdsToBackendIds.values()
            .removeAll(Collections.singleton(null));
        // Any id that is unmapped, unknown or repeated leaves the map smaller than the input, so
        // the whole call returns null; three ids, one of them an unsynced local id, give two
        // entries and null.
        if (mapLocalIdsToBackendIds.size() < localIds.size()) {
            return null;
        }

        // Values follow the order in which ids first appeared, because the map is a LinkedHashMap.
        return new ArrayList<>(mapLocalIdsToBackendIds.values());
    }

    /**
     * Informs every repository supporting images about deleted images and, if a backend image
     * was deleted, reloads the unsynced ids and optionally requests a sync of the affected repositories.
     */
    public void notifyDeletedImages(@NonNull final Map<String, String> localIdsOfImagesByOoiId,
        boolean syncImmediately) {
        // Collects the types of repositories that report a change from the deletion; only these
        // are synced.
        final List<Repository.Type> toSync = new ArrayList<>();

        for (Repository<?> repository : getRepositoriesSupportingImages()) {
            // Every image-supporting repository is notified, even after an earlier one has
            // reported a change.
            if (repository.notifyDeletedImages(localIdsOfImagesByOoiId)) {
                toSync.add(repository.getType());
            }
        }

        final Collection<String> localIdsOfImages = localIdsOfImagesByOoiId.values();
        // One non-local image id is enough: the unsynced ids are reloaded once and the loop stops;
        // when every id is local, the repositories are still notified, but nothing is reloaded or
        // synced here.
        for (final String imageId : localIdsOfImages) {
            if (!SyncUtils.isLocalId(imageId)) { // this is a backend image deletion, lets force notify
                reloadUnsyncedObjectIds();
                if (syncImmediately) {
                    // toSync may be empty, in which case requestSync only logs and returns.
                    requestSync(toSync);
                }

                break;
            }
        }
    }

    /**
     * Merges the provided images with already modified or locally created images in the cache.
     * Has every {@link Repository} modify all of its objects that were modified using this image.
     */
    public void notifyUpdatedImages(@NonNull final List<Image> images, boolean syncImmediately) {
        final List<Image> newImages = new ArrayList<>();

        boolean onlyRelationUpdates = true;
        for (final Image img : images) {
            // Non-local images are logged as errors and skipped, so they reach no repository and
            // do not change onlyRelationUpdates.
            if (!SyncUtils.isLocalId(img.getId())) {
                getSyncLogger().e(
                    getClass().getSimpleName(),
                    "Error: passed non-local image to notifyUpdatedImages()");

                continue;
            }

            // The flag stays true only while each accepted image's backend id is still a local id;
            // one image whose backend id is not local turns it false.
            if (!SyncUtils.isLocalId(SyncUtils.getBackendId(img))) {
                onlyRelationUpdates = false;
            }

            // relations are cleared before the images are passed on to the repositories
            newImages.add(img.newBuilder()
                .relations(new HashSet<>())
                .build());
        }

        final List<Repository.Type> toSync = new ArrayList<>();

        for (Repository<?> repository : getRepositoriesSupportingImages()) {
            if (repository.notifyUpdatedImages(newImages)) {
                toSync.add(repository.getType());
            }
        }

        // While the flag is true the repositories have been told, but the unsynced ids are not
        // reloaded and no sync is requested; two images whose backend ids are both still local
        // return here.
        if (onlyRelationUpdates) {
            return;
        }

        reloadUnsyncedObjectIds();
        if (syncImmediately) {
            requestSync(toSync);
        }
    }

    /**
     * Called by a sync engine once this manager is registered in the second initialization step;
     * the type and object are not used, because the whole unsynced map is rebuilt.
     */
    @Override
    public void onCreateObject(@NonNull final Repository.Type repositoryType,
        @NonNull final ObjectNode object) {
        reloadUnsyncedObjectIds();
    }

    /**
     * Rebuilds the whole unsynced map, as onCreateObject does.
     */
    @Override
    public void onUpdateObject(@NonNull final Repository.Type repositoryType,
        @NonNull final ObjectNode object) {
        reloadUnsyncedObjectIds();
    }

    /**
     * A state change can move an object into or out of the unsynced set, so the full map is
     * rebuilt.
     */
    @Override
    public void onUpdateObjectState(@NonNull final Repository.Type repositoryType,
        @NonNull final SyncObject.State state) {
        reloadUnsyncedObjectIds();
    }

    /**
     * Rebuilds the unsynced ids once a sync has finished.
     */
    public void onSyncDidFinish() {
        reloadUnsyncedObjectIds();
    }

    /**
     * Loads the ids of all unsynced objects and posts them to our {@link #getUnsyncedObjectsLiveData()}.
     */
    private void reloadUnsyncedObjectIds() {
        // The LinkedHashMap keeps default sync order, so observers see types in the order
        // SyncManager uses, and every mapped type gets an entry holding whatever its engine
        // returns.
        final Map<Repository.Type, List<String>> unsynced = new LinkedHashMap<>();

        for (final Repository.Type repositoryType : SyncManager.getDefaultSyncRepositoryTypesOrdered()) {
            final Repository<?> repository = getRepositoryByType(repositoryType);
            if (repository == null) {
                continue;
            }

            unsynced.put(repository.getType(), repository.getSyncEngine()
                .loadUnsyncedObjectIds());
        }

        // postValue lets this run on any thread; when several posts happen before the main thread
        // runs, observers receive only the last map.
        mUnsyncedObjectsLiveData.postValue(unsynced);
    }

    /**
     * Asynchronously requests syncing of every repository containing content
     * that can be synced with the user context.
     */
    public void requestCommunitySync(@NonNull final SyncTrigger trigger) {
        getSyncLogger().d(
            getClass().getSimpleName(),
            "Requesting community sync with trigger " + trigger);

        // A community sync covers every default repository type, in default order.
        requestSync(trigger, SyncManager.getDefaultSyncRepositoryTypesOrdered());
    }

    public void requestCommunitySync() {
        getSyncLogger().d(
            getClass().getSimpleName(),
            "Requesting community sync without trigger");

        // Uses the AUTOMATIC trigger.
        requestCommunitySync(SyncTrigger.AUTOMATIC);
    }

    public void requestSync(@Nullable final Repository.Type... repositoryTypes) {
        requestSync(SyncTrigger.AUTOMATIC, repositoryTypes);
    }

    public void requestSync(@Nullable final SyncTrigger trigger,
        @Nullable final Repository.Type... repositoryTypes) {
        // Copies into a mutable ArrayList because the list form may insert BASKETS; a null array
        // becomes an empty list, and nothing is synced.
        requestSync(trigger, repositoryTypes != null
            ? new ArrayList<>(Arrays.asList(repositoryTypes))
            : new ArrayList<>());
    }

    /**
     * The list must be mutable, because the MY_MAP rule below may add to it.
     */
    public void requestSync(@NotNull final List<Repository.Type> repositoryTypes) {
        requestSync(SyncTrigger.AUTOMATIC, repositoryTypes);
    }

    public void requestSync(@Nullable final SyncTrigger trigger,
        @NonNull final List<Repository.Type> repositoryTypes) {

        getSyncLogger().d(
            getClass().getSimpleName(),
            "Requesting sync in RepositoryManager. Sync is not yet triggered by the system. Trigger = " +
                trigger + ", Repo-types to sync = " + Arrays.toString(repositoryTypes.toArray()));

        // An empty list is only logged above, and SyncManager is not called.
        if (repositoryTypes.isEmpty()) {
            return;
        }

        // my map needs baskets, which are inserted right before it
        if (repositoryTypes.contains(Repository.Type.MY_MAP) && !repositoryTypes.contains(Repository.Type.BASKETS)) {
            // Inserting at MY_MAP's index pushes it back one place, so BASKETS sits just before
            // it; [TOURS, MY_MAP] becomes [TOURS, BASKETS, MY_MAP]. The caller's list is changed
            // in place.
            repositoryTypes.add(repositoryTypes.indexOf(Repository.Type.MY_MAP),
                Repository.Type.BASKETS);
        }

        // log some statistics about the device if logging is enabled
        if (getSyncLogger().isLogEnabled()
            .invoke()) {
            // Statistics are best effort: any failure while gathering or logging them is swallowed
            // so the sync request still goes through.
            try {
                final Map<DeviceStatistic, String> deviceStatistic = DeviceStatistic.getAllStatistics(mOA.getContext());
                for (final Map.Entry<DeviceStatistic, String> entry : deviceStatistic.entrySet()) {
                    getSyncLogger().d(
                        getClass().getSimpleName(),
                        entry.getKey()
                            .getDescription() + ": " + entry.getValue());
                }
            } catch (Exception ignored) {

            }
        }

        // The trigger is passed on as given, and it may be null through the nullable overloads.
        mSyncManager.sync(trigger, repositoryTypes);
    }

    /**
     * Resets all repositories to their default state, resets the {@link SyncManager}
     * and sends a local broadcast when done.<br>
     * If {@code safe} is true the repositories perform a safe reset instead of a normal one.
     */
    private void reset(final boolean safe) {
        // Repositories are reset in default sync order, each one after its sync is cancelled, and
        // the SyncManager is reset only after all of them; safe chooses safeReset over reset for
        // every repository.
        getSyncLogger().d(getClass().getSimpleName(), "Resetting sync. Safe-Reset: " + safe);

        for (final Repository<?> repository : getRepositoriesByType(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
            getSyncLogger().d(
                getClass().getSimpleName(),
                "Resetting repository " + repository.getType().mIdentifier);

            repository.cancelSync();
            if (safe) {
                repository.safeReset();
            } else {
                repository.reset();
            }
        }

        mSyncManager.reset();

        // update unsynced ids (return empty map because no database entries anymore)
        mUnsyncedObjectsLiveData.postValue(new HashMap<>());

        // notify local broadcast receivers
        final Intent intent = safe
            ? new Intent(ACTION_SYNC_MANAGER_SAFE_RESET)
            : new Intent(ACTION_SYNC_MANAGER_RESET);
        // Receivers registered with LocalBroadcastManager for ACTION_SYNC_MANAGER_RESET or
        // ACTION_SYNC_MANAGER_SAFE_RESET learn that the reset has finished; the broadcast stays
        // inside this app's process.
        LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(intent);
    }

    /**
     * Logs the key and value, then stores the value under the enum's resource-derived key; apply
     * updates memory at once, so a following get already sees the value.
     */
    public void set(@NonNull BoolSyncSetting key, boolean value) {
        getSyncLogger().d(
            getClass().getSimpleName(),
            "Set SyncSetting. Key: " + key.name() + ", value: " + value
        );

        mPreferences.edit()
            .putBoolean(mOA.getContext()
                .getString(key.mResourceKey), value)
            .apply();
    }

    /**
     * A null value given to putString removes the stored entry, so get then falls back to the enum
     * default.
     */
    public void set(@NonNull StringSyncSetting key, String value) {
        getSyncLogger().d(
            getClass().getSimpleName(),
            "Set SyncSetting. Key: " + key.name() + ", value: " + value
        );

        mPreferences.edit()
            .putString(mOA.getContext()
                .getString(key.mResourceKey), value)
            .apply();
    }

    /**
     * The stored set is replaced as a whole by values, not merged with it, and the full set is
     * written to the sync log.
     */
    public void set(@NonNull StringSetSyncSetting key, @NonNull Set<String> values) {
        getSyncLogger().d(
            getClass().getSimpleName(),
            "Set SyncSetting. Key: " + key.name() + ", value: " + Arrays.toString(values.toArray())
        );

        mPreferences.edit()
            .putStringSet(mOA.getContext()
                .getString(key.mResourceKey), values)
            .apply();
    }

    /**
     * Returns true as soon as every repository is ready to receive sync
     * calls. Immediately returns true if the repositories are already ready.
     * Returns false if they are not ready within 20 seconds or the wait is interrupted.
     */
    public boolean waitFullyInitialized() {
        try {
            // Returns true at once when the latch is already open; otherwise it blocks the calling
            // thread for up to 20 seconds and returns false if the latch is still closed.
            return mFullyInitializedLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption is logged and ends in false; a plain timeout returns false from await
            // without this log.
            e.printStackTrace();
            getSyncLogger().e(
                getClass().getSimpleName(),
                "waitFullyInitialized: reached timeout",
                e);

        }

        return false;
    }

    /**
     * Calls the provided {@link ResultListener} as soon as every repository is ready to receive sync
     * calls. Immediately invokes listener if the repositories are already ready.
     */
    public void waitFullyInitialized(@NonNull ResultListener<Boolean> listener) {
        // An open latch answers true on the caller's thread without scheduling any work.
        if (mFullyInitializedLatch.getCount() == 0) {
            listener.onResult(true);
            return;
        }

        // Otherwise the blocking wait runs in a background block, and the listener receives true,
        // or false after 20 seconds, through async.
        mOA.util().block((Block<Boolean>) this::waitFullyInitialized)
            .async(listener);
    }

    /**
     * Returns a util instance to the RepositoryManager.
     */
    public Utils utils() {
        // Builds a new Utils around the OAX instance on every call instead of keeping one.
        return new Utils(mOA);
    }
}

/*
 * Builds an OfflineMapOverlay from two inputs: the offline map state loaded by OfflineMapsSource
 * and the user's maps, republishing whenever either changes or a map selection preference changes.
 * OfflineMapsSource reloads on repository and download broadcasts, waits for repository
 * initialization, loads offline maps and their id collection, then in a blocking step matches them
 * to the offline regions on the device, records stale regions, adds or removes this device's id on
 * each map and builds snippets. The flags loading and pendingRefresh keep one load at a time and
 * rerun once afterwards, and failures retry with a growing delay on the main handler. The
 * companion gives static lookups that fall back to empty results while no state exists.
 */
package app.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.extensions.chainRequest
import app.offline.MapSelectionStore
import app.overlay.OfflineMapOverlay
import app.snippet.offlineMapSnippet
import util.SingletonHolder
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.offline.OfflineRegionUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Combines the downloaded offline maps with the user's map selection.
 */
class OfflineMapsLiveData(application: Application) :
        CompositeLiveData<OfflineMapOverlay>(application),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Result of syncOfflineMaps, held as the source's value and read by publishState.
     */
    class OfflineState(val snippets: List<OoiSnippet>, val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection)

    // Input

    private val source = OfflineMapsSource(application)
    private val userMaps = UserMapsLiveData.getInstance(application)

    /**
     * Either input changing republishes, but publishState does nothing until both have a value.
     */
    init {
        addSource(source) { publishState() }
        addSource(userMaps) { publishState() }
    }

    /**
     * The preference listener is only registered while observers are active, so selection changes
     * made while inactive are only picked up by the next publish.
     */
    override fun onActive() {
        super.onActive()

        // Listen for preference changes
        MapSelectionStore.register(application, this)
    }

    override fun onInactive() {
        super.onInactive()

        MapSelectionStore.unregister(application, this)
    }

    /**
     * Republishes the state when a watched preference changes.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The key is ignored: any change reported by the store triggers a full republish.
        publishState()
    }

    /**
     * If a load is already running this only marks a pending refresh, which runs after that load
     * succeeds.
     */
    fun reloadSource() {
        source.load()
    }

    /**
     * Create a [OfflineMapOverlay] with default selection and publish it.
     */
    private fun publishState() {
        // Early return until both inputs have published at least once; a null source value after a
        // failed load also keeps the previous overlay.
        val inputSource = source.value ?: return
        val inputUserMaps = userMaps.value ?: return

        // When createDefaultSelection returns null, neither the value nor the change broadcast is
        // emitted.
        inputUserMaps.createDefaultSelection(application)?.let {
            value = OfflineMapOverlay(it, inputSource.snippets, inputSource.offlineIdCollection)

            // Notify listeners that the offline maps have changed
            LocalBroadcastManager.getInstance(application)
                    .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
        }
    }

    // Source

    inner class OfflineMapsSource(application: Application) : BroadcastLiveData<OfflineState>(
            application, arrayOf(

            // Offline maps update, sync
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),

            // To update downloaded maps when POIs, Tours and Tracks change
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),

            // Reload maps when a download ends or the database is cleared
            IntentFilter().apply {
                addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
                addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
                addAction("com.zendelix.offline.DOWNLOAD_FAIL")
                addAction("com.zendelix.offline.CLEAR_DATABASE_FINISHED")
            })
    ) {

        // Scheduled retries and follow-up loads are posted here; removeCallbacksAndMessages(null)
        // drops all of them at once.
        private val mainHandler = Handler(Looper.getMainLooper())

        // Set by load and cleared on every completion path of onInitialized, including the failure
        // paths, so a later load can start.
        private val loading = AtomicBoolean(false)
        private val pendingRefresh = AtomicBoolean(false)
        // Counts consecutive failures; it only resets after a successful load and sets the retry
        // delay in scheduleRetry.
        private var retryCount = 0

        // Loading/retry

        private fun onInitialized(isFullyInitialized: Boolean) {
            // If the repositories could not be initialized, schedule a retry
            if (!isFullyInitialized) {
                // The retry is scheduled before loading is cleared; the delayed load then finds
                // loading false and runs.
                scheduleRetry()

                loading.set(false)
                return
            }

            // Load the available offline maps
            val offlineMapsRepository = RepositoryManager.instance(oax.context).offlineMaps
            // Loads the maps, then their id collection, then runs syncOfflineMaps blocking; the
            // final callback gets null when syncOfflineMaps gives up on listing regions.
            offlineMapsRepository.loadOfflineMaps()
                .chainRequest { offlineMaps ->
                    offlineMapsRepository.loadOfflineIdCollection(offlineMaps)
                }
                .chain { data ->
                    oax.util().block { syncOfflineMaps(data, offlineMapsRepository) }
                }
                .async { snippetsWithOffline ->
                    if (snippetsWithOffline == null) {
                        scheduleRetry()
                    } else {
                        // On success, clear any pending retry
                        mainHandler.removeCallbacksAndMessages(null)
                        // A success also cancels a retry posted by an earlier failure.
                        retryCount = 0
                    }

                    loading.set(false)
                    // The value is set even when null, which makes publishState return early and
                    // keep the last overlay.
                    value = snippetsWithOffline

                    // If there was a pending refresh, run it now
                    if (pendingRefresh.get() && snippetsWithOffline != null) {
                        pendingRefresh.set(false)
                        mainHandler.post { refreshNow() }
                    }
                }
        }

        private fun refreshNow() {
            load()
        }

        override fun load() {
            // Only one load runs at a time. A load asked for meanwhile (a broadcast, a reload after a
            // removal) sets pendingRefresh instead, as the running load may have read the old regions.
            if (loading.get()) {
                pendingRefresh.set(true)
                return
            }

            // A scheduled retry is redundant once a load starts, so it is cancelled.
            mainHandler.removeCallbacksAndMessages(null)

            loading.set(true)
            // This load reads the current state, so any earlier pending request is satisfied by
            // it.
            pendingRefresh.set(false)

            RepositoryManager.instance(oax.context)
                .waitFullyInitialized { onInitialized(it) }
        }

        // While a load runs, a broadcast only flags a refresh; otherwise the base class handles
        // it.
        override fun onBroadcast(intent: Intent) {
            if (loading.get()) {
                // If already loading, queue a refresh
                pendingRefresh.set(true)
            } else {
                super.onBroadcast(intent)
            }
        }

        /**
         * Matches the offline maps to the downloaded offline regions, updates the device lists
         * of the maps and builds the snippets.
         */
        private fun syncOfflineMaps(
                data: Pair<List<OfflineMap>, OfflineMapsRepository.OfflineIdCollection>,
                offlineMapsRepository: OfflineMapsRepository
        ): OfflineState? {
            val (offlineMaps, offlineIdCollection) = data

            // Fetch all regions, give up on failure
            val mbOfflineManager = OfflineManager.getInstance(application)
            // Null when listing fails or times out, which ends the sync with null and leads to a
            // retry.
            val offlineRegions = loadRegionsBlocking(mbOfflineManager) ?: return null

            // Process all offline regions
            val staleRegionIds = mutableListOf<String>()
            // Keyed by offline map id; holds the region and the URL patterns from its metadata.
            val matchingOfflineRegions = mutableMapOf<String, Pair<OfflineRegion, Set<String>>>()
            offlineRegions.forEach { offlineRegion ->
                val metadata = OfflineRegionUtils.metadataJson(offlineRegion)
                // Regions without an object under offline_map, or whose metadata does not convert,
                // are neither matched nor marked stale.
                metadata?.path("offline_map")?.let { metaOfflineMap ->
                    if (metaOfflineMap.isObject) {
                        ObjectMappers.getSharedValidatingMapper()
                                .convertValue(metaOfflineMap, OfflineMap::class.java)
                                ?.let { offlineMapFromRegion ->
                                    val offlineMapFromService = offlineMaps.find { offlineMap ->
                                        offlineMap.id == offlineMapFromRegion.id
                                    }
                                    // A region whose map the service no longer lists is stale only
                                    // after a day: last modified 30 hours ago gives 30 h > 24 h
                                    // and is stale, while 2 hours ago keeps it.
                                    if (offlineMapFromService == null) {
                                        // The offline map can not be found, mark the region as stale if it is older than a day
                                        val lastModifiedAt = offlineMapFromRegion.meta?.timestamp?.lastModifiedAt
                                        TimestampUtils.millisFromIso8601Timestamp(lastModifiedAt).let {
                                            if (System.currentTimeMillis() - it > TimeUnit.DAYS.toMillis(1)) {
                                                offlineRegion.id.toString().let { offlineRegionId ->
                                                    staleRegionIds.add(offlineRegionId)
                                                }
                                            }
                                        }
                                    } else {
                                        // Remember the region and its source URL patterns
                                        val sourcesRegex = metadata
                                                ?.path("sources_regex")?.mapNotNull { node ->
                                                    if (node.isTextual) {
                                                        // Plain text replacement that turns a doubled
                                                        // backslash before d+ into a single one, so the text
                                                        // \\d+ becomes \d+.
                                                        node.textValue().replace("\\\\d+", "\\d+")
                                                    } else {
                                                        // Non-text entries are dropped, and a missing
                                                        // sources_regex gives an empty set.
                                                        null
                                                    }
                                                }?.toSet()
                                                ?: emptySet<String>()
                                        // If two regions carry the same map id, the later region
                                        // in the list replaces the earlier one.
                                        matchingOfflineRegions += (offlineMapFromRegion.id to (offlineRegion to sourcesRegex))
                                    }
                                }
                    }
                }
            }

            // The list is passed even when empty.
            OfflineRegionUtils.storeStaleRegionIds(oax.context, staleRegionIds)

            // Fetch a device ID
            val uniqueDeviceId = oax.util().uniqueDeviceId()

            // Add our own device ID if missing in downloaded maps
            val addDeviceId = offlineMaps.filter {
                // Only downloaded maps lacking this device: devices [a] with device id b become
                // [a, b] and are saved.
                matchingOfflineRegions.containsKey(it.id) && !it.devices.contains(uniqueDeviceId)
            }.map {
                val devices = it.devices + uniqueDeviceId
                it.newBuilder()
                        .devices(devices).build()
            }
            for (offlineMap in addDeviceId) {
                offlineMapsRepository.update(offlineMap)
            }

            // Remove our own device ID if the map has not been downloaded
            val removeDeviceId = offlineMaps.filter {
                // The reverse case, disjoint from the set above: a map not downloaded here with
                // devices [a, b] becomes [a] and is saved.
                !matchingOfflineRegions.containsKey(it.id) && it.devices.contains(uniqueDeviceId)
            }.map {
                val devices = it.devices - uniqueDeviceId
                it.newBuilder()
                        .devices(devices).build()
            }
            for (offlineMap in removeDeviceId) {
                offlineMapsRepository.update(offlineMap)
            }

            // Compile the final list
            val finalList = offlineMaps.mapNotNull {
                // Maps without a matching region get null region data, and any map for which
                // offlineMapSnippet returns null is left out.
                offlineMapSnippet(oax.context, it, matchingOfflineRegions[it.id])
            }.toList()

            return OfflineState(finalList, offlineIdCollection)
        }

        // Try to fetch the regions, give up after 20 seconds
        private fun loadRegionsBlocking(mbOfflineManager: OfflineManager): Array<OfflineRegion>? {
            var offlineRegions: Array<OfflineRegion>? = null

            // Either callback releases the latch; onError leaves offlineRegions null, so the
            // caller gives up.
            val latch = CountDownLatch(1)
            mbOfflineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(regions: Array<OfflineRegion>?) {
                    // A null list counts as no regions, not as a failure.
                    offlineRegions = regions ?: emptyArray<OfflineRegion>()
                    latch.countDown()
                }

                override fun onError(error: String) {
                    latch.countDown()
                }
            })

            try {
                // The await result is not checked: after a timeout offlineRegions is whatever the
                // callback has set so far, usually null.
                latch.await(20, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                // An interrupt falls through and returns the current value.
                e.printStackTrace()
            }

            return offlineRegions
        }

        private fun scheduleRetry() {
            // retryCount is incremented first and divided as an integer: retries 1 to 9 wait 10 s,
            // 10 to 19 wait 20 s, 20 to 29 wait 30 s.
            val backoff = (10 * (1 + ++retryCount / 10)).toLong() * 1000
            // Any earlier retry or posted refresh is dropped so only one delayed load stays
            // queued.
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({ load() }, backoff)
        }

    }

    /**
     * The static helpers all go through fromContext and return empty, false, null or zero while no
     * overlay has been published.
     */
    companion object : SingletonHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {

        @JvmStatic
        fun offlineSnippets(context: Context, templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
            return fromContext(context)?.value?.findOfflineSnippetsFor(templateUrl, boundingBox) ?: emptyList()
        }

        @JvmStatic
        fun mapRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            return fromContext(context)?.value?.getRoyaltiesForUrl(templateUrl) ?: emptyList()
        }

        @JvmStatic
        fun fromContext(context: Context): OfflineMapsLiveData? {
            // Null when the application context is not an Application, which the callers also
            // treat as no data.
            val application = context.applicationContext as? Application ?: return null
            return getInstance(application)
        }

        @JvmStatic
        fun isOffline(context: Context, ooid: String): Boolean {
            return fromContext(context)?.value?.isOoiInDownloadedMap(ooid) ?: false
        }

        /** The id of the downloaded offline map the content was saved with, which OfflineMapsManager.delete takes; else null. */
        @JvmStatic
        fun offlineIdFor(context: Context, ooiId: String): String? {
            // Only maps an id when the content lies in a downloaded map; otherwise null even if
            // the collection knows it.
            return fromContext(context)?.value?.takeIf { it.isOoiInDownloadedMap(ooiId) }?.offlineIdCollection?.getMapId(ooiId)
        }

        @JvmStatic
        fun offlineMapCount(context: Context, downloadedOnly: Boolean): Int {
            return fromContext(context)?.value?.getCount(downloadedOnly) ?: 0
        }
    }

}

package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.extensions.observeForeverOnce
import app.extensions.toApiLocation
import app.extensions.toRelatedOoi
import app.livedata.UserMapsLiveData
import app.offline.MapSelector
import app.offline.MapSelection
import app.snippet.Logger2
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager as RegionManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.offline.OfflineDownloadTask.DownloadResult
import downloads.DownloadListener
import geometry.BoundingBoxConverter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Saves content and map areas for offline use, one download at a time, as a foreground service.
 *
 * Start intents (extras):
 * - "ooi_id": the object to save, with its related items ([BlockingOoiDownloader]); the map area
 *   around it is saved along with it. "should_save_media" (default true) says whether all its
 *   images and documents are saved or only the primary image.
 * - "lat_lng_bounds": a map area to save ([LatLngBounds]).
 * - "offline_map_id": an offline map of the user to save (again) on this device; its own area is
 *   used when neither an object nor bounds are given.
 * - "max_zoom_limit": the highest zoom level to save; absent for a full-size download.
 * - "broadcast_progress": asks the running service to send the current progress again.
 * - "cancel": cancels the running download.
 *
 * Progress and outcome go out as local broadcasts ([DownloadProgressReceiver.downloadActionFilter])
 * with the [DownloadState] under "download_state".
 */
class SaveOfflineService : Service() {

    /**
     * One requested download. [stateId] is the id a [DownloadState] reports: the offline map being
     * saved again, else the object, else null for a new map area.
     */
    private class Job(
            val ooiId: String?,
            val offlineMapId: String?,
            val bounds: LatLngBounds?,
            val maxZoomLimit: Int?,
            val saveMedia: Boolean
    ) {
        @Volatile
        var cancelled = false

        val stateId: String?
            get() = offlineMapId ?: ooiId
    }

    private class DownloadFailedException(message: String) : Exception(message)

    private class DownloadCancelledException : Exception()

    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var executor: ExecutorService
    private val mainHandler = Handler(Looper.getMainLooper())

    private var wakeLock: PowerManager.WakeLock? = null

    @Volatile
    private var job: Job? = null

    @Volatile
    private var lastState: DownloadState? = null

    override fun onBind(intent: Intent?): IBinder? =
            null

    override fun onCreate() {
        super.onCreate()

        running = true

        broadcastManager = LocalBroadcastManager.getInstance(this)
        executor = Executors.newSingleThreadExecutor()

        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.save_offline_title))
                .setProgress(100, 0, true)
                .setContentIntent(PendingIntent.getActivity(this, 1933,
                        IntentFactory.createOfflineDialogIntent(this),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    override fun onDestroy() {
        super.onDestroy()

        running = false
        downloadInProgress = false
        job?.cancelled = true
        executor.shutdown()

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val currentJob = job
        when {
            intent == null -> stopIfIdle()

            intent.getBooleanExtra("cancel", false) -> {
                // The running download notices the flag at its next step and reports the cancel.
                if (currentJob != null) {
                    currentJob.cancelled = true
                } else {
                    stopIfIdle()
                }
            }

            intent.getBooleanExtra("broadcast_progress", false) -> {
                val state = lastState
                if (currentJob != null && state != null) {
                    broadcast("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE", state)
                } else {
                    stopIfIdle()
                }
            }

            // Only one download at a time; callers check isDownloadInProgress() first.
            currentJob != null -> Logger2.logWarning(TAG, "A download is already running, request ignored")

            else -> startJob(intent)
        }

        // A killed service does not resume the download; the partial data was removed or is
        // replaced by the next download.
        return START_NOT_STICKY
    }

    private fun startJob(intent: Intent) {
        val newJob = Job(
                ooiId = intent.getStringExtra("ooi_id"),
                offlineMapId = intent.getStringExtra("offline_map_id"),
                bounds = intent.getParcelableExtra("lat_lng_bounds"),
                maxZoomLimit = if (intent.hasExtra("max_zoom_limit")) intent.getIntExtra("max_zoom_limit", 0) else null,
                saveMedia = intent.getBooleanExtra("should_save_media", true)
        )
        if (newJob.ooiId == null && newJob.offlineMapId == null && newJob.bounds == null) {
            Logger2.logWarning(TAG, "Nothing to save: neither ooi_id, offline_map_id nor lat_lng_bounds given")
            stopIfIdle()
            return
        }

        job = newJob
        downloadInProgress = true

        startForeground(NOTIFICATION_ID, notificationBuilder.build())
        wakeLock = (getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SaveOfflineService::class.java.name)
                ?.apply { acquire(TimeUnit.HOURS.toMillis(2)) }

        reportProgress(newJob, -1, null, getString(R.string.map_save_offline_in_progress))
        executor.execute { runJob(newJob) }
    }

    // ==========================================================================
    // region Download (worker thread)
    // ==========================================================================

    private fun runJob(job: Job) {
        var subtitle: String? = null
        var createdMap: OfflineMap? = null
        var regionId: Long? = null
        try {
            val repository = RepositoryManager.instance(this).offlineMaps
            val existingMap = job.offlineMapId?.let { repository.load(it).sync() }
            if (job.offlineMapId != null && existingMap == null) {
                throw DownloadFailedException("Offline map ${job.offlineMapId} not found")
            }
            subtitle = existingMap?.title

            val selector = awaitMapSelector() ?: throw DownloadFailedException("No map configuration")
            val selection = selectionFor(selector, existingMap) ?: throw DownloadFailedException("No map to save offline")

            // 1. The object and its related items
            var ooi: OoiDetailed? = null
            if (job.ooiId != null) {
                reportProgress(job, 0, subtitle, getString(R.string.save_offline_progress_content))
                val downloader = BlockingOoiDownloader(OAX(this), selection, ContentListener(job))
                when (downloader.download(job.ooiId, job.saveMedia)) {
                    DownloadResult.DOWNLOAD_SUCCESS -> ooi = downloader.getOoi()
                    DownloadResult.DOWNLOAD_CANCELLED -> throw DownloadCancelledException()
                    else -> throw DownloadFailedException("Download of ${job.ooiId} failed")
                }
                subtitle = subtitle ?: ooi?.title
            }
            checkCancelled(job)

            // 2. The map area: the given bounds, else the object's, else the saved map's
            val bounds = job.bounds
                    ?: ooi?.bbox?.let { LatLngBounds.from(it.latNorth, it.lonEast, it.latSouth, it.lonWest) }
                    ?: existingMap?.boundingBoxes?.let { BoundingBoxConverter.toLatLngBounds(it) }
                    ?: throw DownloadFailedException("No area to save")
            val minZoom = minZoomFor(selection)
            val maxZoom = maxOf(minZoom, job.maxZoomLimit ?: selection.maxZoom)
            reportProgress(job, if (ooi != null) 90 else -1, subtitle ?: selection.title, getString(R.string.map_save_offline_in_progress))

            val offlineMap = existingMap ?: createOfflineMap(repository, selection, bounds, minZoom, maxZoom, job.maxZoomLimit == null, ooi).also {
                createdMap = it
            }
            subtitle = subtitle ?: offlineMap.title

            regionId = createRegion(offlineMap, selection, bounds, minZoom, maxZoom)
            checkCancelled(job)
            // The map data saved before is replaced by the new region once that is complete
            if (existingMap != null) {
                OfflineMapStorage.deleteRegions(this, existingMap.id, regionId)
            }

            finish(job, "com.zendelix.offline.DOWNLOAD_SUCCESS",
                    DownloadState(job.stateId, regionId, 100, getString(R.string.save_offline_title), subtitle, getString(R.string.save_offline_success)))
        } catch (e: DownloadCancelledException) {
            removePartialMap(regionId, createdMap)
            finish(job, "com.zendelix.offline.DOWNLOAD_CANCEL",
                    DownloadState(job.stateId, null, -1, getString(R.string.save_offline_title), subtitle, getString(R.string.cancel)))
        } catch (e: Exception) {
            Logger2.error(TAG, "Saving for offline use failed", e)
            removePartialMap(regionId, createdMap)
            finish(job, "com.zendelix.offline.DOWNLOAD_FAIL",
                    DownloadState(job.stateId, null, -1, getString(R.string.save_offline_title), subtitle, getString(R.string.save_offline_failed)))
        }
    }

    /**
     * Turns the object downloader's progress into progress broadcasts (the content takes the first
     * 90 percent) and tells it about a cancel.
     */
    private inner class ContentListener(private val job: Job) : DownloadListener<OoiDetailed> {
        // The downloader calls back on the main thread only.
        private var title: String? = null

        override fun onDownloaded(item: OoiDetailed?) {
            title = item?.title
            reportProgress(job, 0, title, getString(R.string.save_offline_progress_content))
        }

        override fun onProgress(total: Long, done: Long, bytes: Long) {
            val percent = if (total > 0) (done * 90 / total).toInt() else -1
            reportProgress(job, percent, title, getString(R.string.save_offline_progress_content))
        }

        override fun isCancelled(): Boolean = job.cancelled
    }

    private fun checkCancelled(job: Job) {
        if (job.cancelled) {
            throw DownloadCancelledException()
        }
    }

    /**
     * The map selector of the user, waited for on the main thread where its live data runs.
     */
    private fun awaitMapSelector(): MapSelector? {
        val userMaps = UserMapsLiveData.getInstance(application)
        userMaps.value?.let { return it }

        var selector: MapSelector? = null
        val latch = CountDownLatch(1)
        mainHandler.post {
            userMaps.observeForeverOnce { value ->
                selector = value
                latch.countDown()
            }
        }
        latch.await(30, TimeUnit.SECONDS)
        return selector
    }

    /**
     * The saved map's own base map and style when it is saved again (by name alone when the style
     * is no longer offered); otherwise the user's current map when it can be saved offline, else
     * the map meant for offline use.
     */
    private fun selectionFor(selector: MapSelector, existingMap: OfflineMap?): MapSelection? {
        val mapConfig = existingMap?.mapConfig
        if (mapConfig != null) {
            return selector.createSelectionFor(this, mapConfig.name, mapConfig.style)
                    ?: selector.createSelectionFor(this, mapConfig.name, null)
        }
        return selector.createDefaultSelection(this)?.takeIf { it.isOfflineSavable }
                ?: selector.createOfflineSelection(this)
    }

    private fun minZoomFor(selection: MapSelection): Int {
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        val resId = if (selection.isRaster) {
            if (isTablet) R.integer.save_offline_min_zoom_level_raster_tablet else R.integer.save_offline_min_zoom_level_raster_phone
        } else {
            if (isTablet) R.integer.save_offline_min_zoom_level_vector_tablet else R.integer.save_offline_min_zoom_level_vector_phone
        }
        return resources.getInteger(resId)
    }

    /**
     * Creates the user's offline map for the area (related to [ooi] when an object is saved) in
     * the offline maps repository, which syncs it to the account.
     */
    private fun createOfflineMap(
            repository: OfflineMapsRepository,
            selection: MapSelection,
            bounds: LatLngBounds,
            minZoom: Int,
            maxZoom: Int,
            isFullsize: Boolean,
            ooi: OoiDetailed?
    ): OfflineMap {
        val boundingBox = BoundingBox.builder()
                .southWest(LatLng(bounds.latSouth, bounds.lonWest).toApiLocation())
                .northEast(LatLng(bounds.latNorth, bounds.lonEast).toApiLocation())
                .build()
        val args = Bundle().apply {
            putString(OfflineMapsRepository.ARG_TITLE, ooi?.title ?: selection.title)
            putSerializable(OfflineMapsRepository.ARG_MAP_TYPE, selection.baseMap.type)
            putString(OfflineMapsRepository.ARG_MAP_NAME, selection.mapName)
            putStringArray(OfflineMapsRepository.ARG_SOURCES, sourcesRegex(selection).toTypedArray())
            putSerializable(OfflineMapsRepository.ARG_STYLE_NAME, selection.baseMapStyle?.styleName)
            putStringArray(OfflineMapsRepository.ARG_OVERLAY_NAMES,
                    selection.overlays.mapNotNull { it.overlayName?.rawValue }.toTypedArray())
            putInt(OfflineMapsRepository.ARG_MIN_ZOOM, minZoom)
            putInt(OfflineMapsRepository.ARG_MAX_ZOOM, maxZoom)
            putParcelableArrayList(OfflineMapsRepository.ARG_BOUNDING_BOXES, arrayListOf(BoundingBoxWrapper(boundingBox)))
            putBoolean(OfflineMapsRepository.IS_FULLSIZE_DOWNLOAD, isFullsize)
            if (ooi != null) {
                BundleUtils.put(this, OfflineMapsRepository.ARG_RELATED_OBJECT, ooi.toRelatedOoi())
            }
        }
        return repository.create(repository.newItem(args))?.sync()
                ?: throw DownloadFailedException("The offline map could not be stored")
    }

    /**
     * Saves the area with the map renderer. The region carries the offline map and the patterns
     * of its tile URLs in its metadata, which is how the offline maps find their regions again.
     */
    private fun createRegion(
            offlineMap: OfflineMap,
            selection: MapSelection,
            bounds: LatLngBounds,
            minZoom: Int,
            maxZoom: Int
    ): Long {
        val mapper = ObjectMappers.getSharedMapper()
        val metadata = mapper.createObjectNode().apply {
            set<com.fasterxml.jackson.databind.JsonNode>("offline_map", mapper.valueToTree(offlineMap))
            putArray("sources_regex").apply { sourcesRegex(selection).forEach { add(it) } }
        }
        val definition = OfflineTilePyramidRegionDefinition(selection.getStyleUrl(this), bounds,
                minZoom.toDouble(), maxZoom.toDouble(), resources.displayMetrics.density)

        var region: OfflineRegion? = null
        var error: String? = null
        val latch = CountDownLatch(1)
        RegionManager.getInstance(this).createOfflineRegion(definition, mapper.writeValueAsBytes(metadata),
                object : RegionManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) {
                        region = offlineRegion
                        latch.countDown()
                    }

                    override fun onError(message: String) {
                        error = message
                        latch.countDown()
                    }
                })
        latch.await(60, TimeUnit.SECONDS)
        val createdRegion = region ?: throw DownloadFailedException("The map area could not be saved: ${error ?: "timeout"}")
        downloadRegion(createdRegion)
        return createdRegion.id
    }

    /**
     * Downloads the tiles of the region and waits for them. A cancel or a failure removes the
     * region again.
     */
    private fun downloadRegion(offlineRegion: OfflineRegion) {
        val currentJob = job
        var limitError: String? = null
        val done = CountDownLatch(1)
        mainHandler.post {
            offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                override fun onStatusChanged(status: OfflineRegionStatus) {
                    if (status.isComplete) {
                        done.countDown()
                    }
                }

                override fun onError(regionError: OfflineRegionError) {
                    // The renderer requests failed resources again by itself.
                    Logger2.logWarning(TAG, "Map area download: ${regionError.reason} ${regionError.message}")
                }

                override fun mapboxTileCountLimitExceeded(limit: Long) {
                    limitError = "tile count limit of $limit exceeded"
                    done.countDown()
                }
            })
            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        }
        var cancelled = false
        while (!done.await(1, TimeUnit.SECONDS)) {
            if (currentJob?.cancelled == true) {
                cancelled = true
                break
            }
        }
        mainHandler.post {
            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
            offlineRegion.setObserver(null)
        }
        if (cancelled || limitError != null) {
            OfflineMapStorage.deleteRegion(this, offlineRegion.id)
        }
        if (cancelled) {
            throw DownloadCancelledException()
        }
        limitError?.let { throw DownloadFailedException("The map area could not be saved: $it") }
    }

    private fun sourcesRegex(selection: MapSelection): List<String> =
            selection.vectorSources.orEmpty().mapNotNull { it.urlRegex }

    /**
     * Removes what a cancelled or failed download left: its map region and the offline map it
     * created.
     */
    private fun removePartialMap(regionId: Long?, createdMap: OfflineMap?) {
        regionId?.let { OfflineMapStorage.deleteRegion(this, it) }
        createdMap?.let { OfflineMapsManager.delete(this, listOf(it.id)) }
    }

    // endregion

    // ==========================================================================
    // region Progress
    // ==========================================================================

    /**
     * Sends a progress broadcast and shows it in the notification. A negative [progress] is not
     * known yet. Posted to the main thread, where the object downloader reports and the outcome is
     * sent, so the updates keep their order; updates after the outcome are dropped.
     */
    private fun reportProgress(job: Job, progress: Int, subtitle: String?, message: String) {
        val state = DownloadState(job.stateId, null, progress, getString(R.string.save_offline_title), subtitle, message)
        mainHandler.post {
            if (this.job !== job) {
                return@post
            }
            lastState = state
            broadcast("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE", state)

            notificationBuilder
                    .setContentText(message)
                    .setProgress(100, maxOf(progress, 0), progress < 0)
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notificationBuilder.build())
        }
    }

    private fun broadcast(action: String, state: DownloadState) {
        broadcastManager.sendBroadcast(Intent(action).putExtra("download_state", state))
    }

    /**
     * Sends the outcome and stops the service on the main thread.
     */
    private fun finish(finishedJob: Job, action: String, state: DownloadState) {
        mainHandler.post {
            if (job === finishedJob) {
                job = null
            }
            lastState = null
            downloadInProgress = false
            broadcast(action, state)

            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            stopForeground(true)
            stopSelf()
        }
    }

    private fun stopIfIdle() {
        if (job == null) {
            stopSelf()
        }
    }

    // endregion

    companion object {

        private const val TAG = "SaveOfflineService"

        /** The notification SaveOfflineDialog removes on cancel. */
        private const val NOTIFICATION_ID = 900

        @Volatile
        private var running: Boolean = false

        @Volatile
        private var downloadInProgress: Boolean = false

        /**
         * True from the service's creation to its destruction.
         */
        @JvmStatic
        fun isRunning(): Boolean = running

        /**
         * True while a download runs, from its start to the broadcast of its outcome.
         */
        @JvmStatic
        fun isDownloadInProgress(): Boolean = downloadInProgress
    }
}

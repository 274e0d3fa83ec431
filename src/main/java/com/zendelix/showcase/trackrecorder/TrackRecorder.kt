/*
 * Records a live GPS track into a Track object and optionally pairs it with a template route for
 * navigation. Tracking callbacks from velriNixManager drive the path edits: location batches
 * rewrite the current segment, data updates trigger periodic saves, and state changes open
 * segments or save. The path is kept as recorded segments followed by a single-point end segment,
 * and every change goes through trackLoader.updateTrack. A CompositeLiveData built by startTrack
 * merges the track loader and the optional TemplateLoader into RecordingSnapshot values.
 * startTrack must run before applyTemplateMode or anything that calls it, and release unregisters
 * both listeners and stops the loaders.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Distance
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Speed
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.OAApplication
import app.extensions.toCoordinateString
import extensions.formatDecimals
import extensions.formatRounded
import app.extensions.indexOfSegment
import app.extensions.toMetricsBuilder
import app.extensions.observeForeverOnce
import app.extensions.routingSources
import app.extensions.toSegmentMetaBuilder
import app.extensions.toTextsBuilder
import app.extensions.toAddress
import app.extensions.toApiLocation
import app.extensions.toLocation
import app.extensions.toTourPathBuilder
import app.extensions.toTourPathMetaBuilder
import app.navigation2.NavigationEnabler
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder
import kotlin.Pair
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.SingleLiveEvent
import app.livedata.TrackDetailLiveData
import app.livedata.UserMapsLiveData
import logging.DebugLog
import app.offline.MapSelector
import app.settings.DeveloperSettings
import formatting.TextFormatter
import tracking.LocationTracker
import tracking.updateTrack
import units.UnitConverter
import app.viewmodel.MapViewModel
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Listens to velriNixManager as both a tracking listener and a manager listener; both
 * registrations happen in init, so one instance receives callbacks from construction until
 * release().
 */
class TrackRecorder(
    private val application: Application,
    internal val velriNixManager: VelriNixManager
) : LocationTracker.TrackingListener, VelriNixManager.Listener {

    /**
     * Loader of the current template or navigation route; null when no template is active. Only
     * applyTemplateMode replaces it, stopping the old loader first.
     */
    private var templateLoader: TemplateLoader? = null
    /**
     * Holds the track being recorded; all path edits are written through updateTrack on it. Null
     * before beginTracking and after release, and most methods quietly do nothing then.
     */
    internal var trackLoader: TrackDetailLiveData? = null
    /**
     * Created once by startTrack and reused afterwards; applyTemplateMode throws while it is null,
     * and applyTemplateData returns early.
     */
    private var recordingMediator: CompositeLiveData<RecordingSnapshot>? = null
    /**
     * Latch for onDataUpdated so a save runs at most once while the recorded seconds stay on the
     * same save boundary.
     */
    private var initialSaveDone = false
    /**
     * Totals from the data collector at the moment the current segment was opened;
     * onLocationsUpdated subtracts them to get per-segment ascent, distance and times. Null until
     * openNewSegment first runs, so the first segment counts from zero.
     */
    private var previousBundle: DataCollectorBundle? = null
    /**
     * Location list captured when the current segment was opened; only its size is used, as the
     * count of leading locations that belong to earlier segments.
     */
    private var previousLocations: List<Location>? = null

    /**
     * One-shot event used to ask the UI to edit the track after recording stops.
     */
    private val editEvents = SingleLiveEvent<EditRequest>()
    /**
     * BUSY while a template loads, ERROR when the loader delivered null, IDLE otherwise or without
     * a template.
     */
    private val recordingState = MutableLiveData<MapViewModel.LoadState>().apply {
        value = MapViewModel.LoadState.IDLE
    }

    /**
     * Used for the category tree load, background blocks and logging; cancelled in release.
     */
    private val sdk = OAX(application)
    internal val preferences = RecordingPreferences(application)
    /**
     * Reverse geocoding goes through a chain built with the Nominatim geocoder added first and the
     * coordinate geocoder second.
     */
    private val geocoder = GeocoderChain.create()
        .add(NominatimGeocoder(application))
        .add(CoordinateGeocoder())

    /**
     * A default category to use if no better options are available.
     */
    private val defaultCategory = CategoryTree.builder()
        .id("5643")
        .title("")
        .ooiType(OoiType.TRACK)
        .routing(RoutingModule.DEFAULT_ROUTING)
        .build()

    /**
     * Category written into the track on save and on template changes; replaced by the loaded
     * category tree or by a template's category.
     */
    private var category = defaultCategory
    /**
     * Read only by buildStatsText, which returns null unless GPS debugging is enabled here.
     */
    private var featureFlags: DeveloperSettings? = OAApplication.getAppServices(application)

    /**
     * Each log line in this class is written both to the SDK logger and to this logger.
     */
    private val logger = AnalyticsTracker.createLogger(application)

    /**
     * Loads the track category tree in the background; the result is applied only while category
     * is still the default, so a template category set in the meantime is kept.
     */
    init {
        sdk.routing()
            .loadTree(OoiType.TRACK)
            .async { tree ->
                if (category != defaultCategory) {
                    return@async
                }
                // Takes the first top-level category, then its first child if it has one; for a
                // tree A with children A1 and A2 the result is A1.
                var trackingCategory = tree?.categories?.firstOrNull()
                trackingCategory?.categories?.firstOrNull()?.let { trackingCategory = it }
                trackingCategory?.let {
                    category = it
                    // Without a loaded track the category is only stored; beginTracking puts it
                    // into the loader extras and saveTrack writes it into the track later.
                    val track = trackLoader?.value ?: return@async
                    trackLoader?.updateTrack("init", logger, track.newBuilder().category(category).build())
                }
            }

        // Both casts select which registerListener overload is used; release() unregisters the
        // same two, so they must stay paired.
        velriNixManager.registerListener(this as LocationTracker.TrackingListener)
        velriNixManager.registerListener(this as VelriNixManager.Listener)
    }

    /**
     * Unregisters first so no tracking callback runs against the loaders being cleared, then drops
     * the segment baselines and stops both loaders. A later startTrack builds a fresh mediator.
     */
    fun release() {
        velriNixManager.unregisterListener(this as LocationTracker.TrackingListener)
        velriNixManager.unregisterListener(this as VelriNixManager.Listener)
        previousBundle = null
        previousLocations = null
        recordingMediator?.clear()
        recordingMediator = null
        trackLoader?.stop()
        trackLoader = null
        templateLoader?.stop()
        templateLoader = null
        sdk.cancel()
    }

    fun getEditEvents(): LiveData<EditRequest> = editEvents

    fun getRecordingState(): LiveData<MapViewModel.LoadState> = recordingState

    /**
     * Null when no template loader is active.
     */
    fun getTemplateId(): String? = templateLoader?.templateId

    /**
     * Goes through applyTemplateMode with NONE and no id, which stops any loader, sets IDLE and
     * clears the template; it throws like that method if startTrack has not run.
     */
    fun resetTemplate() {
        applyTemplateMode(TemplateMode.NONE, null)
    }

    /**
     * Tidies the path, marks it as recorded, writes category and bbox into the track and persists
     * it. Returns without saving or calling callback when there is no track or no path.
     */
    fun saveTrack(
        triggerSync: Boolean = false,
        callback: (() -> Unit)? = null
    ) {
        val track = trackLoader?.value ?: return
        val tourPath = track.path ?: return

        val pathBuilder = tourPath.newBuilder()
        val pathSegments = tourPath.segments

        // The last segment is the single-point end segment and the one before it is the segment
        // being recorded; getOrNull gives null for short paths.
        val pathSegmentsSize = pathSegments?.size ?: 0
        val lastSegment = pathSegments?.getOrNull(pathSegmentsSize - 1)
        val lastSegmentLocations = lastSegment?.main?.joinedCoordinates()
        val previousSegment = tourPath.segments?.getOrNull(pathSegmentsSize - 2)
        val previousSegmentLocations = previousSegment?.main?.joinedCoordinates()

        // Drops the end segment when the path has more than two segments and the last two each
        // hold one coordinate no more than 0.1 m apart. For [s0, s1, end] with s1 and end at the
        // same spot, the saved path becomes [s0, s1].
        if (pathSegmentsSize > 2
            && lastSegmentLocations != null
            && lastSegmentLocations.size == 1
            && previousSegmentLocations != null
            && previousSegmentLocations.size == 1
            && lastSegmentLocations.first().distanceTo(previousSegmentLocations.first()) <= 0.1f
        ) {
            pathBuilder.remove(pathSegmentsSize - 1)
        }

        // Marks the whole path meta as recorded input, keeping the other meta fields.
        pathBuilder.meta(
            tourPath.meta.toTourPathMetaBuilder()
                .inputType(InputType.RECORDED)
                .build()
        )

        // The bbox falls back to the track's own bbox when the path has none.
        trackLoader?.let {
            it.updateTrack(
                "save()",
                logger,
                track.newBuilder()
                    .category(category)
                    .bbox(tourPath.bbox ?: track.bbox)
                    .path(pathBuilder.build()).build()
            )
        }

        // Records the save time in the preferences before the loader persists the track.
        preferences.lastActiveTimestamp = System.currentTimeMillis()
        // Forwards triggerSync and callback to the loader's save, so callers learn of completion
        // only through that callback.
        trackLoader?.saveWithCallback(triggerSync, true, callback)
    }

    /**
     * Null until startTrack has run and again after release.
     */
    fun observeTrack(): LiveData<RecordingSnapshot>? = recordingMediator

    /**
     * Returns the existing mediator when one exists, ignoring the new ooiId and startDirectly;
     * only the first call creates a loader.
     */
    fun startTrack(ooiId: String?, startDirectly: Boolean): LiveData<RecordingSnapshot> {
        recordingMediator?.let { return it }

        val mediator = CompositeLiveData<RecordingSnapshot>(application)
        // The track source is added before the mediator is stored and started, so observers see
        // snapshots only once the loader is attached.
        beginTracking(mediator, ooiId, startDirectly)
        recordingMediator = mediator
        mediator.start()
        return mediator
    }

    /**
     * No-op without a template loader; the result reaches the mediator source added in
     * applyTemplateMode, which moves the state from BUSY to IDLE or ERROR.
     */
    fun reloadTemplate() {
        templateLoader?.let {
            recordingState.value = MapViewModel.LoadState.BUSY
            it.load()
        }
    }

    fun updateTrackData(data: Track) {
        trackLoader?.let { it.updateTrack("updateData()", logger, data) }
    }

    /**
     * Public entry for choosing a template by id; the id is never null here, unlike in
     * applyTemplateMode.
     */
    fun setTemplate(
        templateMode: TemplateMode,
        templateId: String,
        templateShareToken: String?,
        deleteTemplate: Boolean
    ) {
        applyTemplateMode(templateMode, templateId, templateShareToken, deleteTemplate)
    }

    /**
     * Switches the template or navigation source feeding the snapshot. Precondition: startTrack
     * has run, otherwise IllegalStateException. Passing a null id removes the template.
     */
    fun applyTemplateMode(
        templateMode: TemplateMode,
        templateId: String?,
        templateShareToken: String? = null,
        deleteTemplate: Boolean = false
    ) {
        val recordingMediator = recordingMediator
            ?: throw IllegalStateException("Method must only be called after track() was called")

        // Check if the requested template is currently active
        if (templateLoader?.templateMode == templateMode && templateLoader?.templateId == templateId) {
            return
        }

        // The chosen mode is stored even when the load later fails.
        preferences.templateMode = templateMode

        // The old loader is cleared, stopped and removed from the mediator before the new one is
        // added, so its later results no longer reach the snapshot.
        val loaderInstance = templateLoader
        if (loaderInstance != null) {
            templateLoader = null
            loaderInstance.stop()
            recordingMediator.removeSource(loaderInstance)
        }

        // With an id the state becomes BUSY and a new loader starts; without one the state goes
        // straight to IDLE.
        val loader = if (templateId != null) {
            recordingState.value = MapViewModel.LoadState.BUSY
            TemplateLoader(application, templateMode, templateId, templateShareToken, deleteTemplate).also {
                templateLoader = it
                it.start()
            }
        } else {
            recordingState.value = MapViewModel.LoadState.IDLE
            templateLoader = null
            null
        }

        if (loader != null) {
            // Each loader result sets the state: null means the load failed and becomes ERROR, and
            // applyTemplateData(null) then clears the template and route matcher.
            recordingMediator.addSource(loader) { templateData ->
                recordingState.value =
                    if (templateData == null) MapViewModel.LoadState.ERROR else MapViewModel.LoadState.IDLE
                applyTemplateData(templateData)
            }
        } else {
            applyTemplateData(null)
        }
    }

    /**
     * Applies a loaded template, or clears it when null. No-op before startTrack.
     */
    fun applyTemplateData(templateData: TemplateData?) {
        val recordingMediator = recordingMediator ?: return

        // A route matcher is created only when navigation is enabled and a template exists;
        // otherwise any previous matcher is cleared.
        velriNixManager.routeMatcher = (
            if (NavigationEnabler.isNavigationEnabled(application) && templateData != null) RouteMatcher(templateData.featureCollection) else null
        )

        // Keeps the current track in the snapshot and swaps only the template part.
        recordingMediator.value = RecordingSnapshot(
            recordingMediator.value?.track,
            templateData?.featureCollection
        )

        if (templateData != null) {
            // The template's category is rebuilt with the TRACK type; without one the current
            // category stays. A null template leaves the category unchanged.
            category = templateData.category?.newBuilder()
                ?.ooiType(OoiType.TRACK)
                ?.build() ?: category

            trackLoader?.value?.let { track ->
                updateTrackData(
                    track.newBuilder()
                        .category(category)
                        .build()
                )
            }
        }
    }

    /**
     * Delegates to the loader's addImage; false when no track is loaded.
     */
    fun canAttachImage(image: Image): Boolean {
        return trackLoader?.addImage(image) == true
    }

    fun setWaypointInformation(id: String, title: String, icon: WaypointIcon, description: String?) {
        updateWaypointInformation(id, title, icon, description)
    }

    /**
     * Passes nulls to clear title, icon and description and remove the waypoint tied to this
     * segment.
     */
    fun resetWaypoint(id: String) {
        updateWaypointInformation(id, null, null, null)
    }

    fun hasPendingSave(): Boolean = trackLoader?.hasPendingChanges() == true

    /** The segment being recorded: the one before the path's single-point end segment; null without one. */
    fun segment(): Segment? = trackLoader?.value?.path?.segments?.let { it.getOrNull(it.size - 2) }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // not relevant
    }

    /**
     * Turns the cumulative location list into the current segment and a fresh end segment, then
     * recomputes track metrics. Runs only while the state is STARTED and a track is loaded.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        // Ignore locations and bundle updates while not recording
        if (velriNixManager.getState() != LocationTracker.TrackingState.STARTED) {
            return
        }

        val trackObject = trackLoader?.value ?: return
        if (locations.size < 2) {
            return
        }

        // The segment being recorded sits just before the end segment; on an empty path the index
        // is -2, getOrNull finds nothing and the batch starts the first segment.
        val segmentsSize = trackObject.path?.segments?.size ?: 0
        val currentSegmentIndex = segmentsSize - 2

        val previousLocationsAtSegmentStartSize = previousLocations?.size ?: 0
        // Skips locations already counted before the current segment opened but keeps one of them
        // so segments join. With 10 at segment start and 15 now, takeLast(6) yields the last old
        // location plus 5 new. coerceAtMost keeps the skip within the list size; without a
        // baseline the whole list is used.
        val skipLocationsCount = previousLocationsAtSegmentStartSize.coerceAtMost(locations.size)
        val segmentLocations = locations.takeLast(locations.size - skipLocationsCount + 1)

        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName, "onLocationsUpdated() " +
                "with ${locations.size} locations, segmentsSize=$segmentsSize, segmentIndex=$currentSegmentIndex " +
                "(segmentId: ${trackObject.path?.segments?.getOrNull(currentSegmentIndex)?.id}), " +
                "previousLocationsAtSegmentStartSize=$skipLocationsCount, " +
                "segmentLocationsSize=${segmentLocations.size}")

        logger.d(TrackRecorder::class.java.simpleName, "onLocationsUpdated() " +
                "with ${locations.size} locations, segmentsSize=$segmentsSize, segmentIndex=$currentSegmentIndex " +
                "(segmentId: ${trackObject.path?.segments?.getOrNull(currentSegmentIndex)?.id}), " +
                "previousLocationsAtSegmentStartSize=$skipLocationsCount, " +
                "segmentLocationsSize=${segmentLocations.size}")

        // Per-batch accumulators for the segment's geometry, times and extremes; altitude and
        // speed stay null when no location reports them.
        val points = mutableListOf<ApiLocation>()
        val times = mutableListOf<Long?>()
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        var maxSpeed: Float? = null
        var containsMockLocation = false

        segmentLocations.forEach { location ->
            containsMockLocation = containsMockLocation || location.isFromMockProvider

            points.add(location.toApiLocation())

            // Non-positive times become null entries in the times list.
            var epochTime = location.time.takeIf { it > 0L }
            // Timestamps before this point in time are moved to yesterday, keeping their time of day
            if (epochTime != null && epochTime < 1_705_414_788_330L) {
                val calendarSkew = Calendar.getInstance()
                calendarSkew.timeInMillis = epochTime
                epochTime = Calendar.getInstance().apply {
                    set(Calendar.DAY_OF_YEAR, get(Calendar.DAY_OF_YEAR) - 1)
                    set(Calendar.HOUR_OF_DAY, calendarSkew.get(Calendar.HOUR_OF_DAY))
                    set(Calendar.MINUTE, calendarSkew.get(Calendar.MINUTE))
                    set(Calendar.SECOND, calendarSkew.get(Calendar.SECOND))
                    set(Calendar.MILLISECOND, calendarSkew.get(Calendar.MILLISECOND))
                }.timeInMillis
            }
            times.add(epochTime)

            // Altitude extremes use only locations that report altitude.
            if (location.hasAltitude()) {
                minAltitude = minAltitude?.let { min(it, location.altitude) } ?: location.altitude
                maxAltitude = maxAltitude?.let { max(it, location.altitude) } ?: location.altitude
            }

            // Location speed is in metres per second; it is converted to km/h only when written to
            // the meta.
            if (location.hasSpeed()) {
                maxSpeed = maxSpeed?.let { max(it, location.speed) } ?: location.speed
            }
        }

        // If the end of the segment before the current one is more than 0.1 m from this batch's
        // first point, that end is prepended so the line connects. Times get no matching entry for
        // it.
        val lastPointsFromPreviousLastSegment = (trackObject.path?.segments?.getOrNull(segmentsSize - 3))
            ?.main
            ?.joinedCoordinates()
            ?.lastOrNull()

        val firstPointFromCurrentSegment = points.firstOrNull()

        if (lastPointsFromPreviousLastSegment != null
            && firstPointFromCurrentSegment != null
            && lastPointsFromPreviousLastSegment.distanceTo(firstPointFromCurrentSegment) > 0.1f
        ) {
            points.add(0, lastPointsFromPreviousLastSegment)
        }

        // Baselines from when the segment opened; all zero before the first openNewSegment, so the
        // first segment reports totals since recording began.
        val previousTotalAscent = previousBundle?.totalAscent?.roundToInt() ?: 0
        val previousTotalDescent = previousBundle?.totalDescent?.roundToInt() ?: 0
        val previousTotalDistance = previousBundle?.totalDistance?.roundToInt() ?: 0
        val previousTrackedTime = previousBundle?.let { UnitConverter.time().millisToSeconds(it.trackedMilliseconds) } ?: 0.0
        val previousMovedMilliseconds = previousBundle?.movedMilliseconds ?: 0L
        val previousMovedDistance = previousBundle?.movedDistance ?: 0.0

        velriNixManager.getLatestData().let { latestBundle ->
            val movingTime = latestBundle.movedMilliseconds - previousMovedMilliseconds
            val movedDistance = (latestBundle.movedDistance - previousMovedDistance).coerceAtLeast(0.0)
            val averageSpeed = if (movingTime > 0L) movedDistance / UnitConverter.time().millisToExactSeconds(movingTime) else 0.0

            val currentTotalAscent = latestBundle.totalAscent.roundToInt()
            val currentTotalDescent = latestBundle.totalDescent.roundToInt()
            val currentTotalDistance = latestBundle.totalDistance.roundToInt()
            val currentTrackedTime = UnitConverter.time().millisToSeconds(latestBundle.trackedMilliseconds)

            // Segment meta uses deltas against the baselines, clamped at zero: totals of 1520 m
            // now and 1000 m at segment start give a length of 520.
            val meta = mapOf(
                "ascent" to (currentTotalAscent - previousTotalAscent).coerceAtLeast(0),
                "descent" to (currentTotalDescent - previousTotalDescent).coerceAtLeast(0),
                "length" to (currentTotalDistance - previousTotalDistance).coerceAtLeast(0),
                "duration" to (currentTrackedTime - previousTrackedTime).coerceAtLeast(0.0),
                "movingTime" to UnitConverter.time().millisToSeconds(movingTime).coerceAtLeast(0.0),
                "averageSpeed" to UnitConverter.speed().toKilometersPerHour(averageSpeed),
                "minAltitude" to minAltitude,
                "maxAltitude" to maxAltitude,
                "maxSpeed" to maxSpeed?.let { UnitConverter.speed().toKilometersPerHour(it.toDouble()) }
            )

            // The segment is one line feature whose properties carry the times array, plus the
            // meta map.
            val coordinates = LineString.builder().coordinates(points).build()
            val segmentGeoJson = GeoJsonFeatureCollection.builder()
                .features(listOf(coordinates.asFeature(buildTimesNode(times))))
                .set("meta", meta)
                .build()

            val previousSegment = trackObject.path?.segments?.getOrNull(currentSegmentIndex)
            val isFirstSegment = previousSegment == null

            // An existing segment is rebuilt from its own builder with the new geometry, keeping
            // its place in the path.
            val updatedSegment = if (previousSegment != null) {
                previousSegment.newBuilder()
                    .from(segmentGeoJson)
                    .build()
            } else {
                // A first segment gets its start point and recorded input type, and its address is
                // looked up in the background; geocodeSegment finds it by id once updateTrack
                // below has stored it.
                val firstLocation = segmentLocations.firstOrNull()
                Segment.builder()
                    .from(segmentGeoJson)
                    .meta(
                        Segment.Meta.builder()
                            .point(firstLocation?.toApiLocation())
                            .inputType(InputType.RECORDED)
                            .build()
                    )
                    .build()
                    .also { segment ->
                        if (firstLocation != null) {
                            geocodeSegment(segment, firstLocation)
                        }
                    }
            }

            // The end segment is just the batch's last point and last time.
            val endFeature = LineString.builder().coordinates(listOfNotNull(points.lastOrNull())).build().asFeature(
                buildTimesNode(listOfNotNull(times.lastOrNull()))
            )
            val endGeoJson = GeoJsonFeatureCollection.builder()
                .features(listOf(endFeature))
                .build()

            val endSegment = Segment.builder()
                .from(endGeoJson)
                .meta(
                    Segment.Meta.builder()
                        .point(points.lastOrNull())
                        .inputType(InputType.RECORDED)
                        .build()
                )
                .build()

            sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
                "onLocationsUpdated(): updating segment at index $currentSegmentIndex (id=${updatedSegment.id}, isFirstSegment=$isFirstSegment")

            logger.d(TrackRecorder::class.java.simpleName,
                "onLocationsUpdated(): updating segment at index $currentSegmentIndex (id=${updatedSegment.id}, isFirstSegment=$isFirstSegment")

            // For a first segment both segments are appended; otherwise the two last slots are
            // overwritten. For [s0, s1, end], index 1 gets the updated s1 and index 2 the new end
            // segment.
            val path = if (isFirstSegment) {
                trackObject.path.toTourPathBuilder()
                    .add(updatedSegment)
                    .add(endSegment)
                    .build()
            } else {
                trackObject.path.toTourPathBuilder()
                    .replace(currentSegmentIndex, updatedSegment)
                    .replace(segmentsSize - 1, endSegment)
                    .build()
            }

            val pathSummary = path.meta.summary

            // Track metrics come from the rebuilt path's summary; missing altitudes fall back to 0
            // and missing speeds to 0.0.
            val metrics = trackObject.metrics.toMetricsBuilder()
                .length(pathSummary.trackDistance.roundToInt())
                .distance(
                    Distance.builder()
                        .track(pathSummary.trackDistance.roundToInt().toDouble())
                        .total(pathSummary.length.roundToInt().toDouble())
                        .build()
                )
                .duration(
                    Duration.builder()
                        .moving(pathSummary.movingTime / 60) // the summary counts the moving time in seconds; every duration of the API is in minutes
                        .minimal(pathSummary.duration)
                        .build()
                )
                .elevation(
                    Elevation.builder()
                        .ascent(pathSummary.ascent.roundToInt())
                        .descent(pathSummary.descent.roundToInt())
                        .maxAltitude((pathSummary.maxAltitude ?: 0.0).roundToInt())
                        .minAltitude((pathSummary.minAltitude ?: 0.0).roundToInt())
                        .build()
                )
                .speed(
                    Speed.builder()
                        .average(pathSummary.averageSpeed ?: 0.0)
                        .max(pathSummary.maxSpeed ?: 0.0)
                        .build()
                )
                .build()

            // Writes path, metrics, the debug stats text (null unless GPS debugging is on), the
            // mock-location flag of this batch, the raw line of all original locations, and the
            // first segment's point when the track had none.
            trackLoader?.let {
                it.updateTrack(
                    "onLocationsUpdated()",
                    logger,
                    trackObject.newBuilder()
                        .path(path)
                        .metrics(metrics)
                        .texts(
                            trackObject.texts.toTextsBuilder()
                                .shortText(buildStatsText(velriNixManager.getLatestData()))
                                .build()
                        )
                        .set("containsMockLocation", containsMockLocation)
                        .rawGeoJson(
                            LineString.builder()
                                .coordinates(velriNixManager.originalLocations.map { location -> location.toApiLocation() })
                                .build()
                        )
                        .point(if (trackObject.point == null && isFirstSegment) updatedSegment.meta.point else trackObject.point)
                        .build()
                )
            }

            // A pause segment that received at least two coordinates is closed by opening a new segment
            val first2Sample = (coordinates.coordinates as? List<*>)?.size?.let { it >= 2 } ?: false
            // openNewSegment() is called without the pause flag, so recording continues in a
            // normal segment and the pause segment keeps the points that bridged the pause.
            if (first2Sample && updatedSegment.meta?.isPauseSegment == true) {
                sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
                    "onLocationsUpdated(): current segment is a pause segment, opening new one (${coordinates.coordinates.size})")
                logger.d(TrackRecorder::class.java.simpleName,
                    "onLocationsUpdated(): current segment is a pause segment, opening new one (${coordinates.coordinates.size})")
                openNewSegment()
            }
        }
    }

    /**
     * Saves a new, never-stored track as soon as it has a current segment with pending changes,
     * and otherwise every 120 whole seconds of recorded time. Runs only while STARTED.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        // Ignore updates while not recording
        if (velriNixManager.getState() != LocationTracker.TrackingState.STARTED) {
            return
        }

        // A new track not stored yet is saved once it holds a recorded segment.
        val initialSaveNeeded = trackLoader?.ooiId == null && segment() != null && hasPendingSave()
        // Example: recorded 240,400 ms is second 240, a multiple of 120, so one save runs; a
        // second update within second 240 is skipped by the latch, and the update at second 241
        // resets it.
        if (!initialSaveNeeded && ((data.recordedMilliseconds / 1000) % 120 != 0L)) {
            // Reset the save status, so the next full 120 seconds of recorded time save again
            initialSaveDone = false
        } else {
            if (initialSaveNeeded) {
                DebugLog.log("javaClass", "Initial save of the track object")
            }
            if (!initialSaveDone) {
                saveTrack()
                initialSaveDone = true
            }
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // not relevant
    }

    /**
     * Resuming after a pause opens a segment marked as pause; pausing saves; stopping saves and
     * then asks the UI to edit the track.
     */
    override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {

        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName, "onStateChanged(previous: $previous, current: $current)")

        when (current) {
            LocationTracker.TrackingState.STARTED -> {
                if (previous == LocationTracker.TrackingState.PAUSED) {
                    // Only a resume from PAUSED opens a segment; STARTED from any other state
                    // keeps the current one.
                    openNewSegment(true)
                }
            }
            LocationTracker.TrackingState.PAUSED -> {
                saveTrack()
            }
            LocationTracker.TrackingState.STOPPED -> {
                // The edit event names the stored id, or the track's own id when it has never been
                // stored; it fires only if saveTrack reaches the loader's save.
                saveTrack(callback = {
                    editEvents.value = EditRequest(
                        EditRequest.EditAction.EDIT_TRACK,
                        trackLoader?.let { it.ooiId ?: it.value?.id }
                    )
                })
            }
            else -> {
                // no op
            }
        }
    }

    /**
     * Requires startTrack to have run, since resetTemplate throws otherwise.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // No route anymore, reset the template
        if (newRoute == null) {
            resetTemplate()
        }
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
    }

    /**
     * Swaps in a new track loader on the given mediator, removing any old loader as a source first
     * so its values stop reaching the snapshot.
     */
    fun beginTracking(mediatorLiveData: CompositeLiveData<RecordingSnapshot>, ooiId: String?, startDirectly: Boolean) {
        trackLoader?.let {
            it.stop()
            mediatorLiveData.removeSource(it)
        }

        // Extras handed to the loader with ooiId: a title built from the current date and time,
        // the current category, and a sync flag set to false.
        val extras = Bundle().apply {
            putString(
                "title",
                TextFormatter.from(application, R.string.default_title_tracking)
                    .withValue(DateFormat.getDateTimeInstance().format(Date()))
                    .format()
            )
            putString("category_title", category.title)
            putString("category_id", category.id)
            putBoolean("allowed_to_sync", false)
        }

        val loader = TrackDetailLiveData(application, ooiId, extras)
        trackLoader = loader
        loader.start()

        // Each track value replaces the snapshot's track while keeping its template.
        mediatorLiveData.addSource(loader) { track ->
            mediatorLiveData.value = RecordingSnapshot(track, mediatorLiveData.value?.template)
        }
    }

    /**
     * Reattaches a stored track for recording. Returns false without changes while the manager is
     * active; otherwise reuses the mediator with a new loader, or creates one through startTrack.
     * Counters are restored separately by restoreRecordingState.
     */
    fun recoverTrack(trackId: String, startDirectly: Boolean): Boolean {
        if (velriNixManager.isActive) {
            OA.sharedConfiguration?.logger?.e("TrackingCoordinator", "Error: trying to recover while track recording is active")
            return false
        }

        val mediator = recordingMediator
        if (mediator != null) {
            beginTracking(mediator, trackId, startDirectly)
        } else {
            startTrack(trackId, startDirectly)
        }

        return true
    }

    /**
     * Rebuilds the data collector's totals from a stored track, hands them to the manager in
     * PAUSED state and opens a pause segment, so tracking can resume where the track ended.
     */
    fun restoreRecordingState(track: Track) {
        // Build the list of tour locations from the saved segments
        val tourLocations = track.path?.asGeoJson()?.joinedCoordinates()?.map { it.toLocation() }?.toMutableList() ?: mutableListOf()
        // Prefer the raw recorded locations if available
        val originalLocations = track.rawGeoJson?.joinedCoordinates()?.map { it.toLocation() }?.toMutableList() ?: tourLocations

        // The path summary keeps durations in seconds; they are converted to milliseconds where
        // the bundle expects them.
        val bundle = DataCollectorBundle().apply {
            totalAscent = track.path.meta.summary.ascent
            totalDescent = track.path.meta.summary.descent
            totalDistance = track.path.meta.summary.length
            minAltitude = track.path.meta.summary.minAltitude ?: 0.0
            maxAltitude = track.path.meta.summary.maxAltitude ?: 0.0
            // The last location that reports altitude gives the current altitude; 0.0 without one.
            currentAltitude = tourLocations.lastOrNull { it.hasAltitude() }?.altitude ?: 0.0

            // Start with "idle" values for the recovery
            currentSpeed = 0.0
            maxSpeed = track.path.meta.summary.maxSpeed ?: 0.0
            averageSpeed = track.path.meta.summary.averageSpeed ?: 0.0
            // Whole-track average in m/s: 6000 m over a duration of 3600 s gives about 1.67 m/s.
            totalAverageSpeed = track.path.meta.summary.length / (UnitConverter.time().secondsToMillis(track.path.meta.summary.duration) / 1_000.0)
            acceleration = 0.0
            minutesPerMeter = 0.0
            // Minutes per metre from the same summary: 60 minutes over 6000 m gives 0.01, so the
            // metres per minute below become 100.
            averageMinutesPerMeter = UnitConverter.time().secondsToMillis(track.path.meta.summary.duration) / 60_000.0 / track.path.meta.summary.length
            metersPerMinute = 0.0
            averageMetersPerMinute = 1.0 / averageMinutesPerMeter
            climbRate = 0.0

            bearing = tourLocations.lastOrNull { it.hasBearing() }?.bearing ?: 0.0f
            trackedMilliseconds = UnitConverter.time().secondsToMillis(track.path.meta.summary.duration)
            // Moved time comes from the summary's moving time and paused time from duration minus
            // moving time: 3600 s and 3000 s give 3,000,000 ms moved and 600,000 ms paused. Both
            // are 0 when the moving time is null.
            movedMilliseconds = track.path.meta.summary.movingTime?.toDouble()?.let { UnitConverter.time().secondsToMillis(it) }?.toLong() ?: 0
            pausedMilliseconds = track.path.meta.summary.movingTime?.toDouble()?.let { UnitConverter.time().secondsToMillis(track.path.meta.summary.duration - it) }?.toLong() ?: 0

            gpsAccuracy = 0.0f
            gpsSignalStrength = 0

            latitude =
                tourLocations.lastOrNull()?.latitude ?: 0.0
            longitude =
                tourLocations.lastOrNull()?.longitude ?: 0.0
        }

        // Recover in paused state
        velriNixManager.recoverState(bundle, tourLocations, originalLocations, LocationTracker.TrackingState.PAUSED)

        // Open a pause segment after the recovery
        openNewSegment(true)
    }

    /**
     * Builds an object node with one "times" entry holding the list, null entries included.
     */
    fun buildTimesNode(times: List<Long?>): ObjectNode {
        return ObjectMappers.getSharedMapper().createObjectNode()
            .putPOJO("times", times)
    }

    /**
     * Multi-line debug statistics for the track's short text; null unless GPS debugging is
     * enabled.
     */
    fun buildStatsText(recordingStats: DataCollectorBundle): String? {
        if (featureFlags?.isGpsDebuggingEnabled() != true) {
            return null
        }

        // Ascent as a share of distance, shown as a percentage: 150 m over 3000 m prints 5.00 %.
        val ascentPerDistance = recordingStats.totalAscent / recordingStats.totalDistance

        return """
            TotalDistance: ${recordingStats.totalDistance.formatRounded()} m
            TotalAscent: ${recordingStats.totalAscent.formatRounded()} m
            TotalDescent: ${recordingStats.totalDescent.formatRounded()} m
            MinAltitude: ${recordingStats.minAltitude.formatRounded()} m
            MaxAltitude: ${recordingStats.maxAltitude.formatRounded()} m
            AverageSpeed: ${UnitConverter.speed().toKilometersPerHour(recordingStats.averageSpeed).formatDecimals(2)} km/h
            MaxSpeed: ${UnitConverter.speed().toKilometersPerHour(recordingStats.maxSpeed)} km/h
            AscentPerDistance: ${(ascentPerDistance * 100.0).formatDecimals(2)} %
        """.trimIndent()
    }

    /**
     * Closes the current segment by opening a new one at the latest location. Needs a loaded
     * track, at least two segments (current and end) and a latest location; otherwise returns null
     * and changes nothing.
     */
    fun openNewSegment(markAsPause: Boolean = false): Segment? {
        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause), checking track == null: ${trackLoader?.value == null}")
        logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause), checking track == null: ${trackLoader?.value == null}")

        val track = trackLoader?.value ?: return null
        val segmentsSize = track.path?.segments?.size ?: 0

        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): checking segmentsSize$segmentsSize")
        logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): checking segmentsSize$segmentsSize")
        if (segmentsSize < 2) {
            return null
        }

        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): checks passed, preparing new segment ...")
        logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): checks passed, preparing new segment ...")

        val latestData = velriNixManager.getLatestData()
        val latestLocations = velriNixManager.latestLocations
        val location = latestLocations.lastOrNull() ?: return null
        val point = location.toApiLocation()

        // The new segment holds the same point twice so it is a line from the start, while the end
        // segment holds it once.
        val segmentGeometry = LineString.builder().coordinates(listOf(point, point)).build()
        val segmentGeoJson = GeoJsonFeatureCollection.builder()
            .features(listOf(segmentGeometry.asFeature(buildTimesNode(listOf(location.time, location.time)))))
            .build()
        val endGeometry = LineString.builder().coordinates(listOf(point)).build()
        val endGeoJson = GeoJsonFeatureCollection.builder()
            .features(listOf(endGeometry.asFeature(buildTimesNode(listOf(location.time)))))
            .build()

        val segment = Segment.builder()
            .from(segmentGeoJson)
            .meta(
                Segment.Meta.builder()
                    .point(point)
                    .inputType(InputType.RECORDED)
                    .isPauseSegment(markAsPause)
                    .build()
            )
            .build()
        val endSegment = Segment.builder()
            .from(endGeoJson)
            .meta(
                Segment.Meta.builder()
                    .point(point)
                    .inputType(InputType.RECORDED)
                    .build()
            )
            .build()

        val endSegmentSize = track.path?.segments?.lastOrNull()?.main?.joinedCoordinates()?.size ?: 0

        // An end segment with several coordinates is kept and both new segments are appended,
        // logged as an error: [s0, end] becomes [s0, end, new, end].
        val path = if (endSegmentSize > 1) {
            sdk.configuration.logger.e(TrackRecorder::class.java.simpleName,
                "openNewSegment(markAsPause=$markAsPause): found an endsegment with more than one coordinate -> added new segment(id=${segment.id}) + end segment(id=${endSegment.id})")
            logger.e(TrackRecorder::class.java.simpleName,
                "openNewSegment(markAsPause=$markAsPause): found an endsegment with more than one coordinate -> added new segment(id=${segment.id}) + end segment(id=${endSegment.id})")
            sdk.configuration.logger.e("tracking_invalid_end_segment_data", "open_new_segment_end_segment_size_$endSegmentSize")
            track.path.toTourPathBuilder().add(segment).add(endSegment).build()
        } else {
            sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
                "openNewSegment(markAsPause=$markAsPause): replaced current endsegment with new segment(id=${segment.id}) + added a new endsegment(id=${endSegment.id})")
            logger.d(TrackRecorder::class.java.simpleName,
                "openNewSegment(markAsPause=$markAsPause): replaced current endsegment with new segment(id=${segment.id}) + added a new endsegment(id=${endSegment.id})")
            // Normal case: the single-point end segment is overwritten by the new segment and a
            // fresh end is appended, turning [s0, end] into [s0, new, end].
            track.path.toTourPathBuilder().replace(segmentsSize - 1, segment).add(endSegment).build()
        }

        trackLoader?.let {
            it.updateTrack("openNewSegment($markAsPause)", logger, track.newBuilder().path(path).build())
        }

        // Baselines for the new segment, so the next location batch measures deltas and skips
        // locations from this point.
        previousBundle = latestData
        previousLocations = latestLocations

        sdk.configuration.logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): updated track data, set previousLocationsAtSegmentStart size=${latestLocations.size})")
        logger.d(TrackRecorder::class.java.simpleName,
            "openNewSegment(markAsPause=$markAsPause): updated track data, set previousLocationsAtSegmentStart size=${latestLocations.size})")

        // Geocoding starts after updateTrack so the lookup by id can find the segment in the
        // stored path.
        geocodeSegment(segment, location)
        return segment
    }

    /**
     * Looks up an address for the given location and stores it in the meta data of the segment.
     */
    fun geocodeSegment(segment: Segment, location: Location) {
        // The lookup runs in a background block; a null result falls back to an address built from
        // the location itself. The segment is found again by id in the track as it is when the
        // result arrives, and the result is dropped if the segment is gone.
        sdk.util().block { geocoder.reverseGeocode(location) }.async { result ->
            val address = result ?: GeocodedAddress(location)
            val track = trackLoader?.value ?: return@async
            val path = track.path ?: return@async
            val index = path.indexOfSegment(segment.id)
            if (index == -1) {
                return@async
            }
            val segmentToUpdate = path.segments[index] ?: return@async

            // An existing segment title is kept; the address title is used only when none is set.
            val updatedSegment = segmentToUpdate.newBuilder().meta(
                segmentToUpdate.meta.toSegmentMetaBuilder()
                    .title(segmentToUpdate.meta?.title ?: address.title)
                    .point(location.toApiLocation())
                    .address(address.toAddress())
                    .build()
            ).build()

            trackLoader?.let {
                it.updateTrack(
                    "performGeocoderLookup()",
                    logger,
                    track.newBuilder()
                        .path(path.newBuilder().replace(index, updatedSegment).build())
                        .point(if (track.point == null && index == 0) updatedSegment.meta.point else track.point)
                        .build()
                )
            }
        }
    }

    /**
     * Sets or clears waypoint data on the segment with the given id and keeps the track's waypoint
     * list in step. Returns silently for an unknown id or missing track.
     */
    fun updateWaypointInformation(id: String, title: String?, icon: WaypointIcon?, description: String?) {
        val track = trackLoader?.value ?: return
        val tourPath = track.path ?: return
        val index = tourPath.indexOfSegment(id)
        if (index < 0 || index >= (tourPath.segments.size)) {
            return
        }
        val segment = tourPath.segments[index] ?: return

        // An icon without a title gets the segment's coordinate string, or the generic waypoint
        // text when the segment has no point.
        val updatedTitle = if (icon != null && title == null) {
            segment.point?.toCoordinateString(application)
                ?: application.getString(R.string.manually_waypoint)
        } else {
            title
        }

        val updatedSegment = segment.newBuilder().meta(
            segment.meta.toSegmentMetaBuilder()
                .title(updatedTitle)
                .waypointIcon(icon?.name?.rawValue)
                .waypointDescription(description)
                .build()
        ).build()

        val newWaypoints = track.waypoints?.toMutableList() ?: mutableListOf()

        // Runs only when the segment has a point. A segment that had an icon gives up the waypoint
        // nearest to its point, and a new one is added only when an icon is set, so resetting
        // removes and setting replaces.
        updatedSegment.point?.let {
            if (segment.meta?.waypointIcon != null) {
                newWaypoints
                    .minByOrNull { it.point.distanceTo(updatedSegment.point) }
                    ?.also { waypoint -> newWaypoints.remove(waypoint) }
            }

            if (icon != null) {
                newWaypoints.add(
                    Waypoint.builder()
                        .title(updatedTitle)
                        .icon(icon)
                        .description(description)
                        .point(updatedSegment.point)
                        .build()
                )
            }
        }

        trackLoader?.let {
            it.updateTrack(
                "updateWaypointInformation()",
                logger,
                track.newBuilder().path(
                    tourPath.newBuilder().replace(index, updatedSegment).build()
                ).waypoints(newWaypoints).build()
            )
        }
    }

    /**
     * Emits TemplateData for a template or navigation route, or null when loading fails. load()
     * first waits for the routing sources of the user's map selection, then loads the content
     * object and turns it into a navigation feature collection.
     */
    class TemplateLoader(
        application: Application,
        val templateMode: TemplateMode,
        val templateId: String,
        val templateShareToken: String?,
        private val deleteTemplate: Boolean
    ) : BroadcastLiveData<TemplateData>(application) {

        override fun load() {
            var debugInput: Any? = null
            loadRoutingSources { mapSources ->
                val queryParameters = mutableMapOf("edit" to "true")
                if (templateShareToken != null) {
                    queryParameters["share"] = templateShareToken
                }

                oax
                    .contents()
                    .mutate(params = queryParameters)
                    .loadOoi(templateId)
                    .chain { ooi ->
                        oax.util().block { Pair(ooi, (ooi as? Track)?.category as? CategoryTree) }
                    }
                    .chain { result ->
                        val (ooi, category) = result!!
                        // Keeps the template's own path so it can be attached to the result as
                        // debug input next to the routing profile, speed and source names.
                        debugInput = (ooi as? Track)?.path?.asGeoJson()
                        NavigationRequestBuilder(this, kotlin.jvm.internal.Ref.ObjectRef<GeoJson?>(), mapSources).invoke(Pair(ooi!!, category))
                    }
                    .async(ResultListener<Pair<GeoJsonFeatureCollection, CategoryTree?>?> { result ->
                        var geoJson = result?.first
                        if (geoJson == null) {
                            value = null
                            return@ResultListener
                        }
                        val category = result?.second

                        val input = debugInput
                        if (input != null) {
                            geoJson = geoJson.newBuilder()
                                .set("inputRoute", input)
                                .set("inputProfile", category?.routing?.routingProfile)
                                .set("inputSpeed", category?.routing?.speed?.default)
                                .set("inputSources", mapSources.joinToString(",") { it.name })
                                .build()
                        }

                        value = TemplateData(geoJson, category)

                        // After the value is published, a delete-on-load template is removed by id
                        // from both the tracks and the tours repositories, with results ignored.
                        if (deleteTemplate) {
                            RepositoryManager.instance(application).tracks
                                .deleteByIds(CollectionUtils.wrap(templateId))
                                ?.async(null as ResultListener<List<String>?>?)
                            RepositoryManager.instance(application).tours
                                .deleteByIds(CollectionUtils.wrap(templateId))
                                ?.async(null as ResultListener<List<String>?>?)
                        }
                    })
            }
        }

        /**
         * The callback runs only when the map selection is non-null and yields a default provider;
         * otherwise no routing sources are delivered and load() goes no further.
         */
        fun loadRoutingSources(callback: (Set<RoutingModule.RoutingSource>) -> Unit) {
            UserMapsLiveData.getInstance(application).observeForeverOnce(Observer<MapSelector> { value ->
                if (value == null) {
                    return@Observer
                }
                val provider = value.createDefaultSelection(application) ?: return@Observer
                callback(provider.routingSources())
            })
        }

        /**
         * Loads the navigation line for the id with the given query, then, through chainOptional,
         * a second load of the same id with a query built without options.
         */
        fun NavigationModule.loadTemplateGeoJson(
            id: String,
            query: NavigationQuery
        ): BaseRequest<GeoJsonFeatureCollection> = loadNavigationGeoJson(id, query).chainOptional {
            loadNavigationGeoJson(id, NavigationQuery.builder().build())
        }
    }

    /**
     * Stored in the preferences; NONE is what resetTemplate applies.
     */
    enum class TemplateMode {
        NONE, TEMPLATE, NAVIGATION
    }

    /**
     * The feature collection drives the route matcher and the snapshot's template; the category
     * may be null and then leaves the recording's category unchanged.
     */
    class TemplateData(
        val featureCollection: GeoJsonFeatureCollection,
        val category: CategoryTree?
    )

    /**
     * Sent after recording stops; id is the stored id, or the track's own id, or null without a
     * loader.
     */
    class EditRequest(
        val type: EditAction,
        val id: String?
    ) {
        enum class EditAction {
            EDIT_TRACK
        }
    }

    /**
     * Value emitted by the mediator; the track is null until the loader delivers one and the
     * template is null without an active template.
     */
    class RecordingSnapshot(
        val track: Track?,
        val template: GeoJsonFeatureCollection?
    )
}

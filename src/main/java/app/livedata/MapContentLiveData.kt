/*
 * Builds one MapContent for the map screen out of many layer sources, each a LiveData that loads
 * its own data. When a source emits, its prepare function cancels that layer's previous request
 * and starts one that opens a transaction on the shared mapContent, clears the layer and adds
 * fresh features if the layer's switch is on. The callback commits the transaction and calls
 * updateMapContent, which applies pending changes and re-publishes the same MapContent object.
 * Viewport-based sources extend MapAreaLiveData, get the visible area through updateBoundingBox,
 * debounce it and skip reloads when the new box mostly overlaps the loaded one. Avalanche reports
 * and buddy beacons ignore the viewport and run on their own timers. The class is used as a
 * per-application singleton through the companion, and several switches are stored in the
 * "user_map_content_preferences" file.
 */
package app.livedata

import account.hasBuddyBeaconAccess
import app.ui.MembershipGates
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.offline.MapSelection as SelectedMap
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.api.sync.LocalObjectCache
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery
import com.zendelix.sdk.chainCombine
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.settings.RoutePlannerSettings
import geometry.BoundingBoxConverter
import logging.AppLog
import mymap.tiles.SnippetMapState as MapContent
import mapcontent.MapContentSource
import mapdata.AlertsData
import mapdata.AudioGuideData
import mapdata.AvalancheReportData
import mapdata.BuddyBeaconData
import mapdata.ImagesData
import app.overlay.OverlayLayers as InteractiveElementsData
import app.overlay.NearbyOoiFeatures as NearbyData
import app.overlay.OfflineMapOverlay as OfflineMapsData
import app.overlay.RecommendedOoiFeatures as RecommendedData
import app.overlay.RoutingLayerController as RoutingData
import mapdata.WebcamsData
import geocoding.GeoUtils
import app.offline2.OfflineSettings
import callbacks.RelationsListener
import util.SingletonHolder
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlin.properties.Delegates

/**
 * [CompositeLiveData] that collects all map layers (alerts, webcams, buddy beacons, ...) into one [MapContent].
 */
class MapContentLiveData(application: Application) : CompositeLiveData<MapContent>(application) {

    // Layer switches; a change re-prepares the affected layer.
    var isAlertsEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            // Rebuilds only from the data this layer last loaded, which may be null or belong to
            // an older viewport; fresh data for the visible area is requested only by the next
            // updateBoundingBox call, and that call skips disabled layers.
            prepareAlertsData(alertsLiveData.value)
        }
    }
    var isWebcamsEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareWebcamData(webcamsLiveData.value)
        }
    }
    var isAvalancheReportEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareAvalancheReportData(avalancheReportLiveData.value)
        }
    }
    var isImagesEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareImageData(imagesLiveData.value)
        }
    }
    var isDradeZoEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareDradeZoData(dradeZoLiveData.value)
        }
    }
    var isNearbyEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareNearbyData(nearbyLiveData.value)
        }
    }
    /**
     * Unlike the other switches this one starts as true, so interactive elements are fetched and
     * shown from the first updateBoundingBox call.
     */
    var isInteractiveElementsEnabled: Boolean by Delegates.observable(true) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareInteractiveElementsData(interactiveElementsLiveData.value)
        }
    }
    /**
     * Routing options never go through a transaction; flipping this only reapplies layer
     * visibility on the current map style.
     */
    var isRoutingOptionsEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            routingLiveData.updateStyle()
        }
    }
    /**
     * Switching this off does not always hide offline maps: prepareOfflineMapsData still shows
     * them when OfflineSettings reports them as available and shown on the map.
     */
    var isOfflineMapsEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            prepareOfflineMapsData(offlineMapsLiveData.value)
        }
    }

    /**
     * Handed to the MapContent below and told about the active map in onMapStyleChanged; it is
     * started and stopped together with this LiveData's active state.
     */
    private val mapContentSource = MapContentSource(application)
    /**
     * Its current user value gates the pro-only and buddy-beacon switches, both in the setters and
     * in the init observer.
     */
    private val userDataSource = UserDataSource.getInstance(application)
    private val pelvaNixLiveData = PelvaNixLiveData(application)
    private val alertsLiveData = AlertsLiveData(application)
    private val webcamsLiveData = WebcamsLiveData(application)
    private val avalancheReportLiveData = AvalancheReportLiveData(application)
    private val imagesLiveData = ImagesLiveData(application)
    /**
     * Shared instance, so offline map data comes from the same source that other callers of
     * getInstance observe.
     */
    private val offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)

    /**
     * Registered only while this LiveData is active; any change to the offline settings rebuilds
     * the offline maps layer from the last loaded data.
     */
    private val offlineSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        prepareOfflineMapsData(offlineMapsLiveData.value)
    }

    /**
     * Registered by PelvaNixLiveData.onActive and unregistered by that class and by this class's
     * onInactive; while registered, route planner setting changes restyle the routing layer.
     */
    private val routingSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        routingLiveData.updateStyle()
    }

    private val dradeZoLiveData = DradeZoLiveData(application)
    /**
     * Public so screens can drive them directly, for example by setting the ooi or toggling
     * categories, while this class still turns their output into map features.
     */
    val nearbyLiveData = NearbyLiveData(application)
    val recommendedLiveData = RecommendedLiveData(application)
    val interactiveElementsLiveData = InteractiveElementsLiveData(application)
    /**
     * Not added as a source of this composite; its data is applied straight to the map style
     * through updateStyle and never enters a transaction.
     */
    private val routingLiveData = RoutingLiveData(application)

    /**
     * Backing store for the persisted switches (buddy beacon, my map, recent tracks); the
     * companion lets outside code listen to changes in it.
     */
    private val preferences: SharedPreferences =
        application.getSharedPreferences("user_map_content_preferences", Context.MODE_PRIVATE)

    /**
     * The single object every transaction starts from and the value this LiveData always
     * publishes; observers receive the same instance again after each update.
     */
    private val mapContent = MapContent(mapContentSource)

    /**
     * Last viewport passed to updateBoundingBox, readable by callers but only set there; null
     * until the first call.
     */
    var boundingBox: BoundingBox? = null
        private set
    var zoomLevel: Double? = null
        private set

    // Ensures only one map content update is running at a time.
    private var isUpdating = false

    // Latest request per layer; cancelled when newer data of the same layer arrives.
    private var pelvaNixRequest: BaseRequest<MapContent.Transaction?>? = null
    private var alertsRequest: BaseRequest<MapContent.Transaction?>? = null
    private var webcamsRequest: BaseRequest<MapContent.Transaction?>? = null
    private var avalancheReportRequest: BaseRequest<MapContent.Transaction?>? = null
    private var imagesRequest: BaseRequest<MapContent.Transaction?>? = null
    private var offlineMapsRequest: BaseRequest<MapContent.Transaction?>? = null
    private var dradeZoRequest: BaseRequest<MapContent.Transaction?>? = null
    private var nearbyRequest: BaseRequest<MapContent.Transaction?>? = null
    private var recommendedRequest: BaseRequest<MapContent.Transaction?>? = null
    private var interactiveElementsRequest: BaseRequest<MapContent.Transaction?>? = null

    /**
     * Each addSource callback forwards a source's new value to the matching prepare function, so
     * every layer reaches the map through the same transaction path.
     */
    init {
        // A null user or a null membership counts as not pro because of the != true check, so both
        // gated switches are turned off then as well.
        addSource(userDataSource) { user ->
            if (isMyMapEnabled && user?.membership?.isProUser != true) {
                isMyMapEnabled = false
            }
            if (isPelvaNixEnabled && user?.membership?.isProUser != true) {
                isPelvaNixEnabled = false
            }
        }
        addSource(pelvaNixLiveData) { preparePelvaNix(it) }
        addSource(alertsLiveData) { prepareAlertsData(it) }
        addSource(webcamsLiveData) { prepareWebcamData(it) }
        addSource(avalancheReportLiveData) { prepareAvalancheReportData(it) }
        addSource(imagesLiveData) { prepareImageData(it) }
        addSource(offlineMapsLiveData) { prepareOfflineMapsData(it) }
        addSource(dradeZoLiveData) { prepareDradeZoData(it) }
        addSource(nearbyLiveData) { prepareNearbyData(it) }
        addSource(recommendedLiveData) { prepareRecommendedData(it) }
        addSource(interactiveElementsLiveData) { prepareInteractiveElementsData(it) }
        // Publishes the empty shared MapContent at once, so observers have a value before any
        // layer has loaded.
        value = mapContent
    }

    /**
     * Read from preferences on every access, so the stored value survives across instances and
     * restarts.
     */
    var isPelvaNixEnabled: Boolean
        get() = preferences.getBoolean("buddy_beacon_enabled", false)
        set(value) {
            // The stored value is true only if the caller asked for it, the build resource enables
            // buddy beacons and the current user has access; for example, setting true without
            // access stores false.
            val enabled = value &&
                    application.resources.getBoolean(R.bool.buddy_beacon__enabled) &&
                    hasBuddyBeaconAccess(userDataSource.value)
            // Compared before writing, so the layer is rebuilt only when the effective stored
            // value actually flips, not on every assignment.
            val changed = enabled != preferences.getBoolean("buddy_beacon_enabled", false)
            preferences.edit().putBoolean("buddy_beacon_enabled", enabled).apply()
            AppLog.debug("map layer enabled: $enabled")
            if (changed) {
                preparePelvaNix(pelvaNixLiveData.value)
            }
        }

    /**
     * Only stored as true for pro users; unlike isPelvaNixEnabled this setter does not rebuild any
     * layer.
     */
    var isMyMapEnabled: Boolean
        get() = preferences.getBoolean("my_map_enabled", false)
        set(value) {
            val enabled = value && MembershipGates.isProUser(userDataSource.value)
            preferences.edit().putBoolean("my_map_enabled", enabled).apply()
        }

    var isRecentTracksEnabled: Boolean
        get() = preferences.getBoolean("recent_tracks_enabled", false)
        set(value) {
            val enabled = value && MembershipGates.isProUser(userDataSource.value)
            preferences.edit().putBoolean("recent_tracks_enabled", enabled).apply()
        }

    /**
     * Empty list until the offline maps source has emitted a value.
     */
    val offlineMapItems: List<OfflineMapsData.OfflineMapInfo>
        get() = offlineMapsLiveData.value?.getOfflineMapInfos() ?: emptyList()

    /**
     * Only enabled viewport layers receive the new area; disabled ones keep their old requested
     * position until a later call reaches them while they are on.
     */
    fun updateBoundingBox(zoomLevel: Double, boundingBox: BoundingBox) {
        this.boundingBox = boundingBox
        this.zoomLevel = zoomLevel
        if (isDradeZoEnabled) {
            // The zoom is rounded before comparing with each layer's minimum: 10.6 becomes 11 and
            // meets the audio guide minimum of 11, while 10.4 becomes 10 and does not.
            dradeZoLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
        if (isAlertsEnabled) {
            alertsLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
        if (isWebcamsEnabled) {
            webcamsLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
        if (isImagesEnabled) {
            imagesLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
        if (isNearbyEnabled) {
            nearbyLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
        if (isInteractiveElementsEnabled) {
            interactiveElementsLiveData.update(zoomLevel.roundToInt(), boundingBox)
        }
    }

    /**
     * Interactive elements only react while enabled, routing always does, and the shared source
     * gets the new map last.
     */
    fun onMapStyleChanged(selectedMap: SelectedMap, mapboxMap: MapboxMap) {
        if (isInteractiveElementsEnabled) {
            interactiveElementsLiveData.onMapStyleChanged(selectedMap, mapboxMap)
        }
        routingLiveData.onMapStyleChanged(selectedMap, mapboxMap)
        // Every call passes the new map on, even when the style is unchanged.
        mapContentSource.setMap(selectedMap, mapboxMap)
    }

    fun setRoutingCategoryTree(categoryTree: CategoryTree) {
        routingLiveData.setCategoryTree(categoryTree)
    }

    /**
     * Ignored while interactive elements are disabled, so a selection made then is not remembered
     * once they are enabled again.
     */
    fun setSelectedSnippetId(selectedSnippetId: String?) {
        if (isInteractiveElementsEnabled) {
            interactiveElementsLiveData.selectedSnippetId = selectedSnippetId
        }
    }

    /**
     * Template for all prepare functions: cancel the layer's previous request, build a transaction
     * that clears the layer and refills it only when the switch is on and data exists, then commit
     * and update on callback.
     */
    fun prepareAlertsData(alertsData: AlertsData?) {
        // Dropping the older request leaves only the newest build of this layer pending, so stale
        // data of the same layer is not committed after newer data.
        alertsRequest?.cancel()
        val request = oax.util().block {
            // beginTransaction may return null; every step uses the safe call, so a null
            // transaction skips clearing and committing, but updateMapContent still runs.
            val transaction = mapContent.beginTransaction()
            // Clearing first means a disabled switch or null data commits an empty layer, which is
            // how turning a layer off removes its features from the map.
            transaction?.clearAlerts()
            if (isAlertsEnabled && alertsData != null) {
                for ((ooi, features) in alertsData.features(application)) {
                    transaction?.addAlert(ooi, features)
                }
            }
            transaction
        }
        alertsRequest = request
        // Commit only stages the changes; they reach observers when updateMapContent applies them
        // and re-sets the value.
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareAlertsData callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, for the audio guide layer.
     */
    fun prepareDradeZoData(dradeZoData: AudioGuideData?) {
        dradeZoRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearAudioGuides()
            if (isDradeZoEnabled && dradeZoData != null) {
                for ((ooi, features) in dradeZoData.features(application)) {
                    transaction?.addDradeZo(ooi, features)
                }
            }
            transaction
        }
        dradeZoRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareDradeZoData callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, for avalanche reports; the data is not tied to the viewport.
     */
    fun prepareAvalancheReportData(avalancheReportData: AvalancheReportData?) {
        avalancheReportRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearAvalancheReports()
            if (isAvalancheReportEnabled && avalancheReportData != null) {
                for ((snippet, features) in avalancheReportData.features(application)) {
                    transaction?.addAvalancheReport(snippet, features)
                }
            }
            transaction
        }
        avalancheReportRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareAvalancheReportData callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, gated by the persisted isPelvaNixEnabled switch rather than
     * an observable field.
     */
    fun preparePelvaNix(pelvaNixData: BuddyBeaconData?) {
        pelvaNixRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearBuddyBeacons()
            if (isPelvaNixEnabled && pelvaNixData != null) {
                for ((snippet, features) in pelvaNixData.features(application)) {
                    transaction?.addPelvaNix(snippet, features)
                }
            }
            transaction
        }
        pelvaNixRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: preparePelvaNix callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, for image snippets.
     */
    fun prepareImageData(imagesData: ImagesData?) {
        imagesRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearImages()
            if (isImagesEnabled && imagesData != null) {
                for ((snippet, features) in imagesData.features(application)) {
                    transaction?.addImage(snippet, features)
                }
            }
            transaction
        }
        imagesRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareImageData callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, but features come from the precomputed snippetGroups instead
     * of a features(application) call.
     */
    fun prepareInteractiveElementsData(interactiveElementsData: InteractiveElementsData?) {
        interactiveElementsRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearInteractiveElements()
            if (isInteractiveElementsEnabled && interactiveElementsData != null) {
                for ((snippet, features) in interactiveElementsData.snippetGroups) {
                    transaction?.addInteractiveElement(snippet, features)
                }
            }
            transaction
        }
        interactiveElementsRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareInteractiveElementsData callback")
            updateMapContent()
        }
    }

    /**
     * Applies pending layer changes in the background and publishes the [MapContent];
     * runs again if new changes arrived meanwhile.
     */
    fun updateMapContent() {
        // A call that arrives while an update is running returns at once; the pending-changes
        // check at the end of the running update picks its work up instead.
        if (isUpdating) {
            return
        }
        isUpdating = true
        oax.util().block {
            mapContent.applyPendingChanges(application)
        }.async {
            // Re-setting the same object is what notifies observers that its content changed.
            value = mapContent
            isUpdating = false
            // Changes committed while this run was applying are not lost: a further run starts
            // until no pending changes remain.
            if (mapContent.hasPendingChanges()) {
                updateMapContent()
            }
        }
    }

    /**
     * Same flow as prepareAlertsData; features are built by buildNearbyFeatures.
     */
    fun prepareNearbyData(nearbyData: NearbyData?) {
        nearbyRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearNearby()
            if (isNearbyEnabled && nearbyData != null) {
                for ((ooi, features) in nearbyData.buildNearbyFeatures(application)) {
                    transaction?.addNearby(ooi, features)
                }
            }
            transaction
        }
        nearbyRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareNearbyData callback")
            updateMapContent()
        }
    }

    /**
     * Activation only re-applies and re-publishes pending changes; the layer sources load on their
     * own.
     */
    override fun load() {
        updateMapContent()
    }

    /**
     * Follows the common flow, but the switch alone does not decide visibility.
     */
    fun prepareOfflineMapsData(offlineMapsData: OfflineMapsData?) {
        offlineMapsRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearOfflineMaps()
            if (offlineMapsData != null) {
                // With the switch off, offline maps are still added unless the settings say they
                // are unavailable or hidden; for example, available but not shown returns the
                // just-cleared transaction, so the layer ends up empty.
                if (!isOfflineMapsEnabled) {
                    if (!OfflineSettings.isAvailable(application) || !OfflineSettings.isShownOnMap(application)) {
                        return@block transaction
                    }
                }
                for ((snippet, features) in offlineMapsData.buildOverlayFeatures()) {
                    transaction?.addOfflineMap(snippet, features)
                }
            }
            transaction
        }
        offlineMapsRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareOfflineMapsData callback")
            updateMapContent()
        }
    }

    /**
     * Has no switch: recommended features are added whenever data exists and only a null value
     * leaves the layer empty.
     */
    fun prepareRecommendedData(recommendedData: RecommendedData?) {
        recommendedRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearRecommended()
            recommendedData?.buildRecommendedFeatures(application)?.entries?.forEach { (ooi, features) ->
                transaction?.addRecommended(ooi, features)
            }
            transaction
        }
        recommendedRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareRecommendedData callback")
            updateMapContent()
        }
    }

    /**
     * Same flow as prepareAlertsData, for webcam snippets.
     */
    fun prepareWebcamData(webcamsData: WebcamsData?) {
        webcamsRequest?.cancel()
        val request = oax.util().block {
            val transaction = mapContent.beginTransaction()
            transaction?.clearWebcams()
            if (isWebcamsEnabled && webcamsData != null) {
                for ((snippet, features) in webcamsData.features(application)) {
                    transaction?.addWebcam(snippet, features)
                }
            }
            transaction
        }
        webcamsRequest = request
        request?.async { transaction ->
            transaction?.commit(application, "MapContentLiveData: prepareWebcamData callback")
            updateMapContent()
        }
    }

    /**
     * The offline settings listener and the content source only work while something observes this
     * LiveData.
     */
    override fun onActive() {
        super.onActive()
        OfflineSettings.registerListener(application, offlineSettingsListener)
        mapContentSource.start()
    }

    /**
     * Undoes onActive and also removes the routing settings listener that PelvaNixLiveData
     * registers.
     */
    override fun onInactive() {
        super.onInactive()
        OfflineSettings.unregisterListener(application, offlineSettingsListener)
        RoutePlannerSettings.unregisterListener(application, routingSettingsListener)
        mapContentSource.stop()
    }

    /**
     * Loads from zoom 9 and passes both the current zoom and a detail zoom of 12 into AlertsData.
     */
    class AlertsLiveData(application: Application) : MapAreaLiveData<AlertsData>(application, 9) {
        private val detailZoomLevel = 12

        /**
         * Only the alerts and audio guide sources add a LocalObjectCache to the default caching
         * options; the other viewport layers use the plain queries.
         */
        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<AlertsData>? {
            val cachingOptions = oax.map().defaultCachingOptions.newBuilder()
                .objectCache(LocalObjectCache(application))
                .build()
            return oax.map()
                .loadAlerts(MapQuery.builder().boundingBox(boundingBox).build(), cachingOptions)
                .transform { alerts -> AlertsData(alerts, zoomLevel, detailZoomLevel) }
        }
    }

    /**
     * Loads from zoom 11 and also listens to the audio player so the layer follows playback state.
     */
    class DradeZoLiveData(application: Application) : MapAreaLiveData<AudioGuideData>(application, 11),
        DradeZoManager.Listener {

        override fun onActiveChanged(active: Boolean) {
            // Goes through the singleton instead of an enclosing instance because this class is
            // nested, not inner; the switch's observer then rebuilds the layer.
            MapContentLiveData.getInstance(application).isDradeZoEnabled = active
        }

        override fun onMediaItemChanged(mediaItem: com.google.android.exoplayer2.MediaItem?, ooiDetailed: OoiDetailed?) {
            // Re-emitting the same data makes the composite rebuild the audio guide features
            // without a new network request.
            value = value
        }

        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<AudioGuideData>? {
            val cachingOptions = oax.map().defaultCachingOptions.newBuilder()
                .objectCache(LocalObjectCache(application))
                .build()
            return oax.map()
                .loadAudioGuides(MapQuery.builder().boundingBox(boundingBox).build(), cachingOptions)
                .transform { audioGuides -> AudioGuideData(audioGuides) }
        }

        /**
         * Player events are only received while this source is observed.
         */
        override fun onActive() {
            super.onActive()
            DradeZoManager.getInstance(application).addListener(this)
        }

        override fun onInactive() {
            super.onInactive()
            DradeZoManager.getInstance(application).removeListener(this)
        }

        override fun onPausedChanged(paused: Boolean) {
            value = value
        }
    }

    /**
     * Not tied to the viewport: it loads all reports with one query and refreshes them on a timer.
     */
    class AvalancheReportLiveData(application: Application) :
        BroadcastLiveData<AvalancheReportData>(application, null) {

        private val handler = Handler(Looper.getMainLooper())
        private val isLoading = AtomicBoolean(false)

        override fun load() {
            // When the build resource disables avalanche reports, nothing is loaded and no refresh
            // is scheduled.
            if (!application.resources.getBoolean(R.bool.avalanche_report__enabled)) {
                return
            }
            // Prevents overlapping loads when a timer fires and another caller asks for a load at
            // the same time; the flag is cleared in the callback.
            if (isLoading.get()) {
                return
            }
            isLoading.set(true)
            // Removes any pending refresh so that only the one scheduled after this load remains.
            cancelScheduledRefresh()
            oax.avalancheReport()
                .loadAvalancheReportSnippets(
                    AvalancheReportQuery.builder().build(),
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
                )
                .async { snippets ->
                    isLoading.set(false)
                    // A null result keeps the previous reports instead of clearing the layer.
                    if (snippets != null) {
                        value = AvalancheReportData(snippets)
                    }
                    // Scheduled after every result, including null, so a failed load is retried
                    // after the next interval.
                    scheduleRefresh()
                }
        }

        fun cancelScheduledRefresh() {
            // The handler only ever carries refresh callbacks, so clearing all of them is enough.
            handler.removeCallbacksAndMessages(null)
        }

        override fun onActive() {
            super.onActive()
            // Starts the refresh cycle from activation; the first load itself is left to the base
            // class.
            scheduleRefresh()
        }

        override fun onInactive() {
            super.onInactive()
            cancelScheduledRefresh()
        }

        // Reports are reloaded every 30 minutes while observed.
        fun scheduleRefresh() {
            cancelScheduledRefresh()
            handler.postDelayed({ load() }, TimeUnit.MINUTES.toMillis(30L))
        }
    }

    /**
     * Loads data for the visible map area once the zoom level reaches [minZoomLevel].
     */
    abstract class MapAreaLiveData<T>(application: Application, private val minZoomLevel: Int) :
        BroadcastLiveData<T>(application, null) {

        /**
         * The loaded position describes the data currently held; the requested position is the
         * latest viewport from update and may be newer.
         */
        private var loadedZoomLevel: Int? = null
        private var loadedBoundingBox: BoundingBox? = null
        private var requestedZoomLevel: Int? = null
        private var requestedBoundingBox: BoundingBox? = null
        /**
         * Only one request is kept; each new load cancels the previous one.
         */
        private var request: BaseRequest<T>? = null
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Decides among three paths: clear when the viewport is invalid, load fresh when nothing
         * is loaded yet, or reload only when the area moved enough.
         */
        override fun load() {
            val boundingBox = requestedBoundingBox
            val zoomLevel = requestedZoomLevel
            val lastBoundingBox = loadedBoundingBox
            val lastZoomLevel = loadedZoomLevel
            // Both values must be present and the zoom at least minZoomLevel; otherwise the code
            // falls through to the clearing path at the end.
            if (zoomLevel != null && boundingBox != null && zoomLevel >= minZoomLevel) {
                if (lastBoundingBox != null && lastZoomLevel != null) {
                    val overlapArea = lastBoundingBox.intersect(boundingBox)?.let {
                        GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(it))
                    }
                    // Worked cases with a loaded area of 100: overlap 95 gives 0.95 and keeps the
                    // data; overlap 80 gives 0.8 and reloads; a new box that contains the old one
                    // gives overlap 100, which is at least 100, and reloads; no intersection also
                    // reloads.
                    val lastArea = GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(lastBoundingBox))
                    // Reload only if the new area is not mostly covered by the loaded one.
                    if (overlapArea == null || overlapArea >= lastArea || overlapArea / lastArea <= 0.9) {
                        request?.cancel()
                        val newRequest = createRequest(zoomLevel, boundingBox)
                        request = newRequest
                        // The loaded position changes only once data arrives, so a cancelled or
                        // pending request leaves the previous comparison base in place.
                        newRequest?.async { result ->
                            loadedZoomLevel = zoomLevel
                            loadedBoundingBox = boundingBox
                            value = result
                        }
                    }
                    // Returns whether or not a reload started; without a reload the current value
                    // is kept unchanged.
                    return
                }
                // First load, also reached after resetCache, always requests without any overlap
                // check.
                request?.cancel()
                val newRequest = createRequest(zoomLevel, boundingBox)
                request = newRequest
                newRequest?.async { result ->
                    request = null
                    loadedZoomLevel = zoomLevel
                    loadedBoundingBox = boundingBox
                    value = result
                }
                return
            }
            // Below minZoomLevel or without a box, any running load is cancelled. The loaded
            // position is cleared, so the next valid position takes the
            // first-load path.
            request?.cancel()
            loadedZoomLevel = null
            loadedBoundingBox = null
            // Only sets null when needed, so observers are not notified again when the value is
            // already null.
            if (value != null) {
                value = null
            }
        }

        /**
         * Debounces viewport changes: each call replaces the pending load, so a burst of calls
         * within 500 ms ends in one load with the last position.
         */
        open fun update(zoomLevel: Int, boundingBox: BoundingBox) {
            requestedZoomLevel = zoomLevel
            requestedBoundingBox = boundingBox
            // Removing all callbacks is enough because this handler only carries the debounced
            // load.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ load() }, 500L)
        }

        /**
         * Forces the next load down the first-load path, for example after a map style change; the
         * held value is left as is.
         */
        fun resetCache() {
            loadedBoundingBox = null
            loadedZoomLevel = null
        }

        abstract fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<T>?
    }

    /**
     * Inner class because it reads the outer isPelvaNixEnabled switch and routingSettingsListener.
     * The intent filters are built for update, create and delete broadcasts of the buddy beacon
     * repository type.
     */
    inner class PelvaNixLiveData(application: Application) : BroadcastLiveData<BuddyBeaconData>(
        application,
        arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, "*")
        )
    ), SharedPreferences.OnSharedPreferenceChangeListener {

        private val handler = Handler(Looper.getMainLooper())

        private fun cancelSync() {
            handler.removeCallbacksAndMessages(null)
        }

        // Requests a sync after 30 seconds; new data schedules the next one.
        private fun scheduleSync() {
            // Only one sync timer is pending at any time.
            cancelSync()
            handler.postDelayed({
                // While the switch is off no sync is requested, but the timer keeps rescheduling
                // itself, so syncing resumes within 30 seconds of enabling.
                if (isPelvaNixEnabled) {
                    RepositoryManager.instance(application).requestSync(Repository.Type.BUDDY_BEACON)
                } else {
                    // When a sync is requested, the next timer is not set here; it is set in
                    // load's callback once data arrives.
                    scheduleSync()
                }
            }, TimeUnit.SECONDS.toMillis(30L))
        }

        override fun load() {
            // Watches listed as paused in the preferences are excluded from the query.
            val request = RepositoryManager.instance(application).pelvaNix
                .loadBuddyBeacons(
                    PelvaNixRepositoryQuery.builder()
                        .excludeIds(PelvaNixPreferences(application).pausedWatching)
                        .build()
                )
            // Location history is only fetched when the preference is on; then only beacons that
            // share history and have an expected next date count.
            request.chainOptional { beacons ->
                val beaconsWithHistory = if (PelvaNixPreferences(application).isShowLocationHistory) {
                    beacons?.filter {
                        it.message.isSharingHistory && it.message.expectNextDateTime != null
                    } ?: emptyList()
                } else {
                    emptyList()
                }
                // Collects buddy ids from the filtered beacons and skips beacons without a buddy
                // id; for example, three beacons with one sharing history give one id.
                val buddyIds = ArrayList<String>()
                for (beacon in beaconsWithHistory) {
                    val id = beacon.message.buddy?.id
                    if (id != null) {
                        buddyIds.add(id)
                    }
                }
                // Without ids, the beacons are wrapped in a finished request so both branches
                // yield the same request type; a null beacon list also ends here.
                if (buddyIds.isEmpty()) {
                    RequestFactory.createResultRequest(BuddyBeaconData(beacons))
                } else {
                    // History for all collected ids is fetched in one call and combined with the
                    // beacon list.
                    oax.pelvaNix().fetchLocationHistory(buddyIds)
                        .transformOptional { history -> BuddyBeaconData(beacons, history) }
                }
            }.async { pelvaNixData ->
                value = pelvaNixData
                // Each delivered result, including null, restarts the 30-second sync timer.
                scheduleSync()
            }
        }

        /**
         * Starts the sync timer and begins listening to both preference sources while observed.
         */
        override fun onActive() {
            super.onActive()
            scheduleSync()
            PelvaNixPreferences.addListener(application, this)
            // Routing style updates from route planner settings are therefore tied to this source
            // being active.
            RoutePlannerSettings.registerListener(application, routingSettingsListener)
        }

        override fun onInactive() {
            super.onInactive()
            cancelSync()
            PelvaNixPreferences.removeListener(application, this)
            RoutePlannerSettings.unregisterListener(application, routingSettingsListener)
        }

        /**
         * Only the paused-watching list and the location history switch affect the query, so only
         * those keys trigger a reload.
         */
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            if (key == "pelvanix_paused_watching_list" || key == "pelvanix_show_location_history_on_map") {
                load()
            }
        }
    }

    /**
     * Gives one shared instance per application; code that needs the instance, such as
     * DradeZoLiveData, goes through getInstance.
     */
    companion object : SingletonHolder<MapContentLiveData, Application>(::MapContentLiveData) {

        @JvmStatic
        fun registerPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // Returns early only when applicationContext is null; the listener is then attached to
            // the singleton's preferences file.
            val application = context.applicationContext as Application? ?: return
            getInstance(application).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val application = context.applicationContext as Application? ?: return
            getInstance(application).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /**
     * Loads image snippets from zoom 9 with a plain map query and no extra caching options.
     */
    class ImagesLiveData(application: Application) : MapAreaLiveData<ImagesData>(application, 9) {

        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<ImagesData>? {
            return oax.map()
                .loadImageSnippets(MapQuery.builder().boundingBox(boundingBox).build())
                .transform { images -> ImagesData(images) }
        }
    }

    /**
     * Loads interactive elements for the activity overlay of the selected map and applies
     * selection and filter directly on the map style.
     */
    class InteractiveElementsLiveData(application: Application) :
        MapAreaLiveData<InteractiveElementsData>(application, 9) {

        private var selectedMap: SelectedMap? = null
        /**
         * Weak so that holding this LiveData does not keep a discarded map alive; style work stops
         * quietly once the map is gone.
         */
        private var mapboxMapReference: WeakReference<MapboxMap>? = null

        /**
         * Any assignment, even of the same id, reapplies the layer filters.
         */
        var selectedSnippetId: String? by Delegates.observable<String?>(null) { _, _, _ ->
            updateMapLayers()
        }

        var selectedFilterOption: InteractiveElementsData.FilterOption? by
        Delegates.observable<InteractiveElementsData.FilterOption?>(null) { _, _, _ ->
            updateMapLayers()
        }

        /**
         * Needs a live map with a style and loaded data; if any is missing this does nothing, and
         * the filters are applied later by setValue or the next update.
         */
        private fun updateMapLayers() {
            val mapboxMap = mapboxMapReference?.get() ?: return
            val style = mapboxMap.style ?: return
            value?.applyLayerFilters(mapboxMap, style, selectedFilterOption, selectedSnippetId)
        }

        /**
         * Every new data set gets the current filter and selection applied at once.
         */
        override fun setValue(value: InteractiveElementsData?) {
            super.setValue(value)
            updateMapLayers()
        }

        /**
         * Only an interactive activity overlay leads to a real area load; without one the value
         * becomes empty data and no request is made.
         */
        override fun load() {
            if (activityOverlay() != null) {
                val overlay = activityOverlay()
                if (overlay == null || overlay.isInteractive) {
                    super.load()
                    return
                }
            }
            value = InteractiveElementsData()
        }

        /**
         * Returns a finished request with empty data when no activity overlay is selected, so
         * callers always receive a request.
         */
        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<InteractiveElementsData>? {
            val overlay = activityOverlay()
                ?: return RequestFactory.createResultRequest(InteractiveElementsData())
            // Asks for at most 5000 element ids in the padded box, limited to the overlay's layer.
            val query = MapQuery.builder()
                .count(5000)
                .boundingBox(boundingBox)
                .layer(layerName(overlay.overlayName))
                .build()
            // Two steps: load the ids, then load snippets for those ids and combine both into the
            // data object together with the overlay.
            return oax.map().loadInteractiveElementIds(query)
                .transform { it }
                .chainCombine { answer -> oax.contents().loadOoiSnippets(answer.ids) }
                .transformOptional { result -> InteractiveElementsData(overlay, result) }
        }

        /**
         * Reapplies filters right away, then pads the box before the debounced load, so the
         * overlap check compares padded boxes and small pans stay inside the loaded area.
         */
        override fun update(zoomLevel: Int, boundingBox: BoundingBox) {
            updateMapLayers()
            super.update(zoomLevel, boundingBox.newBuilder().padding(10000.0).build())
        }

        /**
         * Turns a raw value "winter_alpine" into "winter" for the query layer; other names pass
         * through unchanged.
         */
        fun layerName(overlayName: BaseMapOverlay.Name): String {
            return overlayName.mRawValue.replace("winter_alpine", "winter")
        }

        /**
         * The first overlay flagged as activity wins; null when there is no selected map or no
         * such overlay.
         */
        fun activityOverlay(): BaseMapOverlay? {
            return selectedMap?.overlays?.firstOrNull { it.isActivity }
        }

        /**
         * The style counts as unchanged only for the same selected map, a fully loaded previous
         * style and an identical style JSON; a missing new style or a new map counts as changed.
         */
        fun onMapStyleChanged(selectedMap: SelectedMap, mapboxMap: MapboxMap) {
            val previousStyle = mapboxMapReference?.get()?.style
            var changed = true
            if (this.selectedMap == selectedMap && previousStyle != null && previousStyle.isFullyLoaded) {
                if (previousStyle.json == mapboxMap.style?.json) {
                    changed = false
                }
            }
            this.selectedMap = selectedMap
            mapboxMapReference = WeakReference(mapboxMap)
            // On change the loaded position is dropped and the value emptied before reloading; if
            // no viewport was requested yet, the base load clears the value to null.
            if (changed) {
                resetCache()
                value = InteractiveElementsData()
                load()
            }
        }
    }

    /**
     * Nearby results for one ooi, loaded from zoom 9 and only after setOoi has been called.
     */
    class NearbyLiveData(application: Application) : MapAreaLiveData<NearbyData>(application, 9) {
        private var ooiId: String? = null
        private val selectedOptions: MutableList<MapContentOption> = ArrayList()
        /**
         * Upper limit of results per nearby query.
         */
        private val maxCount = 48

        /**
         * Without an ooi, nothing is loaded and the current value stays as it is.
         */
        override fun load() {
            if (ooiId == null) {
                return
            }
            super.load()
        }

        /**
         * Queries only the values of the currently selected options; with none selected, an empty
         * category list is sent.
         */
        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<NearbyData>? {
            val categories = selectedOptions.map { it.value }
            val query = NearbyQuery.builder()
                .id(ooiId)
                .categories(categories)
                .count(maxCount)
                .bbox(boundingBox)
                .build()
            // A null result becomes empty NearbyData instead of null.
            return oax.nearby().findOois(query, null).transformOptional { oois -> NearbyData(oois.orEmpty()) }
        }

        /**
         * Repeating the same id returns before anything happens, so the new option list is ignored
         * and the current selection kept.
         */
        fun setOoi(id: String, mapContentOptions: List<MapContentOption>) {
            if (ooiId == id) {
                return
            }
            ooiId = id
            selectedOptions.clear()
            // Preselects the option with value "recommends" if present, otherwise the first
            // option; an empty list leaves nothing selected.
            val option = mapContentOptions.firstOrNull { it.value == "recommends" }
                ?: mapContentOptions.firstOrNull()
            if (option != null) {
                selectedOptions.add(option)
            }
            load()
        }

        /**
         * Options are matched by value, so distinct objects with the same value count as the same
         * option.
         */
        fun isSelected(mapContentOption: MapContentOption): Boolean {
            return selectedOptions.any { it.value == mapContentOption.value }
        }

        /**
         * Emits empty NearbyData and forgets the ooi; later loads are skipped until setOoi is
         * called again.
         */
        fun reset() {
            ooiId = null
            selectedOptions.clear()
            value = NearbyData()
        }

        /**
         * Returns the new selected state and reloads at once, without the viewport debounce.
         */
        fun toggle(mapContentOption: MapContentOption): Boolean {
            return if (isSelected(mapContentOption)) {
                selectedOptions.removeAll { it.value == mapContentOption.value }
                load()
                false
            } else {
                selectedOptions.add(mapContentOption)
                load()
                true
            }
        }
    }

    /**
     * Loads recommended tours near one ooi for the chosen categories and reports related
     * categories to a listener.
     */
    class RecommendedLiveData(application: Application) : BroadcastLiveData<RecommendedData>(application) {
        private var ooiId: String? = null
        private var relationsListener: RelationsListener? = null
        private var ooisRequest: PageableRequest<OoiDetailed>? = null
        private var idsRequest: BaseRequest<IdListResponse>? = null
        private val categories: MutableList<RecommendedData.RecommendationCategory> = ArrayList()

        /**
         * Nothing happens until setOoiId has provided an id.
         */
        override fun load() {
            val id = ooiId ?: return
            // With no categories, running requests are cancelled and an empty result is emitted
            // instead of querying.
            if (categories.isEmpty()) {
                ooisRequest?.cancel()
                idsRequest?.cancel()
                value = RecommendedData(emptyList())
                return
            }
            val query = NearbyQuery.builder()
                .id(id)
                .type(OoiType.TOUR)
                .categories(categories.map { it.rawValue })
                .build()
            ooisRequest?.cancel()
            idsRequest?.cancel()
            // Both requests are cancelled beforehand, so only the newest id lookup and its
            // follow-up load can deliver.
            val request = oax.nearby().findIds(query)
            idsRequest = request
            request?.async { response ->
                val ids = response?.ids
                if (ids != null) {
                    // The ooi request is stored so that the next load can cancel it as well.
                    val loadRequest = oax.contents().loadOois(ids)
                    ooisRequest = loadRequest
                    loadRequest?.transformOptional { oois -> RecommendedData(oois.orEmpty()) }
                        ?.async { recommendedData -> value = recommendedData }
                }
                // Relations come from the response's context data; any missing or differently
                // typed part yields an empty list, and only string entries are passed on.
                val meta = response?.contextData?.get("meta") as? HashMap<*, *>
                val relations = meta?.get("relations") as? List<*> ?: emptyList<Any>()
                // The listener gets the live category list and is called even when the id list is
                // missing.
                relationsListener?.onRelationsChanged(relations.filterIsInstance<String>(), categories)
            }
        }

        /**
         * Does not reload; the change takes effect on the next load.
         */
        fun removeCategory(category: RecommendedData.RecommendationCategory) {
            categories.remove(category)
        }

        /**
         * Ends with every category exactly once, in declaration order after any others; for
         * example, with [B] and categories A, B, C the list goes [B,A], then [A,B], then [A,B,C].
         */
        fun selectAllCategories() {
            for (category in RecommendedData.RecommendationCategory.values()) {
                categories.remove(category)
                categories.add(category)
            }
            load()
        }

        /**
         * Setting the same id again still reloads.
         */
        fun setOoiId(id: String) {
            ooiId = id
            load()
        }

        fun isSelected(category: RecommendedData.RecommendationCategory): Boolean {
            return categories.contains(category)
        }

        /**
         * Emits empty data and forgets the id, so later loads do nothing until a new id is set.
         */
        fun reset() {
            ooiId = null
            value = RecommendedData()
        }

        fun setRelationsListener(listener: RelationsListener?) {
            relationsListener = listener
        }

        /**
         * Returns the new selected state; removeAll also drops any duplicates of the category.
         */
        fun toggle(category: RecommendedData.RecommendationCategory): Boolean {
            return if (isSelected(category)) {
                categories.removeAll { it == category }
                load()
                false
            } else {
                categories.add(category)
                load()
                true
            }
        }
    }

    /**
     * Inner class because updateStyle reads the outer isRoutingOptionsEnabled switch.
     */
    inner class RoutingLiveData(application: Application) : BroadcastLiveData<RoutingData>(application) {
        private var selectedMap: SelectedMap? = null
        private var mapboxMapReference: WeakReference<MapboxMap>? = null
        private var categoryTree: CategoryTree? = null

        /**
         * Creates routing data only once; later calls keep the existing instance.
         */
        override fun load() {
            if (value == null) {
                value = RoutingData(application.applicationContext)
            }
        }

        /**
         * Uses the same unchanged-style test as the interactive elements source: same selected
         * map, fully loaded previous style and equal style JSON.
         */
        fun onMapStyleChanged(selectedMap: SelectedMap, mapboxMap: MapboxMap) {
            val previousStyle = mapboxMapReference?.get()?.style
            var changed = true
            if (this.selectedMap == selectedMap && previousStyle != null && previousStyle.isFullyLoaded) {
                if (previousStyle.json == mapboxMap.style?.json) {
                    changed = false
                }
            }
            this.selectedMap = selectedMap
            mapboxMapReference = WeakReference(mapboxMap)
            // A new routing data object replaces the old one before styling, so load does not
            // create another and updateStyle applies to the new one.
            if (changed) {
                value = RoutingData(application.applicationContext)
                load()
                updateStyle()
            }
        }

        fun setCategoryTree(categoryTree: CategoryTree) {
            this.categoryTree = categoryTree
            updateStyle()
        }

        /**
         * Does nothing until both a live map style and routing data exist; callers such as
         * setCategoryTree before any map simply have no effect yet.
         */
        fun updateStyle() {
            val style = mapboxMapReference?.get()?.style ?: return
            val routingData = value ?: return
            // Falls back to an empty profile when no category tree or routing profile is set.
            val routingProfile = categoryTree?.routing?.routingProfile ?: ""
            routingData.updateLayerVisibility(isRoutingOptionsEnabled, style, routingProfile)
        }
    }

    /**
     * Loads webcam snippets from zoom 9 with a plain map query and no extra caching options.
     */
    class WebcamsLiveData(application: Application) : MapAreaLiveData<WebcamsData>(application, 9) {

        override fun createRequest(zoomLevel: Int, boundingBox: BoundingBox): BaseRequest<WebcamsData>? {
            return oax.map()
                .loadWebcamSnippets(MapQuery.builder().boundingBox(boundingBox).build())
                .transform { webcams -> WebcamsData(webcams) }
        }
    }
}

/*
 * Holds what the map draws (a snippet map, a segment map, a detailed-object map and one selected
 * snippet), each in its own LiveData, and folds them through a MediatorLiveData into one MapState
 * rebuilt on every change. Camera moves go out separately as one-shot CameraTarget events.
 * Selecting a point or suggestion shows a placeholder snippet at once, then async SDK and geocoder
 * calls build richer versions with the same id. A result is applied only while that id is still
 * selected, so a late reply never replaces a newer choice.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toLocation
import app.livedata.MapContentLiveData
import app.livedata.SingleLiveEvent
import app.snippet.addressLocationSnippet
import app.snippet.coordinateSuggestionSnippet
import app.snippet.locationSuggestionSnippet
import app.snippet.ooiSuggestionSnippet
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBase
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder
import geocoding.TimeoutProvider
import com.zendelix.sdk.objects.geojson.GeoJsonFeature as Item
import mymap.tiles.SnippetMapState
import mymap.tiles.TrackTemplates
import mymap.tiles.SnippetTypes

class MapViewModel(application: Application) : AndroidViewModel(application) {

    // SDK instance for async tasks, cancelled once the ViewModel gets cleared
    private val sdk = OAX(application)

    // Raw map snippet data
    private val snippetData = MutableLiveData<Map<OoiSnippet, List<Item>?>?>()
    /**
     * The snippet the user picked. buildState draws it on top of snippetData, and async callbacks
     * compare against its id to drop stale results.
     */
    private val selectedSnippet = MutableLiveData<OoiSnippet>()
    private val segmentData = MutableLiveData<Map<Segment, List<Item>?>?>()
    private val detailedData = MutableLiveData<Map<OoiDetailed, List<Item>?>?>()

    // Data for displaying the map state
    private val state: LiveData<MapState>

    // Camera updates
    private val cameraTarget = SingleLiveEvent<CameraTarget>()
    /**
     * Same as the list overload of setDetailedData with no bounding box, so it never moves the
     * camera.
     */
    fun setDetailedObjects(detailedObjects: List<OoiDetailed>?) {
        setDetailedData(detailedObjects)
    }

    /**
     * Wraps each object as a key with null items; with duplicate keys, associate keeps the last. A
     * null list gives a null map, which clears the layer.
     */
    fun setDetailedData(detailedObjects: List<OoiDetailed>?, boundingBox: BoundingBox? = null) {
        val newData: Map<OoiDetailed, List<Item>?>? = if (detailedObjects != null) {
            detailedObjects.associate { ooiDetailed ->
                ooiDetailed to null
            }
        } else {
            null
        }
        setDetailedData(newData, boundingBox)
    }

    /**
     * The camera moves only when boundingBox is given and the previous map was null or empty. For
     * example, a first call with a box centres the map, but a later call while three objects are
     * shown leaves the camera where the user put it.
     */
    fun setDetailedData(
        detailedObjects: Map<OoiDetailed, List<Item>?>?,
        boundingBox: BoundingBox? = null
    ) {
        val oldData = detailedData.value
        val moveCamera = oldData == null || oldData.isEmpty()
        detailedData.value = detailedObjects
        if (boundingBox != null && moveCamera) {
            cameraTarget.setValue(CameraTarget(boundingBox))
        }
    }

    /**
     * Follows the same camera rule as setDetailedData: move only onto a previously empty or null
     * segment layer.
     */
    fun setSegmentData(segments: Map<Segment, List<Item>?>?, boundingBox: BoundingBox? = null) {
        val oldData = segmentData.value
        val moveCamera = oldData == null || oldData.isEmpty()
        segmentData.setValue(segments)
        if (boundingBox != null && moveCamera) {
            cameraTarget.setValue(CameraTarget(boundingBox))
        }
    }

    /**
     * A null list passes a null map on, clearing all snippets; otherwise each snippet starts with
     * null items.
     */
    fun setSnippets(snippets: List<OoiSnippet>?, boundingBox: BoundingBox?) {
        var newData: Map<OoiSnippet, List<Item>?>? = null
        if (snippets != null) {
            newData = snippets.associate { ooiSnippet: OoiSnippet ->
                ooiSnippet to null
            }
        }
        setSnippetData(newData, boundingBox)
    }

    /**
     * Assigning the value makes the mediator rebuild MapState; the camera follows the empty-before
     * rule used by the other setters.
     */
    fun setSnippetData(
        newData: Map<OoiSnippet, List<Item>?>?,
        boundingBox: BoundingBox? = null
    ) {
        val oldData = snippetData.value
        val moveCamera = oldData == null || oldData.isEmpty()
        snippetData.value = newData
        if (boundingBox != null && moveCamera) {
            cameraTarget.setValue(CameraTarget(boundingBox))
        }
    }

    /**
     * toMap keeps the last entry for equal snippets, and each one starts with no items.
     */
    fun addSnippets(snippets: List<OoiSnippet>) {
        val newSnippets = snippets.map { ooiSnippet: OoiSnippet ->
            ooiSnippet to null
        }.toMap()
        mergeSnippets(newSnippets)
    }

    /**
     * Copies the current map so the LiveData value is replaced, not changed in place. Entries in
     * snippets overwrite equal keys, so their items win. No bounding box is passed, so merging
     * never moves the camera.
     */
    fun mergeSnippets(snippets: Map<OoiSnippet, List<Item>?>) {
        val oldData = snippetData.value
        val newData = if (oldData != null) oldData.toMutableMap() else mutableMapOf()
        newData.putAll(snippets)
        setSnippetData(newData)
    }

    /**
     * Each clear triggers its own mediator update, so observers can get three MapState emissions
     * in a row.
     */
    fun clearAll() {
        clearSnippetData()
        clearSegmentData()
        clearDetailedData()
    }

    fun clearDetailedData() {
        detailedData.value = null
    }

    fun clearSegmentData() {
        segmentData.value = null
    }

    fun clearSnippetData() {
        snippetData.value = null
    }

    /**
     * Starts from an insertion-ordered copy of snippetData, then writes the selected snippet last.
     * If it equals a loaded key, its entry is replaced: OTHER-type snippets get items from
     * TrackTemplates, and all other types get null items.
     */
    fun buildState(): MapState {
        val data: MutableMap<OoiSnippet, List<Item>?> = LinkedHashMap()

        val loadedSnippets = snippetData.value
        if (loadedSnippets != null) {
            data.putAll(loadedSnippets)
        }

        // Add selected snippet
        val selected = selectedSnippet.value
        if (selected != null) {
            data[selected] =
                if (selected.type == OoiType.OTHER) TrackTemplates.createItems(getApplication(), null, selected) else null
        }

        return MapState(data, segmentData.value, detailedData.value)
    }

    private fun currentState(): MapState {
        return buildState()
    }

    fun getSelectedSnippet(): OoiSnippet? {
        return selectedSnippet.value
    }

    fun getState(): LiveData<MapState> {
        return state
    }

    fun getCameraTarget(): LiveData<CameraTarget> {
        return cameraTarget
    }

    internal fun getCameraTargetEvent(): SingleLiveEvent<CameraTarget> {
        return cameraTarget
    }

    fun getSdk(): OAX {
        return sdk
    }

    /**
     * Supplies 5 * 1000 = 5000 for both connect and read timeouts to the geocoder created below.
     */
    class Timeouts : TimeoutProvider {
        private val connectTimeout = 5 * 1000
        private val readTimeout = 5 * 1000

        override fun getConnectTimeout(): Int {
            return connectTimeout
        }

        override fun getReadTimeout(): Int {
            return readTimeout
        }
    }

    /**
     * The chain gets the Nominatim geocoder first, then the coordinate geocoder, and
     * fetchLocationData uses it for reverse lookups.
     */
    private val geocoder = GeocoderChain.create()
        .add(NominatimGeocoder(Timeouts(), application))
        .add(CoordinateGeocoder())

    // Load state

    fun getLoadState(): LiveData<LoadState> {
        return loadState
    }

    /**
     * Returns the snippet keys in map order, or an empty list while no snippet data is set.
     */
    val snippets: List<OoiSnippet>
        get() {
            val data = snippetData.value ?: return emptyList()
            return data.mapNotNull { it.key }
        }

    val snippetSet: MutableSet<OoiSnippet> = LinkedHashSet()

    enum class LoadState {
        IDLE, BUSY, ERROR
    }

    fun getMutableLoadState(): MutableLiveData<LoadState> {
        return loadState
    }

    private val loadState = MutableLiveData<LoadState>()

    /**
     * Runs after the fields above it are initialized, so buildState can read them here. Each of
     * the four sources recomputes the whole MapState, and any change to one layer re-emits all
     * layers.
     */
    init {
        val stateLiveData = MediatorLiveData<MapState>()
        // Seeds the mediator so observers get a state even before any source changes.
        stateLiveData.value = buildState()
        stateLiveData.addSource(
            snippetData
        ) { stateLiveData.setValue(currentState()) }
        stateLiveData.addSource(
            selectedSnippet
        ) { stateLiveData.setValue(currentState()) }
        stateLiveData.addSource(
            segmentData
        ) { stateLiveData.setValue(currentState()) }
        stateLiveData.addSource(
            detailedData
        ) { stateLiveData.setValue(currentState()) }
        state = stateLiveData
        // Starts in IDLE; selectOoiSuggestion sets BUSY and onSnippetLoaded sets it back.
        loadState.value = LoadState.IDLE
    }

    fun hasSelectedSnippet(): Boolean {
        return selectedSnippet.value != null
    }

    // Shared map content live data, created and started on first access
    private var snippetProvider: MapContentLiveData? = null
    /**
     * Gets the shared MapContentLiveData and starts it on first read, then caches it. onCleared
     * stops it only if this getter has run.
     */
    val networkStatus: LiveData<SnippetMapState>
        get() {
            if (snippetProvider != null) {
                return snippetProvider!!
            }
            val snippetMapState = MapContentLiveData.getInstance(getApplication())
            snippetMapState.start()
            snippetProvider = snippetMapState
            return snippetMapState
        }

    /**
     * Setting null removes the selected entry from the next MapState built by buildState.
     */
    fun clearSelectedSnippet() {
        selectedSnippet.value = null
    }

    /**
     * Runs in up to three stages, all with the placeholder's id: a placeholder shown at once, then
     * a version with converted coordinates, then one with a geocoded address. Offline, only the
     * first stage runs.
     */
    fun addContextualSnippet(
        point: ApiLocation,
        useGeocoder: Boolean = true,
        isOwnPosition: Boolean = false,
        injectExtraCoordinatesItems: Boolean = false
    ) {
        val intermediateSnippet = addressLocationSnippet(
            getApplication(), point,
            isOwnPosition = isOwnPosition,
            injectExtraCoordinatesItems = injectExtraCoordinatesItems
        )
        selectedSnippet.value = intermediateSnippet
        // Centres on the point itself rather than a bounding box.
        cameraTarget.setValue(CameraTarget(point))
        if (!ConnectivityHelper.isNetworkAvailable(getApplication())) {
            return
        }
        // The rebuilt snippet is given intermediateSnippet's id so the checks below can tell
        // whether the user has selected something else meanwhile.
        sdk.platformDataX().convertCoordinate(point)
            .async { coordinates ->
                val newSnippet = (addressLocationSnippet(
                    getApplication(), point,
                    isOwnPosition = isOwnPosition,
                    coordinateItems = coordinates,
                    injectExtraCoordinatesItems = injectExtraCoordinatesItems
                ) as OoiSnippetBase)
                    .newBuilder().id(intermediateSnippet.id)
                    .build()
                // Only update while the snippet is still the selected one
                if (selectedSnippet.value?.id != newSnippet.id) {
                    return@async
                }
                selectedSnippet.setValue(newSnippet)
                // Geocoding is skipped when disabled, offline, or on a connection
                // ConnectivityHelper reports as bad; the snippet with coordinates then stays
                // selected.
                if (useGeocoder && ConnectivityHelper.isNetworkAvailable(getApplication()) && !ConnectivityHelper.isBadNetworkConnection(
                        getApplication()
                    )
                ) {
                    // Runs fetchLocationData through the SDK's block helper, and the lookup result
                    // comes back in the async callback.
                    sdk.util().block { fetchLocationData(newSnippet) }
                        .async { address: GeocodedAddress? ->
                            if (address != null) {
                                // Rebuilt from the original point and the coordinates of the
                                // earlier stage, adding the address; a null address leaves the
                                // earlier snippet in place.
                                val updateSnippet = (addressLocationSnippet(
                                    getApplication(), intermediateSnippet.point, address,
                                    isOwnPosition, coordinates, injectExtraCoordinatesItems
                                ) as OoiSnippetBase)
                                    .newBuilder().id(intermediateSnippet.id)
                                    .build()
                                if (selectedSnippet.value?.id == updateSnippet.id) {
                                    selectedSnippet.setValue(updateSnippet)
                                }
                            }
                        }
                }
            }
    }

    /**
     * Converts the snippet's point and asks the geocoder chain for an address; the result may be
     * null.
     */
    private fun fetchLocationData(locationSnippet: OoiSnippet): GeocodedAddress? {
        return this.geocoder.reverseGeocode(locationSnippet.point.toLocation())
    }

    /**
     * Snippets without a point are ignored entirely, so neither the selection nor the camera
     * changes.
     */
    fun addContextualSnippet(snippet: OoiSnippet, updateMapPosition: Boolean = true) {
        if (snippet.point == null) {
            return
        }
        selectedSnippet.setValue(snippet)
        if (updateMapPosition) {
            cameraTarget.setValue(CameraTarget(SnippetTypes.boundingBoxOf(snippet)))
        }
    }

    fun selectCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion) {
        val snippet = coordinateSuggestionSnippet(coordinateSuggestion)
        selectedSnippet.value = snippet
        cameraTarget.setValue(CameraTarget(SnippetTypes.coordinateBounds(coordinateSuggestion)))
    }

    fun selectLocationSuggestion(locationSuggestion: LocationSuggestion) {
        val snippet = locationSuggestionSnippet(locationSuggestion)
        selectedSnippet.value = snippet
        cameraTarget.setValue(CameraTarget(SnippetTypes.locationBounds(locationSuggestion)))
    }

    /**
     * The camera uses the suggestion's bbox, or else a box built from its single point. The
     * suggestion snippet stays selected until the full snippet loads.
     */
    fun selectOoiSuggestion(ooiSuggestion: OoiSuggestion) {
        val snippet = ooiSuggestionSnippet(ooiSuggestion)
        selectedSnippet.value = snippet
        cameraTarget.setValue(
            CameraTarget(
                ooiSuggestion.bbox
                    ?: BoundingBox.builder()
                        .points(CollectionUtils.wrap(ooiSuggestion.point))
                        .build()
            )
        )
        // Offline, loadState never leaves IDLE and no load starts.
        if (!ConnectivityHelper.isNetworkAvailable(getApplication())) {
            return
        }
        loadState.value = LoadState.BUSY
        sdk.contents().loadOoiSnippet(
            ooiSuggestion.id
        ).async { snippet: OoiSnippet? -> onSnippetLoaded(snippet) }
    }

    /**
     * Resets loadState even for a null or stale result. The loaded snippet replaces the selection
     * only if its id still matches.
     */
    private fun onSnippetLoaded(snippet: OoiSnippet?) {
        loadState.value = LoadState.IDLE
        if (snippet != null && selectedSnippet.value?.id == snippet.id) {
            selectedSnippet.value = snippet
            cameraTarget.value = CameraTarget(SnippetTypes.boundingBoxOf(snippet))
        }
    }

    /**
     * Represents the map state: The snippet and drawable data we work with.
     */
    class MapState(
        snippets: Map<OoiSnippet, List<Item>?>?,
        segments: Map<Segment, List<Item>?>?,
        objects: Map<OoiDetailed, List<Item>?>?
    ) {
        fun getSnippets(): Map<OoiSnippet, List<Item>?>? {
            return snippets
        }

        fun getSegments(): Map<Segment, List<Item>?>? {
            return segments
        }

        fun getDetailedObjects(): Map<OoiDetailed, List<Item>?>? {
            return detailedObjects
        }

        private val snippets: Map<OoiSnippet, List<Item>?>?
        private val segments: Map<Segment, List<Item>?>?
        private val detailedObjects: Map<OoiDetailed, List<Item>?>?

        init {
            this.snippets = snippets
            this.segments = segments
            this.detailedObjects = objects
        }
    }

    /**
     * One of bbox or center is set by the single-argument constructors, and the other stays null.
     */
    class CameraTarget(
        val bbox: BoundingBox?,
        val center: ApiLocation?
    ) {
        constructor(bbox: BoundingBox?) : this(bbox, null)

        constructor(center: ApiLocation?) : this(null, center)
    }

    /**
     * Stops the map content provider only if networkStatus created it.
     */
    override fun onCleared() {
        super.onCleared()
        sdk.cancel()
        if (this.snippetProvider != null) {
            this.snippetProvider!!.stop()
        }
    }
}

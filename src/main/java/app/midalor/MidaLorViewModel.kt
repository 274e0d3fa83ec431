package app.midalor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toRoutingBuilder
import app.livedata.OAXLiveData
import app.viewmodel.MapViewModel
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * State of the tour planner: the tour being planned, the snippets of the OOIs its path leads to,
 * and the category, input type and routing taken over from a loaded tour.
 */
class MidaLorViewModel(application: Application) : AndroidViewModel(application) {

    private val oaxSdk: OAX = OAX(application)

    /**
     * The tour being planned; null before [loadTour] and after [resetTour].
     */
    private val tourLiveData = OAXLiveData<Tour>(application)

    /**
     * The tour as the last load delivered it, before the snippets of its path arrived. Null while
     * no tour was loaded.
     */
    private var tourLiveDataRaw: MutableLiveData<Tour>? = null

    /**
     * Snippets of the OOIs the path's segments lead to, kept so each one is loaded only once.
     */
    private val snippets: MutableList<OoiSnippet> = mutableListOf()

    /**
     * BUSY while a tour loads, IDLE once it is there, ERROR when the load gave no tour.
     */
    val busyState = MutableLiveData(MapViewModel.LoadState.IDLE)

    /**
     * Where the map should move to, e.g. the bounding box of a newly loaded tour.
     */
    val routeEvents = MutableLiveData<MapViewModel.CameraTarget>()

    /**
     * The category of the loaded tour.
     */
    val category = MutableLiveData<Category?>()

    /**
     * How new segments are drawn: the most frequent input type of the loaded path.
     */
    val inputType = MutableLiveData(InputType.ROUTING)

    /**
     * The routing the loaded path used, see [routingFor].
     */
    val routing = MutableLiveData<Routing?>()

    /**
     * The routing mode for new routed segments and for paths that name none; null leaves it to
     * the routing server.
     */
    var routingMode: String? = null

    /**
     * Loads the tour to plan, reusing the one already loaded when the id matches. A null id keeps
     * the current tour. [templateTourId] names a tour whose path a newly loaded tour takes over.
     */
    @JvmOverloads
    fun loadTour(tourId: String?, share: String? = null, templateTourId: String? = null, templateSource: String? = null): LiveData<Tour> {
        tourId ?: return tourLiveData

        val rawLiveData = MutableLiveData<Tour>()
        tourLiveDataRaw = rawLiveData
        busyState.value = MapViewModel.LoadState.BUSY

        val handler = tourLoadHandler(tourLiveData, templateTourId, templateSource)
        tourRequest(share, tourId)(tourLiveData.value?.takeIf { it.id == tourId }).async { result ->
            val tour = result as? Tour
            rawLiveData.value = tour
            handler(tour)
        }
        return tourLiveData
    }

    /**
     * Appends [point] to the planned tour as its next segment, and starts a new tour when none is
     * planned. The first segment is the point alone; every later one is a line from the end of the
     * previous segment to [point]. The segment takes the current [inputType] and [routing]; a given
     * [snippet] is the OOI the segment leads to, and is kept with the path's other snippets.
     */
    @JvmOverloads
    fun addRoutePoint(point: ApiLocation, snippet: OoiSnippet? = null) {
        val tour = tourLiveData.value ?: Tour.builder().build()
        val segments = tour.path?.segments.orEmpty()
        val previous = segments.lastOrNull()?.let { it.main?.joinedCoordinates()?.lastOrNull() ?: it.point }

        val main = if (previous == null) {
            Point.builder().coordinates(point).build()
        } else {
            PathUpdater.fromCoordinates(listOf(previous, point), RoutingSpeed.DEFAULT.default ?: 0.0)
        }
        val meta = Segment.Meta.builder()
            .point(point)
            .inputType(inputType.value ?: InputType.ROUTING)
            .routing(routing.value)
            .ooi(snippet?.id?.let { IdObject.Builder().id(it).build() })
            .title(snippet?.title)
            .build()
        val segment = Segment.builder().from(main).meta(meta).build()

        if (snippet != null && snippets.none { it.id == snippet.id }) {
            snippets.add(snippet)
        }

        val path = (tour.path?.newBuilder() ?: TourPath.builder())
            .add(segment)
            .isModified(true)
            .build()
        tourLiveData.value = tour.newBuilder().path(path).build()
    }

    /**
     * The snippets loaded for the path's OOIs so far.
     */
    fun collectSnippets(): List<OoiSnippet> = snippets.toList()

    /**
     * Drops the planned tour and everything taken over from it.
     */
    fun resetTour() {
        tourLiveDataRaw = null
        snippets.clear()
        category.value = null
        inputType.value = InputType.ROUTING
        routing.value = null
        busyState.value = MapViewModel.LoadState.IDLE
        tourLiveData.value = null
    }

    /**
     * True while a planned tour has a path but has never been saved, so leaving would lose it.
     */
    fun shouldShowExitDialog(): Boolean {
        val tour = tourLiveData.value ?: return false
        return tour.id == null && !tour.path?.segments.isNullOrEmpty()
    }

    override fun onCleared() {
        super.onCleared()
        tourLiveData.cancel()
        oaxSdk.cancel()
    }

    private fun syncCategory() {
        category.value = tourLiveDataRaw?.value?.category
    }

    private fun syncInputType() {
        val path = tourLiveDataRaw?.value?.path ?: return
        inputType.value = inputTypeFor(path).value
        routing.value = routingFor(path).value
    }

    /**
     * Loads the template tour (readable with the share token [templateSource]) and puts its path
     * into the planned tour. Without a planned tour or a template path nothing changes.
     */
    private fun applyTemplateTourFrom(templateTourId: String, templateSource: String?) {
        busyState.value = MapViewModel.LoadState.BUSY
        tourRequest(templateSource, templateTourId)(null).async { result ->
            val template = result as? Tour
            val tour = tourLiveData.value
            val path = template?.path
            if (tour != null && path != null) {
                tourLiveData.value = tour.newBuilder().path(path).build()
                routeEvents.value = MapViewModel.CameraTarget(template.bbox)
            }
            busyState.value = if (template != null) MapViewModel.LoadState.IDLE else MapViewModel.LoadState.ERROR
        }
    }

    private fun tourLoadHandler(
        tourLiveData: OAXLiveData<Tour>,
        templateTourId: String?,
        templateSource: String?
    ): (Tour?) -> Unit = handler@{ tour ->
        val isNewTour = tourLiveData.value == null || tourLiveData.value?.id != tour?.id
        // A new GPX path on the same tour also reloads, so category, input type and snippets sync
        // again.
        val isNewGpxPath = tour?.path?.meta?.inputType == InputType.GPX &&
                tour?.path?.id != tourLiveData.value?.path?.id

        if (isNewTour
                .or(isNewGpxPath)
        ) {
            if (tour != null) {
                syncCategory()
                syncInputType()

                // Only load snippets for path OOIs that are not cached yet
                val cachedSnippetIds = snippets.mapNotNull { it.id }
                // Segments without an OOI are skipped. The result is null when the tour has no
                // path.
                val ids = tour.path?.segments?.mapNotNull { it?.meta?.ooi?.id }?.filterNot {
                    cachedSnippetIds.contains(it)
                }

                if (!ids.isNullOrEmpty()) {
                    tourLiveData.oa().contents()
                        .loadOoiSnippets(ids)
                        .async { result ->
                            result?.also { snippets.addAll(it) }
                            busyState.value = MapViewModel.LoadState.IDLE
                            routeEvents.value = MapViewModel.CameraTarget(tour.bbox)

                            // Prefers whatever tourLiveDataRaw holds once snippets arrive, falling
                            // back to this tour.
                            tourLiveData.value = tourLiveDataRaw?.value ?: tour

                            if (isNewTour && templateTourId != null) {
                                applyTemplateTourFrom(templateTourId, templateSource)
                            }
                        }

                    // The tour is published and the template applied only in the callback, after
                    // its snippets are cached.
                    return@handler
                } else {
                    busyState.value = MapViewModel.LoadState.IDLE
                    routeEvents.value = MapViewModel.CameraTarget(tour.bbox)
                }
            } else {
                // Falls through, so the live data is then set to null.
                busyState.value = MapViewModel.LoadState.ERROR
            }
        } else if (tour == null) {
            resetTour()
            return@handler
        }

        tourLiveData.value = tour

        if (isNewTour && templateTourId != null) {
            applyTemplateTourFrom(templateTourId, templateSource)
        }
    }

    /**
     * An already loaded tour is reused as a result request. Otherwise the tour loads with
     * edit=true and an optional share token.
     */
    private fun tourRequest(share: String?, tourId: String): (Tour?) -> BaseRequest<OoiDetailed> = { tour ->
        tour?.let { RequestFactory.createResultRequest(it) }
            ?: oaxSdk.contents()
                .mutate(null, mutableMapOf("edit" to "true").apply {
                    share?.let { put("share", it) }
                }, null, true)
                .loadOoi(tourId)
    }

    // Engine of the largest group of routed segments, mode from the path or the current routing mode
    private fun routingFor(path: TourPath): Lazy<Routing> = lazy {
        // Segments with no engine group under null. If that group is largest, the engine falls
        // back to UNKNOWN. Ties go to the group seen first.
        path.meta?.routing
            .toRoutingBuilder()
            .engine(
                path.segments.filter { it.meta?.inputType == InputType.ROUTING }
                    .groupBy { it.meta?.routing?.engine }
                    .maxByOrNull { it.value.size }?.value?.firstOrNull()?.meta?.routing?.engine
                    ?: RoutingEngine.UNKNOWN
            )
            .mode(
                path.meta?.routing?.mode ?: routingMode
            )
            .build()
    }

    // Most frequent input type among the path segments
    private fun inputTypeFor(path: TourPath): Lazy<InputType> = lazy {
        // Ties go to the type whose first segment comes earliest. For example, [ROUTING, MANUAL,
        // MANUAL] gives MANUAL, and no typed segments gives MANUAL.
        path.segments.mapNotNull { it.meta?.inputType }
            .groupBy { it }
            .maxByOrNull { it.value.size }?.value?.firstOrNull() ?: InputType.MANUAL
    }

}

package app.midalor

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.buildMetrics
import app.extensions.routingSources
import app.extensions.toRoutingBuilder
import app.extensions.toTourPathMetaBuilder
import app.livedata.OAXLiveData
import app.livedata.UserMapsLiveData
import app.viewmodel.MapViewModel
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.settings.RoutePlannerSettings
import java.util.Locale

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
     * [snippet] is the OOI the segment leads to, and is kept with the path's other snippets. A
     * routed segment is drawn straight until its route arrives, see [route].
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
        route(segment)
    }

    /**
     * One snippet per segment of the planned path, in path order: the loaded snippet of the OOI
     * the segment leads to, else a location snippet of the segment's point (its id is the segment
     * id). Positions in this list are segment indices for [moveSegment].
     */
    fun collectSnippets(): List<OoiSnippet> {
        val segments = tourLiveData.value?.path?.segments.orEmpty()
        return segments.mapNotNull { segment ->
            val ooiId = segment.meta?.ooi?.id
            snippets.firstOrNull { ooiId != null && it.id == ooiId } ?: locationSnippetOf(segment)
        }
    }

    /**
     * Moves the way point at [fromIndex] to [toIndex]; the points between shift by one. Segments
     * whose predecessor changed are redrawn from the end of their new predecessor.
     */
    fun moveSegment(fromIndex: Int, toIndex: Int) {
        val segments = tourLiveData.value?.path?.segments ?: return
        if (fromIndex !in segments.indices || toIndex !in segments.indices || fromIndex == toIndex) return
        val reordered = segments.toMutableList()
        reordered.add(toIndex, reordered.removeAt(fromIndex))
        updateSegments(reconnect(segments, reordered))
    }

    /**
     * Removes the way point whose segment id or OOI id is [id]; the following segment is redrawn
     * from the end of the new predecessor.
     */
    fun removeSegment(id: String?) {
        id ?: return
        val segments = tourLiveData.value?.path?.segments ?: return
        val remaining = segments.filterNot { it.id == id || it.meta?.ooi?.id == id }
        if (remaining.size == segments.size) return
        updateSegments(reconnect(segments, remaining))
    }

    /**
     * Reverses the planned path: the last way point becomes the start, and every part is walked
     * the other way round.
     */
    fun reverseTrack() {
        val segments = tourLiveData.value?.path?.segments ?: return
        if (segments.size < 2) return
        val reversed = mutableListOf(pointSegment(segments.last()))
        for (index in segments.size - 1 downTo 1) {
            reversed.add(backSegment(segments[index], segments[index - 1]))
        }
        updateSegments(reversed)
    }

    /**
     * Removes every way point of the planned tour; the tour itself (id, category) stays.
     */
    fun resetTrack() {
        if (tourLiveData.value?.path == null) return
        updateSegments(emptyList())
    }

    /**
     * Appends the way back: from the last way point along the path back to the start.
     */
    fun sameWayBack() {
        val segments = tourLiveData.value?.path?.segments ?: return
        if (segments.size < 2) return
        val withWayBack = segments.toMutableList()
        for (index in segments.size - 1 downTo 1) {
            withWayBack.add(backSegment(segments[index], segments[index - 1]))
        }
        updateSegments(withWayBack)
    }

    /**
     * Closes the loop: appends a segment from the last way point to the start, leading to the same
     * OOI as the start.
     */
    fun closeLoop() {
        val segments = tourLiveData.value?.path?.segments ?: return
        if (segments.size < 2) return
        val first = segments.first()
        val closing = Segment.builder()
            .from(lineBetween(segments.last(), first))
            .meta((first.meta?.newBuilder() ?: Segment.Meta.builder())
                .point(first.point)
                .inputType(inputType.value ?: InputType.ROUTING)
                .routing(routing.value)
                .build())
            .build()
        updateSegments(segments + closing)
    }

    /**
     * Imports the GPX file at [uri] (without saving it as a tour of its own) and makes its path the
     * planned path. BUSY while the file is read; ERROR when it gave no path.
     */
    fun importGpxFile(uri: Uri) {
        busyState.value = MapViewModel.LoadState.BUSY
        RepositoryManager.instance(getApplication()).tours.importGPXTrack(uri, false).async { result ->
            val imported = result?.data
            val importedPath = imported?.path
            if (importedPath == null) {
                busyState.value = MapViewModel.LoadState.ERROR
                return@async
            }
            val path = importedPath.newBuilder()
                .meta(importedPath.meta.toTourPathMetaBuilder().inputType(InputType.GPX).build())
                .isModified(true)
                .build()
            val tour = tourLiveData.value ?: Tour.builder().build()
            inputType.value = inputTypeFor(path).value
            routing.value = routingFor(path).value
            tourLiveData.value = tour.newBuilder().path(path).build()
            routeEvents.value = MapViewModel.CameraTarget(path.bbox ?: imported.bbox)
            busyState.value = MapViewModel.LoadState.IDLE
        }
    }

    /**
     * Stores the planned tour: a new plan (with the loaded category) when it was never stored, else
     * the stored tour with the planned path. Hands the stored tour's id to [onSaved]; nothing is
     * stored for a path the tours repository can't sync (e.g. without length).
     */
    fun saveTour(onSaved: (String) -> Unit) {
        val tour = tourLiveData.value ?: return
        val path = tour.path ?: return
        val tours = RepositoryManager.instance(getApplication()).tours
        val stored = tour.takeIf { it.id != null } ?: tours.newItem(Bundle().apply {
            putBoolean(ToursRepository.ARG_IS_PLAN, true)
            category.value?.id?.let { putString(ToursRepository.ARG_CATEGORY_ID, it) }
        }) ?: return
        val plan = stored.newBuilder().path(path).metrics(path.buildMetrics()).build()
        (if (tour.id == null) tours.create(plan) else tours.update(plan))?.async { saved ->
            saved?.id?.let { id ->
                tourLiveData.value = saved
                onSaved(id)
            }
        }
    }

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

    /**
     * Puts [segments] into the planned tour's path and routes the segments that are new in it;
     * without a planned tour nothing changes.
     */
    private fun updateSegments(segments: List<Segment>) {
        val tour = tourLiveData.value ?: return
        val previous = tour.path?.segments.orEmpty()
        val path = (tour.path?.newBuilder() ?: TourPath.builder())
            .segments(segments)
            .isModified(true)
            .build()
        tourLiveData.value = tour.newBuilder().path(path).build()
        segments.filter { segment -> previous.none { it === segment } }.forEach { route(it) }
    }

    /**
     * Routes [segment] of the planned path when its input type is ROUTING: the routing module is
     * asked for the way from the end of the segment before it to its way point, with the routing
     * options and the routing of the category (the default routing without one), on the routing
     * sources of the selected map. The answer's route, which carries its length, duration and
     * elevation, replaces the segment's line unless the segment changed meanwhile.
     */
    private fun route(segment: Segment) {
        val segments = tourLiveData.value?.path?.segments ?: return
        val previous = segments.getOrNull(segments.indexOfFirst { it === segment } - 1) ?: return
        val start = previous.main?.joinedCoordinates()?.lastOrNull() ?: previous.point ?: return
        val end = segment.point ?: return
        if (segment.meta?.inputType != InputType.ROUTING) return
        val app = getApplication<Application>()
        val query = RoutingQuery.builder()
            .points(listOf(start, end))
            .routing((category.value as? CategoryTree)?.routing ?: RoutingModule.DEFAULT_ROUTING)
            .ignored(RoutePlannerSettings(app).ignoredFeatures)
            .build()
        val sources = UserMapsLiveData.getInstance(app).value?.createDefaultSelection(app)?.routingSources()
            ?: setOf(RoutingModule.RoutingSource.OSM)
        oaxSdk.routing().loadRoutes(sources.toList(), query).async { answer ->
            val route = answer?.routes?.firstOrNull() ?: return@async
            val tour = tourLiveData.value ?: return@async
            val path = tour.path ?: return@async
            val index = path.segments.indexOfFirst { it === segment }
            if (index < 0) return@async
            val routed = path.newBuilder().replace(index, segment.newBuilder().from(route).build()).isModified(true).build()
            tourLiveData.value = tour.newBuilder().path(routed).build()
        }
    }

    /**
     * [reordered] with every segment whose predecessor differs from the one it had in [original]
     * redrawn: the first as its point alone, the others as a line from the new predecessor.
     */
    private fun reconnect(original: List<Segment>, reordered: List<Segment>): List<Segment> {
        return reordered.mapIndexed { index, segment ->
            val previous = reordered.getOrNull(index - 1)
            val originalPrevious = original.getOrNull(original.indexOf(segment) - 1)
            when {
                previous?.id == originalPrevious?.id -> segment
                previous == null -> pointSegment(segment)
                else -> segment.newBuilder().from(lineBetween(previous, segment)).build()
            }
        }
    }

    /** The segment as a start: its point alone, with its meta. */
    private fun pointSegment(segment: Segment): Segment {
        val point = segment.point ?: segment.main?.joinedCoordinates()?.lastOrNull()
        return segment.newBuilder()
            .from(point?.let { Point.builder().coordinates(it).build() })
            .build()
    }

    /**
     * The way from the end of [segment] back to [previous]: the segment's line walked backwards,
     * leading to [previous]'s way point with the input type and routing of [segment].
     */
    private fun backSegment(segment: Segment, previous: Segment): Segment {
        val coordinates = segment.main?.joinedCoordinates().orEmpty().reversed()
        val main = if (coordinates.size >= 2) {
            PathUpdater.fromCoordinates(coordinates, RoutingSpeed.DEFAULT.default ?: 0.0)
        } else {
            lineBetween(segment, previous)
        }
        val meta = (previous.meta?.newBuilder() ?: Segment.Meta.builder())
            .point(previous.point)
            .inputType(segment.meta?.inputType ?: inputType.value ?: InputType.ROUTING)
            .routing(segment.meta?.routing)
            .build()
        return Segment.builder().from(main).meta(meta).build()
    }

    /** A straight line from the end of [from] to the way point of [to]. */
    private fun lineBetween(from: Segment, to: Segment): GeoJsonFeatureCollection? {
        val start = from.main?.joinedCoordinates()?.lastOrNull() ?: from.point
        val end = to.point ?: return null
        if (start == null) return Point.builder().coordinates(end).build().let { GeoJsonUtils.normalize(it) }
        return PathUpdater.fromCoordinates(listOf(start, end), RoutingSpeed.DEFAULT.default ?: 0.0)
    }

    /** A location snippet standing for a way point without OOI; null without a point. */
    private fun locationSnippetOf(segment: Segment): OoiSnippet? {
        val point = segment.point ?: return null
        val title = segment.meta?.title
            ?: String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude)
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(segment.id)
            .point(point)
            .title(title)
            .data(LocationSnippetData.builder().address(segment.meta?.address).build())
            .build()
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
        } else {
            busyState.value = MapViewModel.LoadState.IDLE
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


    companion object {
        /**
         * The label of the way point at [index]: A, B, ... Z, then AA, AB and so on, the way the
         * list and the hints (start A, next point B) name them.
         */
        @JvmStatic
        fun indexLabel(index: Int): String {
            if (index < 0) return ""
            val label = StringBuilder()
            var rest = index
            do {
                label.insert(0, 'A' + rest % 26)
                rest = rest / 26 - 1
            } while (rest >= 0)
            return label.toString()
        }
    }

}

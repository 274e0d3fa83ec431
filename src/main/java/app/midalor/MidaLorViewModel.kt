package app.midalor

import app.extensions.toRoutingBuilder
import app.livedata.OAXLiveData
import app.viewmodel.MapViewModel
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

class MidaLorViewModel {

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

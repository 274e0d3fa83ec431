/*
 * Splits one segment of a tour or track path in two at the perpendicular foot of a chosen point,
 * then rebuilds the owning object with a refreshed path and metrics. splitTourSegment and
 * splitTrackSegment find the segment index, optionally get a copy to edit from addToUndo, and call
 * splitSegmentAt. splitSegmentAt uses findPlumbSplit to build a PlumbSegmentSplitter and puts its
 * two halves in place of the original segment. rebuildTour and rebuildTrack then run PathUpdater
 * and recompute metrics. The GeoJson extensions measure a line's length and a location's distances
 * to it, and appendStartPoint adds a one-point segment at the end.
 */
package app.midalor

import android.content.Context
import androidx.annotation.Keep
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import extensions.buildMetricsWithDefaults
import app.extensions.indexOfSegment

/**
 * Functions for splitting segments into multiple segments.
 */
object SegmentSplitter {
    /**
     * Appends a single-point segment made of the last coordinate of the path's last segment.
     */
    @Keep
    @JvmStatic
    fun appendStartPoint(
        path: TourPath,
        inputType: InputType = InputType.MANUAL
    ): TourPath {
        // An empty path has no last coordinate to copy, so it comes back unchanged.
        if (path.segments.size < 1) {
            return path
        }

        // The new segment is a one-coordinate LineString whose meta point is that same coordinate,
        // added after all existing segments.
        path.segments.lastOrNull()?.main?.joinedCoordinates()?.lastOrNull()?.let { lastPoint ->
            return path.newBuilder().add(
                Segment.builder()
                    .from(
                        LineString.builder()
                            .coordinates(CollectionUtils.wrap(lastPoint))
                            .build()
                    )
                    .meta(
                        Segment.Meta.builder()
                            .inputType(inputType)
                            .point(lastPoint)
                            .build()
                    )
                    .build()
            ).build()
        }

        // Reached when the last segment has no main geometry or no coordinates.
        return path
    }

    /**
     * Sums the distances between consecutive coordinates, so points A, B, C with AB = 100 and BC =
     * 50 give 150. Fewer than two coordinates give 0.
     */
    fun GeoJson.length(userLocation: ApiLocation): Float {
        var length = 0.0f
        var last: ApiLocation? = null
        for (p in joinedCoordinates()) {
            last?.let {
                length += it.distanceTo(p)
            }
            last = p
        }
        return length
    }

    /**
     * Measures only to the vertices, not to the edges between them. The strict comparison keeps
     * the first of equally near vertices, and an empty line gives 0.
     */
    fun GeoJson.distanceToNearest(userLocation: ApiLocation): Float {
        var nearestDist: Float? = null
        for (p in joinedCoordinates()) {
            val dist = userLocation.distanceTo(p)
            if (dist < (nearestDist ?: Float.MAX_VALUE)) {
                nearestDist = dist
            }
        }
        return nearestDist ?: 0f
    }

    /**
     * Calulates the length of geoJson split at it's nearest point to [userLocation].
     */
    fun GeoJson.splitDistances(userLocation: ApiLocation): Pair<Float, Float> {
        // Returns (length along the line up to the nearest vertex plus the gap to it, remaining
        // length after that vertex plus the same gap). For vertices at 0, 100 and 250 m along the
        // line, with the location 30 m from the middle one, the result is (130, 180). An empty
        // line gives (0, 0).
        var lengthAtNearest = 0f
        var nearestDist: Float? = null
        var totalLength = 0f
        var previous: ApiLocation? = null
        var length = 0f
        for (p in joinedCoordinates()) {
            val dist = userLocation.distanceTo(p)
            previous?.let {
                val distToPrevious = it.distanceTo(p)
                length += distToPrevious
                totalLength += distToPrevious
            }
            if (dist < (nearestDist ?: Float.MAX_VALUE)) {
                lengthAtNearest = length
                nearestDist = dist
            }
            previous = p
        }

        return Pair(
            lengthAtNearest + (nearestDist ?: 0f),
            totalLength - lengthAtNearest + (nearestDist ?: 0f)
        )
    }

    /**
     * Straight-line distance to the first coordinate, not a distance along the line. An empty line
     * gives 0.
     */
    fun GeoJson.distanceToStart(userLocation: ApiLocation): Float {
        val points = joinedCoordinates()
        if (points.isEmpty()) {
            return 0f
        }
        return userLocation.distanceTo(points.first())
    }


    private fun findSegmentIndex(
        path: TourPath?,
        segmentId: String
    ): Int? {
        // A null path maps to -1, and any index outside the segment list maps to null, so callers
        // can index segments directly.
        val index = path?.indexOfSegment(segmentId) ?: -1
        if (index < 0 || index >= (path?.segments?.size ?: 0)) {
            return null
        }
        return index
    }

    fun findPlumbSplit(
        tourPath: TourPath,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        routingCategory: CategoryTree?
    ): PlumbSegmentSplitter? {
        // Matches either the segment's own id or the id of its attached ooi. The first match wins.
        val segment = tourPath.segments?.firstOrNull { it.id == segmentId || it.meta?.ooi?.id == segmentId }
        if (segment == null) return null

        val geojson = segment.main
        val joinedCoordinates = geojson?.joinedCoordinates()

        // At least two coordinates are needed to form an edge to project onto.
        if (joinedCoordinates != null && joinedCoordinates.size >= 2) {
            val plumb = RouteMatching.calculatePlumb(joinedCoordinates, point)

            if (plumb == null) {
                return null
            }

            // The plumb lies on the edge from coordinate plumb.index to plumb.index + 1. If there
            // is no following coordinate, no split is possible and null is returned.
            val pointBefore = joinedCoordinates.getOrNull(plumb.index)
            if (pointBefore == null) {
                return null
            }

            val pointAfter = joinedCoordinates.getOrNull(plumb.index + 1)
            if (pointAfter == null) {
                return null
            }

            return PlumbSegmentSplitter(
                tolerance,
                segment,
                routingSpeed,
                plumb,
                pointBefore,
                pointAfter,
                routingCategory
            )
        }

        return null
    }

    private fun splitSegmentAt(
        path: TourPath,
        segmentIndex: Int,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        routingCategoryTree: CategoryTree? = null
    ): TourPath? {
        // segmentIndex must be in range for this path. Callers check it with findSegmentIndex
        // first.
        val item = path.segments[segmentIndex]
        val splitter = findPlumbSplit(path, item.id, point, tolerance, routingSpeed, routingCategoryTree)
        if (splitter == null) {
            return null
        }

        // The first half takes the original's index and the second is inserted right after it.
        // Splitting B in [A, B, C] gives [A, B1, B2, C].
        val split = splitter.splitAtPlumbPoint()
        if (split == null) {
            return null
        }

        return path.newBuilder()
            .replace(segmentIndex, split.first)
            .add(segmentIndex + 1, split.second)
            .build()
    }

    /**
     * Tries to split a [Tour] into two segments. If successful,
     * the changed Tour object is returned. Otherwise, the
     * method returns null.
     *
     * @param context Used to build the way type info
     * @param tour The source Tour object
     * @param segmentId The segmentId to split
     * @param point The point to split at
     */
    fun splitTourSegment(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        additionalLocationDataCache: AddressAltitudeCache,
        routingSpeed: Double,
        routingCategoryTree: CategoryTree,
        addToUndo: (() -> Tour?)? = null
    ): Tour? {
        // The index comes from the incoming tour's path but is applied to the path of localTour.
        // Both must therefore list the same segments in the same order.
        val segmentIndex = findSegmentIndex(tour.path, segmentId)
        if (segmentIndex == null) {
            return null
        }

        // When addToUndo is given, its result is the tour that gets edited. A null result aborts
        // the split.
        val localTour = if (addToUndo != null) addToUndo.invoke() else tour
        if (localTour == null) {
            return null
        }

        val path = localTour.path
        val splitPath = splitSegmentAt(path, segmentIndex, point, tolerance, routingSpeed, routingCategoryTree)
        if (splitPath == null) {
            return null
        }

        return rebuildTour(context, localTour, splitPath, additionalLocationDataCache, routingCategoryTree)
    }

    fun splitTrackSegment(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        tolerance: Double,
        routingSpeed: Double,
        additionalLocationDataCache: AddressAltitudeCache,
        routingCategory: CategoryTree,
        addToUndo: (() -> Track?)? = null
    ): Track? {
        val segmentIndex = findSegmentIndex(track.path, segmentId)
        if (segmentIndex == null) {
            return null
        }

        val updatedTrack = if (addToUndo != null) addToUndo.invoke() else track
        if (updatedTrack == null) {
            return null
        }

        val path = updatedTrack.path
        // No category tree is passed here, so findPlumbSplit receives null. routingCategory is
        // used only for the rebuild.
        val splitPath = splitSegmentAt(path, segmentIndex, point, tolerance, routingSpeed)
        if (splitPath == null) {
            return null
        }

        return rebuildTrack(updatedTrack, splitPath, additionalLocationDataCache, routingCategory)
    }

    fun rebuildTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: AddressAltitudeCache,
        routingCategory: CategoryTree,
        waypoints: List<Waypoint>? = null,
        allowPathUpdate: Boolean = true
    ): Tour {
        // With allowPathUpdate false, PathUpdater is skipped and the path is used exactly as
        // given.
        val updatedPath = if (allowPathUpdate) {
            PathUpdater.updatePath(path, additionalLocationDataCache, routingCategory)
        } else {
            path
        }

        val metrics: Metrics = updatedPath.buildMetricsWithDefaults()
        // The existing point is kept if present; otherwise the first segment's point is used. The
        // bbox prefers the updated path's box, and null waypoints keep the current ones, while the
        // category is always replaced.
        return current.newBuilder()
            .path(updatedPath)
            .wayTypeInfo(PathUpdater.createWayTypeInfo(context, updatedPath.asGeoJson()))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.firstOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(metrics)
            .build()
    }

    fun rebuildTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: AddressAltitudeCache,
        routingCategory: CategoryTree,
        waypoints: List<Waypoint>? = null
    ): Track {
        // Unlike rebuildTour, the path update always runs, and no way type info is rebuilt, so no
        // Context is needed.
        val updatedPath = PathUpdater.updatePath(path, additionalLocationDataCache, routingCategory)
        val metrics: Metrics = updatedPath.buildMetricsWithDefaults()
        return current.newBuilder()
            .path(updatedPath)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.firstOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(metrics)
            .build()
    }
}

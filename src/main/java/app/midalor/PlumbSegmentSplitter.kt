/*
 * Edits a route segment around a point matched onto it (the plumb point): it can remove or replace
 * a nearby vertex, insert a coordinate, split the segment in two, or cut it into manual, routing
 * and manual pieces. Each operation except splitAroundEndpoints first finds the feature that holds
 * plumbLocation.index by adding up each feature's coordinate count. It then applies one snapping
 * rule: pointBefore or pointAfter stands in for the plumb point when it lies within tolerance and
 * the match is nearer the matching candidate. Results are rebuilt through PathUpdater from the
 * merged features, using the segment's routing speed or else routingSpeed. Splitting also rescales
 * the "from"/"to" offsets so that each part spans 0 to 1, and it splits the per-vertex "times"
 * between the parts.
 */
package app.midalor

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import app.extensions.toApiLocation
import app.extensions.toSegmentMetaBuilder

class PlumbSegmentSplitter(
    private val tolerance: Double,
    private val segment: Segment,
    private val routingSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation,
    private val routingCategoryTree: CategoryTree?
) {
    /**
     * Converted once so that the snapping checks and splitFeature all compare against the same
     * ApiLocation.
     */
    private val plumbPoint: ApiLocation = plumbLocation.location.toApiLocation()

    /**
     * Returns the segment without the vertex the plumb point snapped to, or null when no snap
     * applies; a feature left with no coordinates is dropped rather than rebuilt.
     */
    fun removeNearbyEndpoint(): Segment? {
        val atEndpoint = isAtEndpoint()

        if (!atEndpoint) {
            return null
        }

        val features = segment.main.features.toMutableList()

        // Determine the relevant feature
        var featureIndex = 0
        // Running end of the features seen so far; the first feature whose end exceeds the index
        // holds it. Example: with sizes 3 and 4 and index 5, 3 is not past 5 but 7 is, so the
        // feature is 1. If no feature qualifies, featureIndex stays 0.
        var featureEndIndex = 0
        for ((index, currentFeature) in segment.main.features.withIndex()) {
            featureEndIndex += (currentFeature.joinedCoordinates().size)
            if (plumbLocation.index < featureEndIndex) {
                featureIndex = index
                break
            }
        }

        // Get all coordinates from the relevant feature
        val currentFeatureCoordinates = features[featureIndex].joinedCoordinates().toMutableList()
        when {
            pointBefore.distanceTo(plumbPoint) < tolerance &&
                    plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB -> {
                // indexOf finds the first vertex equal to pointBefore in this feature, so the
                // match is by value, not by plumbLocation.index.
                currentFeatureCoordinates.removeAt(currentFeatureCoordinates.indexOf(pointBefore))
                features.removeAt(featureIndex)
                if (currentFeatureCoordinates.isNotEmpty()) {
                    features.add(
                        featureIndex,
                        LineString.builder().coordinates(currentFeatureCoordinates).build()
                            .asFeature()
                    )
                }
            }

            pointAfter.distanceTo(plumbPoint) < tolerance &&
                    plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB -> {
                currentFeatureCoordinates.removeAt(currentFeatureCoordinates.indexOf(pointAfter))
                features.removeAt(featureIndex)
                if (currentFeatureCoordinates.isNotEmpty()) {
                    features.add(
                        featureIndex,
                        LineString.builder().coordinates(currentFeatureCoordinates).build()
                            .asFeature()
                    )
                }
            }

            else -> return null
        }

        // The segment's own routing speed takes precedence; the constructor value is only a
        // fallback.
        val speed = segment.meta?.routing?.speed ?: routingSpeed
        return segment.newBuilder().from(
            PathUpdater.fromFeatures(
                GeoJsonUtils.merge(features),
                speed
            )
        ).build()
    }

    /**
     * True when the snapping rule picked pointBefore or pointAfter, and also whenever plumbPoint
     * itself equals one of them.
     */
    fun isAtEndpoint(): Boolean {
        return nearestEndpoint() == pointBefore || nearestEndpoint() == pointAfter
    }

    /**
     * Both branches need a distance strictly below tolerance. When the candidate distances are
     * equal, neither branch matches and the plumb point itself is returned.
     */
    fun nearestEndpoint(): ApiLocation {
        return when {
            pointBefore.distanceTo(plumbPoint) < tolerance &&
                    plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB -> pointBefore

            pointAfter.distanceTo(plumbPoint) < tolerance &&
                    plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB -> pointAfter

            else -> plumbPoint
        }
    }

    fun getSegment(): Segment = segment
    fun getTolerance(): Double = tolerance

    /**
     * Applies the same snapping rule: a snapped endpoint vertex is replaced by `to` at its own
     * position; otherwise `to` is inserted after the vertex at the plumb index.
     */
    fun insertPlumbPoint(to: ApiLocation): Segment {
        val features = segment.main.features.toMutableList()
        // Determine the relevant feature
        var featureIndex = 0
        var totalCoordinatesProcessed = 0
        var indexRelativeToFeature = 0
        for ((index, currentFeature) in segment.main.features.withIndex()) {
            // Computed before this feature's size is added, so it is the offset inside this
            // feature. Example: sizes 3 and 4 with index 5 give feature 1, offset 2.
            val relativeIndex = plumbLocation.index - totalCoordinatesProcessed
            totalCoordinatesProcessed += currentFeature.joinedCoordinates().size
            if (plumbLocation.index < totalCoordinatesProcessed) {
                featureIndex = index
                indexRelativeToFeature = relativeIndex
                break
            }
        }
        // Get all coordinates from the relevant feature
        val currentFeatureCoordinates = features[featureIndex].joinedCoordinates().toMutableList()
        // Splice in the new coordinate at the correct location
        when {
            pointBefore.distanceTo(plumbPoint) < tolerance && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB -> {
                val indexOfEndpoint = currentFeatureCoordinates.indexOf(pointBefore)
                currentFeatureCoordinates.removeAt(indexOfEndpoint)
                currentFeatureCoordinates.add(indexOfEndpoint, to)
                features.removeAt(featureIndex)
                features.add(
                    featureIndex,
                    LineString.builder().coordinates(currentFeatureCoordinates).build()
                        .asFeature()
                )
            }
            pointAfter.distanceTo(plumbPoint) < tolerance && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB -> {
                val indexOfEndpoint = currentFeatureCoordinates.indexOf(pointAfter)
                currentFeatureCoordinates.removeAt(indexOfEndpoint)
                currentFeatureCoordinates.add(indexOfEndpoint, to)
                features.removeAt(featureIndex)
                features.add(
                    featureIndex,
                    LineString.builder().coordinates(currentFeatureCoordinates).build()
                        .asFeature()
                )
            }
            else -> {
                // Places `to` between the vertex at the offset and the next one; for offset 2 it
                // becomes position 3.
                currentFeatureCoordinates.add(indexRelativeToFeature + 1, to)
                features.removeAt(featureIndex)
                features.add(
                    featureIndex,
                    LineString.builder().coordinates(currentFeatureCoordinates).build()
                        .asFeature()
                )
            }
        }
        // Build the updated segment
        val speed = segment.meta?.routing?.speed ?: routingSpeed
        return segment.newBuilder().from(
            PathUpdater.fromFeatures(
                GeoJsonUtils.merge(features),
                speed
            )
        ).build()
    }


    /**
     * The first part is built from the original segment's builder, so it keeps that segment's
     * other fields. The second part gets fresh meta that copies the routing, defaults the input
     * type to MANUAL and takes its point from its own first feature.
     */
    fun splitAtPlumbPoint(): Pair<Segment, Segment> {
        val features = segment.main.features.toMutableList()

        // Determine the relevant feature
        var featureIndex = 0
        var totalCoordinatesProcessed = 0
        var indexRelativeToFeature = 0

        for ((index, currentFeature) in segment.main.features.withIndex()) {
            val relativeIndex = plumbLocation.index - totalCoordinatesProcessed
            totalCoordinatesProcessed += currentFeature.joinedCoordinates().size
            if (plumbLocation.index < totalCoordinatesProcessed) {
                featureIndex = index
                indexRelativeToFeature = relativeIndex
                break
            }
        }

        // Get all features of first fragment
        val newFeaturesFirst = features.take(featureIndex).toMutableList()
        // Get all features of second fragment
        val newFeaturesSecond = features.takeLast(features.lastIndex - featureIndex).toMutableList()
        // Get all coordinates of relevant feature
        val coordinates = features[featureIndex].joinedCoordinates()
        // Features before featureIndex start the first list and those after it end the second;
        // takeLast(lastIndex - featureIndex) with 4 features and index 1 yields features 2 and 3.
        // The containing feature is split below and its halves are joined to these lists.
        val feature = features[featureIndex]

        // Splice in the plumb point coordinate at the correct location
        when {
            // Snapped to pointBefore: both halves share the vertex at the offset. For 5
            // coordinates and offset 2, the first half is 0..2 and the second is 2..4.
            pointBefore.distanceTo(plumbPoint) < tolerance && plumbLocation.distanceToCandidateA < plumbLocation.distanceToCandidateB -> {
                val (first, second) = splitFeature(
                    feature,
                    indexRelativeToFeature + 1,
                    coordinates.lastIndex - indexRelativeToFeature + 1,
                )
                newFeaturesFirst.add(first)
                newFeaturesSecond.add(0, second)
            }
            // Snapped to pointAfter: the shared vertex is one further on. For 5 coordinates and
            // offset 2, the first half is 0..3 and the second is 3..4.
            pointAfter.distanceTo(plumbPoint) < tolerance && plumbLocation.distanceToCandidateA > plumbLocation.distanceToCandidateB -> {
                val (first, second) = splitFeature(
                    feature,
                    indexRelativeToFeature + 2,
                    coordinates.lastIndex - indexRelativeToFeature
                )
                newFeaturesFirst.add(first)
                newFeaturesSecond.add(0, second)
            }
            else -> {
                // No snap: the halves share no original vertex. With 5 coordinates and offset 2,
                // the first half is 0,1,2 plus the plumb point and the second is the plumb point
                // plus 3,4.
                val (first, second) = splitFeature(
                    feature,
                    indexRelativeToFeature + 1,
                    coordinates.lastIndex - indexRelativeToFeature,
                    true
                )
                newFeaturesFirst.add(first)
                newFeaturesSecond.add(0, second)
            }
        }

        // Create both segments
        val speed = segment.meta?.routing?.speed ?: routingSpeed
        // Rewrites both lists in place, so it must run before they are merged into segments.
        normalizeSegmentOffsets(newFeaturesFirst, newFeaturesSecond)
        val firstSegment = segment.newBuilder()
            .from(PathUpdater.fromFeaturesWithCategories(
                GeoJsonUtils.merge(newFeaturesFirst),
                speed,
                routingCategoryTree
            ))
            .build()
        // newFeaturesSecond is never empty here, because every branch above inserts the second
        // half at its front.
        val secondSegment = Segment.builder().from(
            PathUpdater.fromFeaturesWithCategories(
                GeoJsonUtils.merge(newFeaturesSecond),
                speed,
                routingCategoryTree
            )
        )
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(newFeaturesSecond.first().point)
                    .build()
            ).build()

        return Pair(firstSegment, secondSegment)
    }

    // Splits the feature in two; with withPlumbLocation the plumb point ends the first part and starts the second.
    fun splitFeature(midPointFeature: GeoJsonFeature, takeFirst: Int, takeLast: Int, withPlumbLocation: Boolean = false): Pair<GeoJsonFeature, GeoJsonFeature> {
        // Get all coordinates of relevant feature
        val coordinates: List<ApiLocation> = midPointFeature.joinedCoordinates()
        // Get coordinates of first fragment
        val newCoordinatesFirst = coordinates.take(takeFirst).toMutableList()
        // Get coordinates of second fragment
        val newCoordinatesSecond = coordinates.takeLast(takeLast).toMutableList()

        // Get previous timestamps
        val timestamps =  midPointFeature.properties?.get("times")?.map {it.asLong()} ?: emptyList()

        if (withPlumbLocation) {
            newCoordinatesFirst.add(plumbPoint)
            newCoordinatesSecond.add(0, plumbPoint)
        }

        val lineStringNew = LineString.builder().coordinates(coordinates).build()
        val lineStringFirst = LineString.builder().coordinates(newCoordinatesFirst).build()
        val lineStringSecond = LineString.builder().coordinates(newCoordinatesSecond).build()

        // The fraction of the feature's length that falls in the first part; with the plumb point
        // appended, that includes the leg up to it.
        val ratio = GeoJsonUtils.length(lineStringFirst) / GeoJsonUtils.length(lineStringNew)

        val from = midPointFeature.properties?.get("from")?.asDouble(Double.NaN) ?: Double.NaN
        val to = midPointFeature.properties?.get("to")?.asDouble(Double.NaN) ?: Double.NaN

        var newFeatureFirst = lineStringFirst.asFeature()
        var newFeatureSecond = lineStringSecond.asFeature()

        if (!from.isNaN() && !to.isNaN()) {
            // Interpolates the offset at the cut. Example: from 0.2, to 0.6 and ratio 0.25 give
            // 0.3.
            val toNew = (to - from) * ratio + from

            // Copies all of the original properties before replacing "to". When "from" or "to" is
            // missing, neither half receives the original properties.
            newFeatureFirst = newFeatureFirst.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("to")
                .addProperty("to", toNew)
                .build()

            newFeatureSecond = newFeatureSecond.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", toNew)
                .addProperty("to", to)
                .build()
        }

        // Reassign timestamps
        if (timestamps.isNotEmpty()) {
            val takeFirstTimestamps = timestamps.take(takeFirst).toMutableList()
            val takeLastTimestamps = timestamps.takeLast(takeLast).toMutableList()

            // The inserted plumb point reuses the timestamp of its neighbouring vertex in each
            // half.
            if (withPlumbLocation) {
                takeFirstTimestamps.add(takeFirstTimestamps.last())
                takeLastTimestamps.add(0, takeLastTimestamps.first())
            }

            // Check if coordinate count still [in each fragment] matches times count of each fragment
            if (takeFirstTimestamps.size == newCoordinatesFirst.size &&
                takeLastTimestamps.size == newCoordinatesSecond.size) {
                // New "times" are written only when both counts match their halves' coordinates.
                // Otherwise each half keeps whatever "times" came with the copied properties, if
                // any.
                newFeatureFirst = newFeatureFirst.newBuilder()
                    .removeProperty("times")
                    .addProperty("times",
                        ObjectMappers.getSharedMapper().createArrayNode().apply {
                            takeFirstTimestamps.forEach { add(it) }
                        })
                    .build()
                newFeatureSecond = newFeatureSecond.newBuilder()
                    .removeProperty("times")
                    .addProperty("times",
                        ObjectMappers.getSharedMapper().createArrayNode().apply {
                            takeLastTimestamps.forEach { add(it) }
                        })
                    .build()
            }
        }

        return Pair(newFeatureFirst, newFeatureSecond)
    }

    /**
     * Returns null when PathUpdater rejects the segment or when either point is not in the joined
     * coordinates. The middle routing piece holds only pointBefore, so coordinates strictly
     * between the two points go into no piece.
     */
    fun splitAroundEndpoints(): Triple<Segment?, Segment, Segment?>? {
        if (!PathUpdater.isSplittable(segment)) return null

        val coordinates = segment.main?.joinedCoordinates().orEmpty()
        val startIdx = coordinates.indexOf(pointBefore)
        val endIdx = coordinates.indexOf(pointAfter)

        // If either point isn't in the list, splitting is not possible
        if (startIdx == -1 || endIdx == -1) return null

        // A prefix exists only if pointBefore is not the first coordinate, and a suffix only if
        // pointAfter is not the last.
        val hasPrefix = startIdx > 0
        val hasSuffix = endIdx < coordinates.lastIndex

        // Determine the segment speed
        val speed = segment.meta?.routing?.speed ?: routingSpeed

        // Create the first segment (up to pointBefore), if any
        val beginningSegment = if (hasPrefix) {
            // Keeps pointBefore as the prefix's last vertex. Example: with 10 coordinates, start 3
            // and end 7, the prefix is 0..3 and the suffix, takeLast(3), is 7..9.
            val prefixCoords = coordinates.take(startIdx + 1)
            val meta = segment.meta.toSegmentMetaBuilder()
            Segment.builder()
                .from(
                    PathUpdater.fromCoordinates(prefixCoords, speed))
                .meta(meta.point(prefixCoords.first()).inputType(InputType.MANUAL).build())
                .build()
        } else null

        // Create the routing segment starting at pointBefore
        val mingleCoords = listOf(pointBefore)
        // The original meta goes to the first piece that exists: the prefix if there is one,
        // otherwise this routing piece.
        val metaMingle = if (hasPrefix) Segment.Meta.builder() else segment.meta.toSegmentMetaBuilder()

        val middleSegment = segment.newBuilder()
            .from(PathUpdater.fromCoordinates(mingleCoords, speed))
            .meta(metaMingle.point(pointBefore).inputType(InputType.ROUTING).build())
            .build()

        // Create the final segment (from pointAfter), if any
        val finalSegment = if (hasSuffix) {
            val suffixCoords = coordinates.takeLast(coordinates.size - endIdx)
            Segment.builder()
                .from(PathUpdater.fromCoordinates(suffixCoords, speed))
                .meta(Segment.Meta.builder().point(pointAfter).inputType(InputType.MANUAL).build())
                .build()
        } else null

        return Triple(beginningSegment, middleSegment, finalSegment)
    }

    /**
     * Reassigns "from"/"to" only on features typed "segment" that have numeric offsets, chaining
     * each start onto the previous scaled end from 0 and capping ends at 1; all other features are
     * left untouched.
     */
    fun rescaleSegmentOffsets(features: MutableList<GeoJsonFeature>, featureScaleRatio: Double) {
        var cumulativeStart = 0.0

        val iterator = features.listIterator()
        while (iterator.hasNext()) {
            val feature = iterator.next()
            if (feature.properties?.path("type")?.asText() == "segment") {
                val start = feature.properties.path("from").asDouble(Double.NaN)
                val end = feature.properties.path("to").asDouble(Double.NaN)
                if (!start.isNaN() && !end.isNaN()) {
                    // Example: with ratio 2, offsets [0,0.2] and [0.2,0.4] become [0,0.4] and
                    // [0.4,0.8].
                    val scaledEnd = ((end - start) * featureScaleRatio + cumulativeStart).coerceAtMost(1.0)
                    val newFeature = feature.newBuilder()
                        .removeProperty("from")
                        .removeProperty("to")
                        .addProperty("from", cumulativeStart)
                        .addProperty("to", scaledEnd)
                        .build()

                    iterator.set(newFeature)

                    cumulativeStart = scaledEnd
                }
            }
        }
    }

    /**
     * Uses the "from" of the first offset-bearing segment feature after the split as the cut
     * point; if there is none, both lists are left unchanged.
     */
    fun normalizeSegmentOffsets(
        featuresBefore: MutableList<GeoJsonFeature>,
        featuresAfter: MutableList<GeoJsonFeature>,
    ) {
        // Get the start offset of the first segment feature after the split
        val lastEnd = featuresAfter.firstOrNull { feature ->
            feature.properties?.let { properties ->
                properties.path("type").asText() == "segment" &&
                        !properties.path("from").asDouble(Double.NaN).isNaN()
            } ?: false
        }?.properties?.path("from")?.asDouble() ?: return

        // Rescale both series
        rescaleSegmentOffsets(featuresBefore, if (lastEnd > 0.0) 1.0 / lastEnd else 1.0)
        // Example: with a cut at 0.3, the first list is scaled by 1/0.3 and the second by 1/0.7,
        // and each restarts at 0, so both cover 0 to 1.
        rescaleSegmentOffsets(featuresAfter, if (lastEnd < 1.0) 1.0 / (1.0 - lastEnd) else 1.0)
    }


}

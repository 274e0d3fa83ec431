/*
 * Lets the user trim a loaded track to a chosen sub-range and records the trim as an edit of the
 * track. When the repository first emits the track, onTrackLoaded restores any previously cropped
 * path to its original. It then computes, inside an oax block, a CropResult of 1005 sampled
 * positions plus a distance correction factor, and publishes it through cropResultLiveData.
 * applyCrop maps two fractions onto those samples, splits segments at the chosen points through
 * SegmentSplitter, drops segments outside the range, stamps cut times into the summary and binds
 * the result as an edit action. applyCrop returns without change until both track and cropResult
 * are set.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.buildMetrics
import app.extensions.indexOfSegment
import app.extensions.observeForeverOnce
import app.extensions.toOriginalPathBuilder
import app.livedata.OoiEditLiveData
import app.midalor.AddressAltitudeCache
import app.midalor.SegmentSplitter
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Track
import kotlin.math.roundToInt

class TrackCropViewModel(
    application: Application
) : TrackDescriptionViewModel(application) {

    /**
     * Null until loadCropPoints delivers its result; applyCrop returns early while it is null.
     */
    private val cropResult = MutableLiveData<CropResult?>()

    val cropResultLiveData: LiveData<CropResult?>
        get() = cropResult

    fun getSampleCount(): Int {
        return sampleCount
    }

    fun isModified(): Boolean {
        return modified
    }

    /**
     * Track as returned by setupTrack; cropping, cut-time lookups and resetChanges all work from
     * this copy rather than from the currently edited value.
     */
    var track: Track? = null

    /**
     * Sample i lies at fraction i / 1004 of the track length, so 0 is the start and 1004 the end.
     */
    private val sampleCount = 1005

    /**
     * Durations in the units of the features' "times" arrays; onTrackLoaded sets cutEndTime to the
     * full recorded duration, and computeCutTimes or applyCrop overwrite both on each crop.
     */
    var cutStartTime: Long = 0
    var cutEndTime: Long = 0

    /**
     * Set only by applyCrop when a real sub-range is applied; cleared again by resetChanges and
     * saveCrop.
     */
    private var modified = false

    /**
     * Sums straight-line distances between consecutive coordinates and divides the summary length
     * by that sum, e.g. a summary length of 1200 over a measured 1000 gives a factor of 1.2. With
     * no coordinate pairs the sum stays 0 and the Double division yields Infinity or NaN instead
     * of throwing.
     */
    private fun computeCropResult(track: Track): CropResult {
        var distance = 0f

        track.path?.segments?.forEach { segment ->
            var prevLocation: ApiLocation? = null
            // prevLocation is reset per segment, so the gap between the end of one segment and the
            // start of the next is not counted.
            segment.main.joinedCoordinates().forEach { location ->
                if (prevLocation != null) {
                    distance += prevLocation!!.distanceTo(location)
                }

                prevLocation = location
            }
        }

        val routeLength = track.path?.meta?.summary?.length ?: 0.0
        val distanceErrorFactor = routeLength / distance

        val crops = mutableListOf<CropLocation?>()
        // Fractions run from 0.0 at i = 0 through 0.5 at i = 502 to 1.0 at i = 1004, one entry per
        // sample, null entries included.
        for (i in 0 until 1005) {
            crops.add(locationAtPercentage(track, i / (1005 - 1.0)))
        }

        return CropResult(track, crops, distanceErrorFactor)
    }

    private fun onTrackLoaded(track: Track?) {
        if (track == null) {
            return
        }

        // Restoring the original path first makes the samples refer to the uncropped track, so a
        // new crop can reach beyond an earlier one.
        this.track = setupTrack(track)

        // Starts with the whole recorded duration, so an untouched selection stands for the full
        // track.
        cutEndTime = computeSegmentsDuration(this.track?.path?.segments ?: emptyList())

        // Falls back to the loaded track only if the field is somehow null after assignment.
        loadCropPoints(this.track ?: track)
    }

    /**
     * If the loaded object was already cropped previously, initializes the edit action instance
     * and returns the track with its original path restored, otherwise returns the track unchanged.
     */
    private fun setupTrack(track: Track): Track {
        // Both cut times plus an original meta mark a path that an earlier save already cropped.
        if (track.path?.original?.meta != null &&
            track.path?.meta?.summary?.cutStartTime != null &&
            track.path?.meta?.summary?.cutEndTime != null
        ) {
            val newPath = track.path.newBuilder()
                .meta(track.path.original.meta)
                .segments(track.path.original.segments)
                .original(track.path.original)
                .build()

            // Metrics are rebuilt from the restored path, but the speed block is kept from the
            // loaded track.
            val newMetrics = newPath.buildMetrics(true)
                ?.newBuilder()
                ?.speed(track.metrics.speed)
                ?.build()

            // The edited track receives the restored path, point, bbox and metrics, so it matches
            // the full path that the samples are based on.
            bindEditAction { trackBuilder, _ ->
                trackBuilder.point(newPath.point)
                    .path(newPath)
                    .bbox(newPath.bbox)
                    .metrics(newMetrics)
            }

            return track.newBuilder()
                .path(newPath)
                .metrics(newMetrics)
                .point(newPath.point)
                .build()
        }

        return track
    }

    private fun loadCropPoints(track: Track) {
        // computeCropResult runs inside the block and its result is assigned in the async
        // callback; onCleared cancels oax so a pending result is dropped with the view model.
        oax.util().block<CropResult> {
            computeCropResult(track)
        }.async { result ->
            cropResult.value = result
        }
    }

    /**
     * Discards any changes and sends the track back to the map with its initial values.
     */
    fun resetChanges() {
        modified = false
        // Pushes the stored track, not a rebuilt one, as a temporary repository value.
        repositoryLiveData.setTemporaryValue(track)
    }

    /**
     * Saves the currently selected crop and sends the changed track object back to the map.
     */
    fun saveCrop() {
        // Reads the path of the currently edited value; without one nothing is saved and the flags
        // stay as they are.
        val newValue = ooi.value?.path ?: return

        val oldPath = this.track?.path

        // Applies only on the first crop, when the stored path has a summary but no cut times; a
        // path cropped before keeps the original that setupTrack restored, and its cut times come
        // from applyCrop.
        if (oldPath != null &&
            oldPath.meta?.summary != null &&
            oldPath.meta?.summary?.cutStartTime == null &&
            oldPath.meta?.summary?.cutEndTime == null
        ) {
            // Snapshots the uncropped stored path as the original, so a later setupTrack can
            // restore it.
            val original = oldPath.original.toOriginalPathBuilder().from(oldPath).build()
            // If the summary cannot be rebuilt the existing summary is kept, and if meta is
            // missing the path keeps newValue.meta.
            val newPathMeta = newValue.meta?.newBuilder()
                ?.summary(newValue.meta?.summary?.newBuilder()
                    ?.cutStartTime(cutStartTime)
                    ?.cutEndTime(cutEndTime)
                    ?.build() ?: newValue.meta?.summary)
                ?.build()

            val path = newValue.newBuilder()
                .meta(newPathMeta ?: newValue.meta)
                .original(original)
                .build()

            bindEditAction { trackBuilder, _ ->
                trackBuilder.path(path)
                    .point(path.point)
                    .bbox(path.bbox)
                    .metrics(path.buildMetrics())
            }
        }

        modified = false

        // Saving and navigation happen on both branches, after modified is cleared.
        saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
    }

    /**
     * Skips whole segments by their length, then adds coordinate distances inside the target
     * segment until the target is reached. Example: metrics length 1000 and fraction 0.25 give a
     * target of 250; with segments of 200 and 300 the first is skipped, and the point where the
     * running sum first reaches 250 in the second is returned. Null comes back for a non-positive
     * length or an unreached target.
     */
    private fun locationAtPercentage(
        track: Track,
        percentage: Double
    ): CropLocation? {
        val length = track.metrics?.length ?: 0
        if (length <= 0) {
            return null
        }

        val targetLength = length * percentage

        var currentLength = 0.0
        var cropLocation: CropLocation? = null
        for (segment in track.path.segments) {
            if (cropLocation != null) {
                break
            }

            //  Skip whole segments that end before the target length
            val segmentEndLength = segment.length + currentLength
            if (targetLength > segmentEndLength) {
                currentLength = segmentEndLength
                continue
            }

            val coordinates = segment.main.joinedCoordinates()
            for ((i, location) in coordinates.withIndex()) {
                // The first coordinate has no predecessor to measure from, so locationNumber is
                // always at least 1; fraction 0 therefore yields index 1 of the first segment.
                if (i == 0) {
                    continue
                }

                val previous = coordinates[i - 1]
                currentLength += location.distanceTo(previous)

                if (currentLength >= targetLength) {
                    cropLocation = CropLocation(segment.id, location, i)
                    break
                }
            }
        }

        return cropLocation
    }

    /**
     * Returns absolute timestamps for the two crop points, while cutStartTime and cutEndTime
     * accumulate durations measured from the start of each feature's times. Every feature of a
     * segment holding neither crop point adds its full span to cutStartTime. A feature whose times
     * count differs from its coordinate count switches to the proportional fallback.
     */
    private fun computeCutTimes(
        cropLocation1: CropLocation?,
        cropLocation2: CropLocation?,
        percentage1: Double,
        percentage2: Double
    ): Pair<Long, Long>? {
        val track = this.track ?: return null

        cutStartTime = 0
        cutEndTime = 0

        var startTime = 0L
        var endTime = 0L

        var appliedAllTimeStamps = true
        outer@ for (segment in track.path.segments) {
            if (!appliedAllTimeStamps) {
                break
            }

            for (feature in segment.main.features) {
                val times = feature.properties?.path("times")?.map { it.asLong() } ?: emptyList()

                if (times.size != feature.joinedCoordinates().size) {
                    //  Some data is missing, the time metadata probably doesn't belong to this track
                    appliedAllTimeStamps = false
                    break@outer
                }

                if (cropLocation1?.segmentId == segment.id || cropLocation2?.segmentId == segment.id) {
                    if (cropLocation1 != null && cropLocation1.segmentId == segment.id && times.size > cropLocation1.locationNumber) {
                        startTime = times[cropLocation1.locationNumber]
                        if (startTime == 0L) {
                            // A zero timestamp at the crop index is replaced by the next non-zero
                            // one in the same feature, if any.
                            for (i in (cropLocation1.locationNumber + 1) until times.size) {
                                if (times[i] != 0L) {
                                    startTime = times[i]
                                    break
                                }
                            }
                        }
                        cutStartTime += startTime - times[0]
                    }
                    if (cropLocation2 != null && cropLocation2.segmentId == segment.id && times.size > cropLocation2.locationNumber) {
                        endTime = times[cropLocation2.locationNumber]
                        if (endTime == 0L) {
                            for (i in (cropLocation2.locationNumber + 1) until times.size) {
                                if (times[i] != 0L) {
                                    endTime = times[i]
                                    break
                                }
                            }
                        }
                        cutEndTime += endTime - times[0]
                    }

                    // Without a start time, the first timestamp of the whole track is used; the
                    // end falls back to the track's last timestamp in the same way.
                    if (startTime == 0L) {
                        val firstFeatureInFirstSegment =
                            track.path?.segments?.getOrNull(0)?.main?.features?.getOrNull(0)
                        val times = firstFeatureInFirstSegment?.properties?.path("times")?.map { it.asLong() } ?: emptyList()
                        startTime = times.firstOrNull() ?: 0
                    }
                    if (endTime == 0L) {
                        val lastFeatureInLastSegment =
                            track.path?.segments?.lastOrNull()?.main?.features?.lastOrNull()
                        val times = lastFeatureInLastSegment?.properties?.path("times")?.map { it.asLong() } ?: emptyList()
                        endTime = times.lastOrNull() ?: 0
                    }

                } else {
                    cutStartTime += times[times.size - 1] - times[0]
                }
            }
        }

        // Proportional fallback, e.g. a total duration of 3,600,000 with fractions 0.25 and 0.75
        // gives 900,000 and 2,700,000.
        if (!appliedAllTimeStamps) {
            val segments = track.path?.segments ?: emptyList()
            val totalDuration = computeSegmentsDuration(segments).toDouble()
            startTime = (totalDuration * percentage1).toLong()
            cutStartTime = startTime
            cutEndTime = (totalDuration * percentage2).toLong()
            endTime = cutEndTime
        }

        // An end cut that stays zero is widened to the full track duration.
        if (cutEndTime == 0L) {
            cutEndTime = computeSegmentsDuration(track.path?.segments ?: emptyList())
        }

        // Null when neither time was found, in which case applyCrop leaves the path meta
        // untouched.
        return if (startTime != 0L || endTime != 0L) Pair(startTime, endTime) else null
    }

    /**
     * Serves as the full-range value for cutEndTime in onTrackLoaded, applyCrop and
     * computeCutTimes. Example: first feature times starting at 1000 and last feature times ending
     * at 9000 give 8000.
     */
    private fun computeSegmentsDuration(
        segments: List<Segment>
    ): Long {
        if (segments.isEmpty()) {
            return 0
        }

        val firstFeatureInFirstSegment =
            segments.firstOrNull()?.main?.features?.getOrNull(0) ?: return 0
        val lastFeatureInLastSegment =
            segments.lastOrNull()?.main?.features?.lastOrNull() ?: return 0

        val timesFirst = firstFeatureInFirstSegment.properties?.path("times")?.map { it.asLong() } ?: emptyList()
        val timesLast = lastFeatureInLastSegment.properties?.path("times")?.map { it.asLong() } ?: emptyList()

        //  Array too short, some data is missing
        if (timesFirst.size != firstFeatureInFirstSegment.joinedCoordinates().size ||
            timesLast.size != lastFeatureInLastSegment.joinedCoordinates().size ||
            timesLast.lastOrNull() == null ||
            timesFirst.lastOrNull() == null
        ) {
            return 0
        }

        // Spans the first timestamp of the first feature to the last timestamp of the last
        // feature. Zero is returned when any of the four conditions above holds.
        return timesLast.last() - timesFirst.first()
    }

    /**
     * Expects 0 ≤ percentage1 ≤ percentage2 ≤ 1; out-of-order or out-of-range fractions leave
     * track and edit untouched.
     */
    fun applyCrop(
        percentage1: Double,
        percentage2: Double
    ) {
        val track = this.track ?: return

        if (track.path?.meta?.summary == null) {
            return
        }

        val cropLocations = cropResult.value?.cropLocations ?: return

        // Fractions are rounded to the nearest sample, e.g. 0.25 gives 251 and 0.9 gives 904.
        val index1 = ((1005 - 1) * percentage1).roundToInt()
        val index2 = ((1005 - 1) * percentage2).roundToInt()

        if (percentage1 < 0 ||
            percentage1 > percentage2 ||
            percentage2 > 1 ||
            index1 > cropLocations.size ||
            index2 > cropLocations.size
        ) {
            return
        }

        // A full-range selection resets the cut times and returns without setting modified or
        // binding an edit.
        if (index1 == 0 && index2 == (1005 - 1)) {
            cutStartTime = 0
            cutEndTime = computeSegmentsDuration(track.path?.segments ?: emptyList())
            return
        }

        modified = true

        // Each index selects its own sample; index 0 means no start cut.
        val cropLocation1 = when (index1) {
            0 -> null
            else -> cropLocations[index1]
        }
        // The last sample means no end cut, and so does index 0.
        val cropLocation2 = when (index2) {
            1005 - 1, 0 -> null
            else -> cropLocations[index2]
        }

        val helperAltitudeRepository = AddressAltitudeCache(getApplication())
        var current = track

        val metrics = track.metrics
        // Average speed comes from the track metrics, or from the routing default when they lack
        // one; it is passed to each split.
        val averageSpeed =
            metrics?.speed?.average ?: RoutingModule.DEFAULT_ROUTING.speed.default

        var segmentId1 = cropLocation1?.segmentId
        var segmentId2 = cropLocation2?.segmentId

        if (cropLocation1 != null) {
            //  Crop track at given location, create new separate track if necessary
            current = SegmentSplitter.splitTrackSegment(
                current,
                segmentId1 ?: cropLocation1.segmentId,
                cropLocation1.point,
                0.0,
                averageSpeed,
                helperAltitudeRepository,
                CategoryTree.builder().ooiType(OoiType.TRACK).build()
            ) ?: return
        }
        if (cropLocation2 != null) {
            //  Crop track at given location, create new separate track if necessary
            val indexOfSegmentId2 =
                current.path?.segments?.size?.minus((track.path?.segments?.size ?: 0)) ?: 0
            if (indexOfSegmentId2 != 0) {
                val index = (track.path?.indexOfSegment(cropLocation2.segmentId) ?: -1) + indexOfSegmentId2
                // Gives up when the shifted index lies beyond the last segment of the split
                // track.
                if (index >= (current.path?.segments?.size ?: 0)) {
                    return
                }
                segmentId2 = current.path?.segments?.get(index)?.id
            }
            current = SegmentSplitter.splitTrackSegment(
                current,
                segmentId2 ?: cropLocation2.segmentId,
                cropLocation2.point,
                0.0,
                averageSpeed,
                helperAltitudeRepository,
                CategoryTree.builder().ooiType(OoiType.TRACK).build()
            ) ?: return
        }

        val pathBuilder = current.path?.newBuilder()

        var deletedSegmentIndex: Int? = null

        // Removing at position 0 index + 1 times drops the segment with segmentId1 and every
        // segment before it, e.g. index 1 removes two.
        if (segmentId1 != null) {
            //  Delete all segments before the cropped area
            val index = current.path?.indexOfSegment(segmentId1) ?: -1
            if (index >= 0) {
                for (i in 0 until index + 1) {
                    pathBuilder?.remove(0)
                }

                deletedSegmentIndex = index + 1
            }
        }

        if (segmentId2 != null) {
            //  Delete all segments after the cropped area
            var index =
                current.path?.indexOfSegment(segmentId2) ?: -1

            // With no leading segments removed, the index moves one past segmentId2 so that
            // segment is kept; each pass removes at the same position, because the builder shifts
            // the rest down.
            if (deletedSegmentIndex == null) {
                index += 1
            }

            if (index >= 0) {
                val n = current.path?.segments?.size?.minus(
                    deletedSegmentIndex ?: 0
                ) ?: 0

                for (i in index until n) {
                    pathBuilder?.remove(index)
                }
            }
        }

        computeCutTimes(cropLocation1, cropLocation2, percentage1, percentage2)
            ?.let { cutTimes ->
                pathBuilder?.meta(
                    current.path?.meta?.newBuilder()
                        ?.summary(
                            current.path?.meta?.summary?.newBuilder()
                                ?.cutStartTime(cutTimes.first)
                                ?.cutEndTime(cutTimes.second)
                                ?.let { builder ->
                                    val oldLength = pathBuilder?.build()?.segments?.sumOf { GeoJsonUtils.length(it.main) } ?: 0.0
                                    // The kept part's measured distance is corrected by the factor
                                    // from computeCropResult, or 1.0 before any result exists.
                                    builder.length(oldLength * (cropResult.value?.distanceErrorFactor ?: 1.0))
                                }
                                ?.build()
                        )?.build()
                )
            }

        // The trimmed path goes through SegmentSplitter.appendStartPoint, and the edit action
        // takes its point, bbox and rebuilt metrics from that result.
        val newPath = pathBuilder?.build()!!
        val newPathWithStartPoint = SegmentSplitter.appendStartPoint(newPath)

        bindEditAction { trackBuilder, _ ->
            trackBuilder.point(newPathWithStartPoint.point)
                .path(newPathWithStartPoint)
                .bbox(newPathWithStartPoint.bbox)
                .metrics(newPathWithStartPoint.buildMetrics(true))
        }
    }

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Track> {
        val repository = super.createRepository(application, id, fragmentArgs, initialArgs)

        // onTrackLoaded runs only for the first value the repository emits, so later temporary
        // values do not reload the samples.
        repository.observeForeverOnce { onTrackLoaded(it) }

        return repository
    }

    /**
     * cropLocations holds one entry per sample, 1005 in all, with null where locationAtPercentage
     * found no point.
     */
    class CropResult(
        val track: Track,
        val cropLocations: List<CropLocation?>,
        val distanceErrorFactor: Double
    )

    /**
     * locationNumber indexes the segment's joined coordinates and also the times array of the
     * matching feature in computeCutTimes.
     */
    data class CropLocation(
        val segmentId: String,
        val point: ApiLocation,
        val locationNumber: Int
    )
}

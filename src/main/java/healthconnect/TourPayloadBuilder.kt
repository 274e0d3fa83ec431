/*
 * Turns a recorded tour path into a Health Connect payload for a hiking session. Each segment
 * whose first feature carries at least two times with a positive span becomes a HealthSegment.
 * That segment can hold a distance, an ascent, one average speed sample and heart-rate samples.
 * The session record spans from the first accepted segment's start to the last accepted segment's
 * end and is named after the app.
 */
package healthconnect

import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.wearcommunication.payloads.HealthConnectPayload
import de.alpstein.alpregio.HistorischesWeserbergland.R

object TourPayloadBuilder {

    /**
     * Builds the payload from the timed segments of the tour path, or null if no segment has a valid time range
     */
    fun buildPayload(
        id: String?,
        tourPath: TourPath,
        context: Context
    ): HealthConnectPayload? {
        val segments = tourPath.segments
        val payload = HealthConnectPayload()
        payload.localId = id
        // startTime is set by the first segment that passes the time checks and is never changed
        // afterwards, while endTime follows each accepted segment.
        var startTime: Long? = null
        var endTime: Long? = null
        segments.forEach { segment ->
            val segmentProperties = segment.main.features.firstOrNull()
            // Only the first feature of the segment's main collection is read; for times [1000,
            // 5000, 9000] the segment spans 1000 to 9000, and the middle value matters only for
            // heart-rate pairing.
            val times = segmentProperties?.properties?.path("times")?.map { it.asLong() }
                ?: emptyList()
            // Segments with fewer than two times, or with no positive span as checked below, are
            // dropped and add nothing to the payload.
            if (times.size < 2) {
                return@forEach
            }
            val heartrates = segment.main.features.firstOrNull()?.properties?.path("heartrates")?.map { it.asDouble() }
                ?: emptyList()

            val segmentStartTime = times.first()
            val segmentEndTime = times.last()

            if (segmentEndTime <= segmentStartTime) {
                return@forEach
            }

            if (startTime == null) {
                startTime = segmentStartTime
            }

            endTime = segmentEndTime

            // An ascent or length of 1 or less, infinite or NaN is sent as null rather than zero.
            val segmentAscent = if (segment.ascent.isInfinite() || segment.ascent.isNaN()
                || segment.ascent <= 1
            ) {
                null
            } else {
                segment.ascent
            }

            val segmentDistance = if (segment.length.isInfinite() || segment.length.isNaN()
                || segment.length <= 1
            ) {
                null
            } else {
                segment.length.toDouble()
            }

            // One average speed sample per segment with a valid distance, none otherwise. For example,
            // length 1200 over times spanning 600000 gives 1200 / 600.0 = 2.0.
            val healthSpeedSamples = if (segmentDistance == null) {
                emptyList<HealthConnectPayload.HealthSpeedSample>()
            } else {
                listOf(
                    HealthConnectPayload.HealthSpeedSample(
                        segmentStartTime,
                        segment.length / ((times.last() - times.first()) / 1000.0)
                    )
                )
            }

            val healthHeartRateSamples = mutableListOf<HealthConnectPayload.HealthHeartRateSample>()
            // Heart rates are paired with times by index and used only when both lists have the
            // same length; values of 1 or less are dropped, so rates [0, 130, 128] with the times
            // above yield samples at 5000 and 9000.
            if (heartrates.size == times.size) {
                for (i in times.indices) {
                    if (heartrates[i] > 1) {
                        healthHeartRateSamples.add(
                            HealthConnectPayload.HealthHeartRateSample(times[i], heartrates[i])
                        )
                    }
                }
            }

            // An empty heart-rate list is sent as null, while an empty speed list is sent as is.
            payload.add(
                HealthConnectPayload.HealthSegment(
                    startTime = segmentStartTime,
                    endTime = segmentEndTime,
                    distance = segmentDistance,
                    elevationGained = segmentAscent,
                    calories = null,
                    healthSpeedSamples = healthSpeedSamples,
                    heartRateSamples = healthHeartRateSamples.ifEmpty { null }
                )
            )
        }

        // Returns null when no segment was accepted, even though the payload already holds
        // localId.
        if (startTime == null) {
            return null
        }

        if (endTime == null) {
            return null
        }

        // Every tour gets the same session name, taken from the app's display-name string
        // resource.
        val title = context.getString(R.string.app__display_name)

        // The session type is always hiking and no route is attached; distance, ascent, speed and
        // heart rate travel only in the segments added above.
        payload.exercise = HealthConnectPayload.HealthExerciseSessionRecord(
            startTime = startTime,
            endTime = endTime,
            sessionType = ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
            sessionName = title,
            exerciseRoute = null
        )
        return payload
    }

}

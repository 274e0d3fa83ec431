package tracking

import app.livedata.CachedLiveData
import com.zendelix.sdk.OA
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Sets [track] as the recording's track, a change kept for the next save (as every edit of the live data is),
 * and logs the update under [source].
 * A new value with fewer segments, or whose last common segment holds fewer coordinates, than the
 * current one is reported to the shared (analytics) logger; the value is set all the same, since
 * saving drops a trailing end segment on purpose.
 */
fun CachedLiveData<Track>.updateTrack(source: String, logger: Logger, track: Track) {
    val current = value
    val currentSegments = current?.path?.segments.orEmpty()
    val newSegments = track.path?.segments.orEmpty()

    logger.d("updateTrack", "$source: segments ${currentSegments.size} -> ${newSegments.size}")

    if (current != null) {
        val sharedLogger = OA.sharedConfiguration?.logger
        if (newSegments.size < currentSegments.size) {
            val message = "${source}_segments_${currentSegments.size}_to_${newSegments.size}"
            sharedLogger?.e("tracking_new_value_with_less_segments", message)
            logger.e("tracking_new_value_with_less_segments", message)
        } else if (currentSegments.isNotEmpty()) {
            // The last segment both values have in common is the one being recorded.
            val index = currentSegments.size - 1
            val currentCoordinates = currentSegments[index]?.main?.joinedCoordinates()?.size ?: 0
            val newCoordinates = newSegments[index]?.main?.joinedCoordinates()?.size ?: 0
            if (newSegments.size == currentSegments.size && newCoordinates < currentCoordinates) {
                val message = "${source}_segment_${index}_coordinates_${currentCoordinates}_to_$newCoordinates"
                sharedLogger?.e("tracking_new_value_less_segment_coords", message)
                logger.e("tracking_new_value_less_segment_coords", message)
            }
        }
    }

    setTemporaryValue(track)
}

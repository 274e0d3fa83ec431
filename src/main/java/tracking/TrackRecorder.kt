/*
 * Records location fixes as rows of a CSV file, which is created together with its header row as
 * soon as a TrackRecorder is constructed. initFile picks the path and writes the header.
 * appendLocation turns one Location plus the previous fixes into a row. writeLine appends text to
 * filePath, opening and closing the file on each call. If no context or external files directory
 * is available, filePath is never set and every write returns false.
 */
package tracking

import android.content.Context
import android.location.Location
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TrackRecorder(
    context: Context
) {

    var filePath: String? = null

    companion object {

    }

    init {
        initFile(context)
    }

    fun initFile(context: Context?) {
        // The file name carries the creation time to the second, so each recorder gets its own
        // file unless two start within the same second.
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.GERMANY)
        val timeStamp = sdf.format(Calendar.getInstance().time)

        if (context != null) {
            val locationPath = context.getExternalFilesDir(null)

            if (locationPath != null) {
                val trackPath = File(locationPath, "tracks")
                // Falls back to the external files directory itself when the tracks folder neither
                // exists nor can be created.
                if (trackPath.exists() || trackPath.mkdirs()) {
                    filePath = File(trackPath, "hikelog-track-$timeStamp.csv").absolutePath
                } else {
                    filePath = locationPath.absolutePath + "/hikelog-track-$timeStamp.csv"
                }
                // Fifteen header columns, in the same order as the fifteen values formatted in
                // appendLocation; changing one side means changing the other.
                writeLine("latitude,longitude,horizontalAccuracy,verticalAccuracy,course,courseAccuracy,speed,altitude,lastSmoothedAltitude,timestamp,distance,timeInterval,computedSpeed,activity,confidence\n")
            }
        }
    }

    /**
     * Builds one CSV row using Locale.US, so decimals use a dot and never clash with the comma
     * separator. Missing accuracies and speed are written as -1, missing bearing and altitude as
     * 0, and the last two columns are always -1. The method returns the result of writeLine.
     */
    fun appendLocation(
        location: Location,
        lastLocations: List<Location>?,
        lastSmoothedAltitude: Float
    ): Boolean {
        // These stay 0 when there is no previous fix, so the first row records zero distance, time
        // and computed speed.
        var timeSinceLastEntry = 0.0
        var distanceSinceLastEntry = 0.0
        var computedSpeed = 0.0
        // calculate distance and time since last entry
        if (lastLocations != null && lastLocations.isNotEmpty()) {
            val lastLocation = lastLocations[(lastLocations.size - 1)]
            timeSinceLastEntry = (location.time - lastLocation.time).toDouble()
            distanceSinceLastEntry = location.distanceTo(lastLocation).toDouble()
            // The result is in metres per millisecond, since Location.time is in milliseconds and
            // distanceTo returns metres. For example, 10 m over 2000 ms gives 0.005.
            computedSpeed = distanceSinceLastEntry / timeSinceLastEntry
        }

        // vertical accuracy and bearing accuracy require API level 26

        // values to write into file
        val format = String.format(
            Locale.US,
            "%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%f,%f,%f,%d,%d\n",
            // latitude + longitude
            location.latitude,
            location.longitude,
            // horizontal accuracy
            if (location.hasAccuracy()) location.accuracy else -1.0f,
            // vertical accuracy
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1.0f,
            // direction + accuracy
            if (location.hasBearing()) location.bearing else 0.0f,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()) location.bearingAccuracyDegrees else -1.0f,
            // speed
            if (location.hasSpeed()) location.speed else -1.0f,
            // altitude + smoothed altitude
            if (location.hasAltitude()) location.altitude else 0.0,
            lastSmoothedAltitude,
            // timestamp
            location.time,
            // distanceSinceLastEntry
            distanceSinceLastEntry,
            // timeSinceLastEntry (in ms)
            timeSinceLastEntry,
            // computedSpeed (distance per millisecond)
            computedSpeed,
            // next values are for activitytypes & confidence
            -1,
            -1
        )

        // write it to file
        return writeLine(format)
    }

    /**
     * Opens filePath in append mode for each line and closes it through use. Returns true only
     * when the write succeeds; returns false when filePath is null or an IOException is thrown,
     * which includes a file that cannot be opened.
     */
    fun writeLine(line: String): Boolean {
        if (filePath != null) {
            try {
                val fOut: FileOutputStream = FileOutputStream(filePath, true)
                fOut.use { it.write(line.toByteArray(Charsets.UTF_8)) }
                return true
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return false
    }

}

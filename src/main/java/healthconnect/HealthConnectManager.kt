/*
 * Writes a recorded track or a watch's payload into Android Health Connect as typed records, and
 * deletes those records later by their client record id. Tracks enter through insertTrack, which
 * has TourPayloadBuilder build a HealthConnectPayload. Watch requests enter through
 * handleWatchRequest, which decodes the payload from bytes. Both paths converge in
 * jsonToHealthConnect, which keeps only the record types the user has granted write permission
 * for. All operations share the lazily cached client. The work runs in GlobalScope coroutines, so
 * every public call returns before any read, write or delete has finished.
 */
package healthconnect

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Velocity
import com.zendelix.sdk.objects.ooi.verbose.Track
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.HealthConnectPayload
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import util.SingletonHolder
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.roundToLong

class HealthConnectManager(private val context: Context) {

    enum class InstallStatus {
        INSTALLED,
        NOT_INSTALLED,
        NOT_SUPPORTED
    }

    /**
     * Cached Health Connect client; it stays null while getOrCreate fails, so each later getClient
     * call tries again.
     */
    private var client: HealthConnectClient? = null

    /**
     * The checks run in order: a client that can be obtained means INSTALLED, otherwise a
     * supported device means NOT_INSTALLED, otherwise NOT_SUPPORTED. For example, API 30 with the
     * resource flag true but no provider available yields NOT_INSTALLED.
     */
    fun getInstallStatus(): InstallStatus {
        return when {
            getClient() != null -> InstallStatus.INSTALLED
            isSupported(context) -> InstallStatus.NOT_INSTALLED
            else -> InstallStatus.NOT_SUPPORTED
        }
    }

    /**
     * getOrCreate throws when Health Connect is unavailable; the exception is swallowed and null
     * is returned instead, leaving the cache empty.
     */
    fun getClient(): HealthConnectClient? {
        if (client == null) {
            try {
                client = HealthConnectClient.getOrCreate(context.applicationContext)
            } catch (ignore: Exception) {
            }
        }
        return client
    }

    /**
     * The stored rejection wins over availability, so after markUserRejected this returns false
     * even if a client exists; nothing in this class clears the flag again.
     */
    fun isEnabled(): Boolean {
        val rejected =
            context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
                .getBoolean("user_rejected", false)
        if (rejected) {
            return false;
        } else {
            return getClient() != null
        }
    }

    fun markUserRejected() {
        context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("user_rejected", true).apply()
    }

    /**
     * Returns at once when no client exists; otherwise the deletion happens asynchronously. The
     * empty list means no Health Connect record ids, and listOf(id) matches records by client
     * record id, which jsonToHealthConnect sets from the payload's localId. A type without write
     * permission is skipped, and a failure on one type is ignored so the remaining types are still
     * tried.
     */
    fun delete(id: String) {
        val client = getClient() ?: return
        GlobalScope.launch {
            val permissions = client.permissionController.getGrantedPermissions()
            for (type in arrayOf(
                ExerciseSessionRecord::class,
                HeartRateRecord::class,
                SpeedRecord::class,
                DistanceRecord::class,
                TotalCaloriesBurnedRecord::class,
                ElevationGainedRecord::class,
            )) {
                if (permissions.contains(HealthPermission.getWritePermission(type))) {
                    try {
                        client.deleteRecords(
                            type,
                            emptyList(),
                            listOf(id)
                        )
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Launches one independent coroutine per id; an empty list does nothing.
     */
    fun deleteAll(ids: List<String>) {
        for (id in ids) {
            delete(id)
        }
    }

    /**
     * Does nothing below API 26. The context parameter shadows the class field and is used for the
     * permission check and for building the payload. A null payload inserts nothing.
     */
    fun insertTrack(track: Track, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GlobalScope.launch {
                if (HealthConnectPermissions.hasSomePermission(context)) {
                    val id = track.id
                    val path = track.path
                    TourPayloadBuilder.buildPayload(id, path, context)
                        ?.let { jsonToHealthConnect(it) }
                }
            }
        }

    }

    /**
     * Granted permissions are read once at the start, so each type is gated by that single
     * snapshot for the whole payload.
     */
    private suspend fun jsonToHealthConnect(jsonPayload: HealthConnectPayload) {
        val client = getClient() ?: return
        val permissionGranted = client.permissionController.getGrantedPermissions()

        val toBeInserted = mutableListOf<Record>()
        // Every record shares this metadata. With a localId, the records carry it as their client
        // record id and delete(localId) can later remove them; without one, they carry no client
        // id and delete cannot reach them.
        val systemDataSource = jsonPayload.localId?.let { Metadata.unknownRecordingMethod(clientRecordId = it) } ?: Metadata.unknownRecordingMethod()
        // The device's current offset is applied to every timestamp, not the offset in force when
        // a segment was recorded.
        val offset = OffsetDateTime.now().offset

        // A null segment list yields no segment records, but an exercise session can still be
        // inserted below.
        jsonPayload.segments?.forEach { segment ->
            val elevationGain = segment.elevationGain
            if (elevationGain != null && permissionGranted.contains(
                    HealthPermission.getWritePermission(ElevationGainedRecord::class)
                )
            ) {
                toBeInserted += ElevationGainedRecord(
                    startTime = Instant.ofEpochMilli(segment.start),
                    startZoneOffset = offset,
                    endTime = Instant.ofEpochMilli(segment.end),
                    endZoneOffset = offset,
                    elevation = Length.meters(elevationGain),
                    metadata = systemDataSource
                )
            }

            val distance = segment.distance
            if (distance != null && permissionGranted.contains(
                    HealthPermission.getWritePermission(
                        DistanceRecord::class
                    )
                )
            ) {
                toBeInserted += DistanceRecord(
                    startTime = Instant.ofEpochMilli(segment.start),
                    startZoneOffset = offset,
                    endTime = Instant.ofEpochMilli(segment.end),
                    endZoneOffset = offset,
                    distance = Length.meters(distance),
                    metadata = systemDataSource
                )
            }

            // A speed record is added only if the segment has at least one sample; a null or empty
            // list adds nothing.
            if (permissionGranted.contains(HealthPermission.getWritePermission(SpeedRecord::class))) {
                val speedSamples = mutableListOf<SpeedRecord.Sample>()
                segment.speed?.forEach { sample ->
                    speedSamples += SpeedRecord.Sample(
                        time = Instant.ofEpochMilli(sample.time),
                        speed = Velocity.metersPerSecond(sample.speed)
                    )
                }
                if (speedSamples.isNotEmpty()) {
                    toBeInserted += SpeedRecord(
                        startTime = Instant.ofEpochMilli(segment.start),
                        startZoneOffset = offset,
                        endTime = Instant.ofEpochMilli(segment.end),
                        endZoneOffset = offset,
                        samples = speedSamples,
                        metadata = systemDataSource
                    )
                }
            }

            if (permissionGranted.contains(HealthPermission.getWritePermission(HeartRateRecord::class))) {
                val heartRateSamples = mutableListOf<HeartRateRecord.Sample>()
                // Only readings strictly between 1 and 300 are kept, rounded to whole beats: 72.6
                // becomes 73, while 0.5 or 320 is dropped. If every reading is dropped, no heart
                // rate record is added.
                segment.heartRate?.forEach { sample ->

                    //Workaround for invalid samples
                    if (sample.heartrate > 1 && sample.heartrate < 300) {
                        heartRateSamples += HeartRateRecord.Sample(
                            time = Instant.ofEpochMilli(sample.time),
                            beatsPerMinute = sample.heartrate.roundToLong()
                        )
                    }
                }
                if (heartRateSamples.isNotEmpty()) {
                    toBeInserted += HeartRateRecord(
                        startTime = Instant.ofEpochMilli(segment.start),
                        startZoneOffset = offset,
                        endTime = Instant.ofEpochMilli(segment.end),
                        endZoneOffset = offset,
                        samples = heartRateSamples,
                        metadata = systemDataSource
                    )
                }
            }

            val calories = segment.calories
            if (calories != null && permissionGranted.contains(
                    HealthPermission.getWritePermission(
                        TotalCaloriesBurnedRecord::class
                    )
                )
            ) {
                toBeInserted += TotalCaloriesBurnedRecord(
                    startTime = Instant.ofEpochMilli(segment.start),
                    startZoneOffset = offset,
                    endTime = Instant.ofEpochMilli(segment.end),
                    endZoneOffset = offset,
                    energy = Energy.kilocalories(calories),
                    metadata = systemDataSource
                )
            }
        }

        // At most one session per payload, taken from its exercise times rather than from the
        // segments, and it is inserted without a route.
        if (permissionGranted.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
            jsonPayload.exercise?.let { exercise ->
                toBeInserted += ExerciseSessionRecord(
                    startTime = Instant.ofEpochMilli(exercise.start),
                    startZoneOffset = offset,
                    endTime = Instant.ofEpochMilli(exercise.end),
                    endZoneOffset = offset,
                    exerciseType = exercise.type,
                    title = exercise.title,
                    notes = exercise.notes,
                    metadata = systemDataSource,
                    exerciseRoute = null
                )
            }
        }

        // Records are inserted one call at a time, so a record that Health Connect rejects is only
        // logged and does not stop the rest.
        for (record in toBeInserted) {

            try {
                client.insertRecords(listOf(record))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The payload is decoded before the version check, so a decoding error reaches the caller's
     * thread. Below API 26 no response is sent at all.
     */
    fun handleWatchRequest(
        requestPackage: DataPackage,
        requestHandler: RequestHandler
    ) {
        val payload = HealthConnectPayload.fromBytes(requestPackage.payload)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GlobalScope.launch {
                jsonToHealthConnect(payload)
                // The reply echoes databaseId with status 2. It is sent after jsonToHealthConnect
                // returns, even when no client existed or single inserts failed.
                val responsePayload = HealthConnectPayload()
                responsePayload.databaseId = payload.databaseId
                responsePayload.status = 2
                requestHandler.sendResponse(requestPackage, responsePayload)
            }
        }

    }

    /**
     * The constructor reference is handed to SingletonHolder, which creates the instance from a
     * Context.
     */
    companion object : SingletonHolder<HealthConnectManager, Context>(::HealthConnectManager) {

        /**
         * Returns false below API 26; otherwise the app's boolean resource decides, regardless of
         * whether Health Connect is actually installed.
         */
        fun isSupported(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false
            }
            val isSupported =
                context.resources.getBoolean(R.bool.contribution_health_connect_supported)
            if (!isSupported) {
                return false
            }

            return true
        }
    }

}

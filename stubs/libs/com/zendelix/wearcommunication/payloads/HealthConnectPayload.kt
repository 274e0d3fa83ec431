// Stand-in for the watch-communication library, which is not served here: the Health Connect payload, as JSON bytes.
package com.zendelix.wearcommunication.payloads

import android.location.Location
import com.google.gson.Gson

/**
 * A recorded activity as exchanged with a watch and written to Health Connect: timed segments plus one exercise session.
 */
class HealthConnectPayload : Payload {

    var localId: String? = null
    var databaseId: String? = null
    var status: Int = 0
    var segments: MutableList<HealthSegment>? = null
    var exercise: HealthExerciseSessionRecord? = null

    fun add(segment: HealthSegment) {
        (segments ?: mutableListOf<HealthSegment>().also { segments = it }).add(segment)
    }

    override fun toBytes(): ByteArray = Gson().toJson(this).toByteArray(Charsets.UTF_8)

    class HealthSegment(
        startTime: Long,
        endTime: Long,
        val distance: Double?,
        elevationGained: Double?,
        val calories: Double?,
        healthSpeedSamples: List<HealthSpeedSample>?,
        heartRateSamples: List<HealthHeartRateSample>?
    ) {
        val start = startTime
        val end = endTime
        val elevationGain = elevationGained
        val speed = healthSpeedSamples
        val heartRate = heartRateSamples
    }

    class HealthSpeedSample(val time: Long, val speed: Double)

    class HealthHeartRateSample(val time: Long, val heartrate: Double)

    class HealthExerciseSessionRecord(
        startTime: Long?,
        endTime: Long?,
        sessionType: Int,
        sessionName: String?,
        @Transient val exerciseRoute: List<Location>?,
        val notes: String? = null
    ) {
        val start: Long = checkNotNull(startTime)
        val end: Long = checkNotNull(endTime)
        val type = sessionType
        val title = sessionName
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): HealthConnectPayload =
            Gson().fromJson(String(bytes, Charsets.UTF_8), HealthConnectPayload::class.java)
    }
}

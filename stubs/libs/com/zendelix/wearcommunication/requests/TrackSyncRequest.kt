// Stand-in for the watch-communication library, which is not served here: the watch asks for the track points recorded
// after a given time.
package com.zendelix.wearcommunication.requests

import com.google.gson.Gson
import com.zendelix.wearcommunication.payloads.Payload

object TrackSyncRequest {

    /** One recorded point: position and time (epoch milliseconds). */
    class TrackSyncPointPayload(var timestamp: Long) {
        var lat: Double = 0.0
        var lon: Double = 0.0
    }

    /** The answer: the points in recording order, as JSON. */
    class TrackSyncPayload(val points: List<TrackSyncPointPayload>) : Payload {
        override fun toBytes(): ByteArray = Gson().toJson(this).toByteArray(Charsets.UTF_8)
    }
}

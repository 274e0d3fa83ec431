/*
 * Buffers position messages and uploads them through oax.pelvaNix().send, either one at a time or
 * as the whole queue. Callers enqueue messages, and sendNewPosition picks the path. A non-null
 * message goes alone unless more than one message is queued and at most one upload is running. A
 * null message drains the queue if it is non-empty, and otherwise a freshly built current position
 * is sent. The queue is guarded by its own monitor, pendingRequests counts uploads in progress,
 * and lastSentTime changes after successful uploads.
 */
package app.pelvanix

import android.content.Context
import android.os.BatteryManager
import app.extensions.toApiLocation
import positioning.LocationProvider
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

internal class PelvaNixSendQueue(val oax: OAX) {

    /**
     * Every change to the queue synchronizes on this list itself.
     */
    private val messageQueue = LinkedList<PelvaNixMessage>()
    /**
     * Number of submitQueue or submitSinglePosition calls in progress; it is raised before sending
     * and lowered in a finally block, so a failing send still releases it.
     */
    private val pendingRequests = AtomicInteger()
    /**
     * Epoch milliseconds of the last successful queue or single upload; a successful
     * submitLastUpdate sets it back to 0.
     */
    var lastSentTime: Long = 0
        private set

    /**
     * Null is ignored, and a message equal to one already queued is not added a second time.
     */
    fun enqueue(message: PelvaNixMessage?) {
        if (message == null) {
            return
        }
        synchronized(messageQueue) {
            if (!messageQueue.contains(message)) {
                messageQueue.add(message)
            }
        }
    }

    fun clearQueue() {
        synchronized(messageQueue) { messageQueue.clear() }
    }

    /**
     * With no last known location, point and accuracy are null and speed is 0.0; both timestamps
     * are set to the current time.
     */
    fun buildPositionMessage(): PelvaNixMessage {
        val location = LocationProvider.getLastLocation(oax.context)

        return PelvaNixMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.pelvaNix().createDeviceInfo())
            .let { builder ->
                val batteryManager = oax.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                // Remaining battery charge as a percentage.
                val batteryPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                builder.batteryPercent(batteryPercent)
            }
            .speed(if ((location != null) && location.hasSpeed()) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .build()
    }

    fun remove(message: PelvaNixMessage) {
        synchronized(messageQueue) {
            messageQueue.remove(message)
        }
    }

    /**
     * With 3 queued messages and no upload running, passing a message uploads all 3 queued ones;
     * with 1 queued it sends only the given message. The given message is never added to the queue
     * here.
     */
    suspend fun sendNewPosition(message: PelvaNixMessage?, sendLastUpdate: Boolean): Result<Unit> {
        return when {
            message != null -> {
                if (messageQueue.size > 1 && pendingRequests.get() <= 1) {
                    // Upload the whole queue
                    submitQueue(sendLastUpdate)
                } else {
                    submitSinglePosition(message)
                }
            }
            messageQueue.size > 0 && pendingRequests.get() <= 1 -> {
                submitQueue(sendLastUpdate)
            }
            else -> {
                // Reached when message is null and either the queue is empty or more than one
                // upload is running.
                submitLastUpdate()
            }
        }
    }

    /**
     * Sends a freshly built current position, bypassing both the queue and pendingRequests.
     */
    private suspend fun submitLastUpdate(): Result<Unit> {
        return oax.pelvaNix().send(listOf(buildPositionMessage())).asyncResult().also { result ->
            if (result.isSuccess) {
                lastSentTime = 0
            }
        }
    }

    private suspend fun submitQueue(sendLastUpdate: Boolean): Result<Unit> {
        // Built once; the full device info goes only on the newest message when the queue is
        // chunked.
        val deviceInfo = oax.pelvaNix().createDeviceInfo()

        pendingRequests.incrementAndGet()
        return try {
            val sendResult: Result<Unit>
            // A copy taken under the lock is sent, so messages enqueued during the upload stay
            // queued for the next one.
            val queued = synchronized(messageQueue) { ArrayList(messageQueue) }
            // With 61 queued messages, the last one is sent alone, then the other 60 go out as
            // chunks of 25, 25 and 10.
            if (queued.size > 25) {
                // Send the last message first, then the rest in chunks of 25 messages
                val last = queued.last().newBuilder()
                    .deviceInfo(deviceInfo)
                    .build()

                // Older messages lose their expectNextDateTime, and their device info is cut down
                // to the externalId.
                val chunks = CollectionUtils.splitBy(queued.dropLast(1), 25).map { chunk ->
                    chunk.map { item ->
                        item.newBuilder()
                            .expectNextDateTime(null)
                            .deviceInfo(DeviceInfo.builder().externalId(deviceInfo.externalId).build())
                            .build()
                    }
                }
                // Each chunk's send is chained onto the previous request with chainOptional, and
                // only the combined result is awaited.
                var request = oax.pelvaNix().send(listOf(last))
                for (chunk in chunks) {
                    request = request.chainOptional { oax.pelvaNix().send(chunk) }
                }
                sendResult = request.asyncResult()
            } else {
                sendResult = oax.pelvaNix().send(queued).asyncResult()
            }
            if (sendResult.isSuccess) {
                // Only what was sent is removed; after a failed upload the queue is untouched, so
                // those messages stay queued for a later call.
                synchronized(messageQueue) { messageQueue.removeAll(queued) }
                lastSentTime = System.currentTimeMillis()
                if (sendLastUpdate) {
                    // Its result is ignored; on success it resets lastSentTime to 0, overwriting
                    // the time recorded just above.
                    submitLastUpdate()
                }
            }
            sendResult
        } finally {
            pendingRequests.decrementAndGet()
        }
    }

    private suspend fun submitSinglePosition(message: PelvaNixMessage): Result<Unit> {
        pendingRequests.incrementAndGet()
        return try {
            oax.pelvaNix().send(listOf(message)).asyncResult().also { result ->
                if (result.isSuccess) {
                    // Drops the sent message from the queue if it had been enqueued.
                    remove(message)
                    lastSentTime = System.currentTimeMillis()
                }
            }
        } finally {
            pendingRequests.decrementAndGet()
        }
    }
}

/*
 * Collects content-reach events in memory, flushes them in one-second batches via a main-looper
 * handler, and stores them as JSON queue objects that are uploaded on a five-minute periodic
 * interval and after repository syncs. track appends a timestamped aspect and schedules at most
 * one pending flush; the flush drains the list under the object lock, waits for the repository
 * manager to initialize, then maps IDs and enqueues on a background dispatcher. If initialization
 * or enqueueing fails, the drained batch goes back into the pending list. handleQueue later turns
 * the stored JSON back into ContentReachAspect objects and sends them in one call.
 */
package com.zendelix.sdk.api.sync.workmanager.queue.queues

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.AfterSyncRepositoriesInterval
import com.zendelix.sdk.api.sync.workmanager.queue.PeriodicInterval
import com.zendelix.sdk.api.sync.workmanager.queue.Queue
import com.zendelix.sdk.api.sync.workmanager.queue.QueueError
import com.zendelix.sdk.api.sync.workmanager.queue.QueueObject
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.TimestampUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal class ContentReachReportQueue(
    val oa: OAX,
) : Queue(
    oa.context,
    listOf(
        PeriodicInterval(
            TimeUnit.MINUTES.toMillis(5),
        ),
        AfterSyncRepositoriesInterval
    )
) {

    enum class InternalAspect(val rawValue: String) {
        TEASER("teaser"),
        PAGE("page"),
        MAP_OFFLINE("mapOffline"),
        OFFLINE("offline"),
        PDF("pdf"),
        SHARE("share"),
        ADS_CAMPAIGN_CLICK("adscampaignClick"),
        APP_INSTALLED("appInstalled"),
        APP_UPDATED("appUpdated"),
        APP_STARTED("appStarted"),
    }

    class InternalContentReachAspect(
        val aspect: InternalAspect,
        val type: OoiType? = null,
        val id: String? = null,
        val timestamp: String,
    ) {
        /**
         * Only install and update events count as important; one such event in a batch makes the
         * whole batch sync immediately in addAspectsToQueue.
         */
        val isImportant: Boolean
            get() = when (aspect) {
                InternalAspect.APP_INSTALLED -> true
                InternalAspect.APP_UPDATED -> true
                else -> false
            }

        /**
         * Parameters default to this object's own fields, so a caller can replace only the id (as
         * addAspectsToQueue does with the backend ID); count is always 1.
         */
        fun convert(
            aspect: InternalAspect = this.aspect,
            type: OoiType? = this.type,
            id: String? = this.id,
            timestamp: String = this.timestamp,
        ): ContentReachAspect = ContentReachAspect.builder()
            .name(aspect.rawValue)
            .count(1)
            .type(type)
            .id(id)
            .timestamp(timestamp)
            .build()
    }

    override val type: Queue.Type
        get() = Queue.Type.CONTENT_REACH_REPORT

    override val batchSize: Int?
        get() = 100

    private val pendingAspects = mutableListOf<InternalContentReachAspect>()
    /**
     * Non-null exactly while a flush is scheduled and not yet started; it keeps later track calls
     * from posting extra runnables.
     */
    private var batchAddRunnable: Runnable? = null
    private val batchHandler = Handler(Looper.getMainLooper())

    @Synchronized
    @JvmOverloads
    fun track(
        aspect: InternalAspect,
        syncAfterAdd: Boolean = false,
    ) {
        track(aspect, null, null, syncAfterAdd)
    }

    @Synchronized
    @JvmOverloads
    fun track(
        aspect: InternalAspect,
        type: OoiType?,
        id: String?,
        syncAfterAdd: Boolean = false,
    ) {
        // Teaser and page views of images are not tracked
        if (type == OoiType.IMAGE && (aspect == InternalAspect.TEASER || aspect == InternalAspect.PAGE)) {
            return
        }
        pendingAspects.add(
            InternalContentReachAspect(
                aspect,
                type,
                id,
                TimestampUtils.iso8601Timestamp(),
            )
        )

        // Only schedule a new run every now and then to accumulate a block of data
        if (batchAddRunnable != null) {
            return
        }
        batchAddRunnable = Runnable {
            // Clearing the guard and draining the list under the same lock as track means a
            // concurrent aspect either lands in this snapshot or schedules a fresh flush.
            val snapshot = synchronized(this@ContentReachReportQueue) {
                batchAddRunnable = null

                pendingAspects.toList().also { pendingAspects.clear() }
            }

            if (snapshot.isEmpty()) {
                return@Runnable
            }

            RepositoryManager.instance(oa.context).waitFullyInitialized { success ->
                // re-add aspects to private list on initialize failure
                if (success != true) {
                    // Re-added aspects are not rescheduled here; they go out with the flush
                    // started by the next track call.
                    readdAfterFailedAdd(snapshot)
                    return@waitFullyInitialized
                }

                oa.launch {
                    val added = withContext(
                        Dispatchers.Default
                    ) {
                        addAspectsToQueue(snapshot, syncAfterAdd)
                    }

                    // re-add aspects to private list on enqueue failure
                    if (!added) {
                        readdAfterFailedAdd(snapshot)
                    }
                }
            }
        }.also {
            batchHandler.postDelayed(it, 1000)
        }
    }

    @Synchronized
    private fun readdAfterFailedAdd(aspects: List<InternalContentReachAspect>) {
        pendingAspects.addAll(aspects)
    }

    private suspend fun addAspectsToQueue(
        aspects: List<InternalContentReachAspect>,
        syncAfterAdd: Boolean = false,
    ): Boolean {
        val mapper = ObjectMappers.getSharedValidatingMapper()

        // Map local IDs
        val localIds = aspects.mapNotNull { it.id }
        // distinct avoids duplicate lookups when several aspects share an ID; the result may be
        // null.
        val mappedIds = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIds(localIds.distinct())

        // Aspects with an ID that has no backend mapping, or when the whole mapping is null, are
        // dropped rather than re-added. Example: IDs a and b with mapping {a to X} keep a's aspect
        // as X plus every aspect without an ID, and drop b's.
        val objects = aspects.mapNotNull {
            val id = it.id
            return@mapNotNull when {
                id != null -> mappedIds?.get(id)?.let { backendId ->
                    mapper.convertValue(it.convert(id = backendId), ObjectNode::class.java)
                }
                else -> mapper.convertValue(it.convert(), ObjectNode::class.java)
            }
        }

        // Only sync important aspects immediately, everything else should be batched until after the next sync.
        val syncImmediately = syncAfterAdd || aspects.any { it.isImportant }

        // A false result makes the flush put the whole snapshot back into pendingAspects.
        return addToQueue(objects, syncImmediately)
    }

    override suspend fun handleQueue(objects: List<QueueObject>): QueueError? {
        if (objects.isEmpty()) {
            return null
        }

        val mapper = ObjectMappers.getSharedValidatingMapper()

        // The JSON of each queue object becomes one ContentReachAspect, and all of them are sent
        // in a single track request.
        val contentReachAspects = mapper.convertValue(
            objects.map { it.json },
            object : TypeReference<List<ContentReachAspect>>() {},
        )

        oa.contentReach()
            .track(contentReachAspects)
            .asyncResult()
            .onFailure {
                // This return leaves handleQueue itself. An ApiException maps to
                // FAILED_CONTINUE_SYNC_CLEAR_QUEUE, and any other failure maps to
                // FAILED_CONTINUE_SYNC.
                return when (it) {
                    is ApiException -> QueueError.FAILED_CONTINUE_SYNC_CLEAR_QUEUE
                    else -> QueueError.FAILED_CONTINUE_SYNC
                }
            }

        return null
    }

    override fun syncShouldStart(): Boolean {
        return super.syncShouldStart()
    }
}

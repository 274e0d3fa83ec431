/*
 * Turns tracked locations into POI check-ins for running challenges. When no PoiCache is held,
 * checkInAt loads all challenges from the repository, records those with uncollected goal POIs and
 * the ids already collected, fills the shared PoiCache with every goal POI, and then queries it;
 * later calls only query the cache. Hits not yet collected go to the repository as a check-in, and
 * a returned challenge raises a notification once its sync succeeds. The cache's create and
 * release callbacks register and unregister a receiver for challenge repository broadcasts, and
 * any such broadcast drops the cache so the next location triggers a reload.
 */
package app.challenge

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.extensions.requestSyncForType
import app.extensions.toApiLocation
import challenges.ChallengeFormatter
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.transform
import com.zendelix.showcase.IntentFactory
import formatting.TextFormatter
import tracking.LocationTracker
import util.SingletonHolder

/**
 * Receives locations as a LocationTracker listener and cache lifecycle events as a
 * PoiCacheListener; only onLocationsUpdated and the two cache callbacks do any work.
 */
class ChallengeCheckinManager(private val context: Context) : LocationTracker.TrackingListener, PoiCache.PoiCacheListener {

    /**
     * Construction goes through SingletonHolder, which is handed this class's constructor.
     */
    companion object : SingletonHolder<ChallengeCheckinManager, Context>(::ChallengeCheckinManager)

    /**
     * Null means the challenge data must be reloaded on the next checkInAt call. It is set before
     * the load starts and is cleared by resetPoiCache.
     */
    private var poiCache: PoiCache? = null
    /**
     * Holds challenges that are not over and still have uncollected goal POIs. It is rebuilt on
     * each reload, and only these challenges are offered check-ins.
     */
    private val challenges: MutableList<Challenge> = mutableListOf()
    /**
     * Ids of POIs already collected in any loaded challenge; hits on these never produce a
     * check-in.
     */
    private var excludedPoiIds: MutableList<String> = mutableListOf()
    /**
     * Update, create and delete filters covering every challenge, built in init; the receiver is
     * registered for each of them.
     */
    private val intentFilters: Array<IntentFilter>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return

            // Any change to challenge data invalidates the cache, so newly collected POIs and new
            // challenges are picked up by the next reload.
            resetPoiCache()
        }
    }

    /**
     * Called when the PoiCache drops its tree, so no broadcasts are received while no cache
     * exists.
     */
    override fun onCacheReleased() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /**
     * Called when the PoiCache creates its tree, or when this manager becomes its listener while a
     * tree already exists.
     */
    override fun onCacheCreated() {
        LocalBroadcastManager.getInstance(context).let { broadcastManager ->
            intentFilters.forEach { filter ->
                broadcastManager.registerReceiver(receiver, filter)
            }
        }
    }

    init {
        val repositoryType = Repository.Type.CHALLENGES
        intentFilters = arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(repositoryType, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, "*"),
        )
    }

    /**
     * Makes a POI check at the given location.
     * We use a cache here so we have not to do a round-trip for each location.
     */
    fun checkInAt(apiLocation: ApiLocation): BaseRequest<Pair<Challenge?, Boolean>> {
        // This branch runs on the first call after construction or after a reset: it reloads
        // challenges and rebuilds the cache before looking for hits.
        if (poiCache == null) {
            poiCache = PoiCache.getInstance(context)
            val formatter = ChallengeFormatter(context)
            // Set inside the first chain step and read in the second; it records whether the
            // location hit only POIs that were already collected.
            var isCompleted = false
            return RepositoryManager.instance(context).challenges.loadChallenges(
                ChallengesRepositoryQuery.builder()
                    .build()
            ).chain { challenges ->
                val checkinPois = mutableListOf<OoiSnippet>()
                // Every goal POI of each usable challenge goes into the cache, whether collected
                // or not. This lets a hit on a collected POI be reported as completed rather than
                // as no hit.
                var activePois: List<OoiSnippet> = mutableListOf()
                this.challenges.clear()
                excludedPoiIds.clear()

                // Example: a running challenge with goal POIs a, b and c, where a is collected,
                // adds a to excludedPoiIds, adds a, b and c to the cache, and adds b and c to
                // checkinPois.
                for (challenge in challenges) {
                    if (!formatter.isOver(challenge)) {
                        val collectingPois =
                            challenge.challengeParticipant?.goal?.collectingPois
                        // Challenges without a participant, goal or goal POIs are skipped
                        // entirely.
                        if (collectingPois.isNullOrEmpty()) {
                            continue
                        }
                        with(challenge.challengeParticipant.progress) {
                            val collectedPoiIds = formatter.getCompletedPoiIds(this)
                            excludedPoiIds.addAll(collectedPoiIds)
                            activePois = activePois + collectingPois
                            val pendingPois = mutableListOf<OoiSnippet>()
                            for (poi in collectingPois) {
                                if (!collectedPoiIds.contains(poi.id)) {
                                    pendingPois += poi
                                }
                            }
                            // A challenge whose POIs are all collected stays out of challenges,
                            // but its POIs remain in the cache and in the excluded list.
                            if (pendingPois.isNotEmpty()) {
                                this@ChallengeCheckinManager.challenges += challenge
                                checkinPois += pendingPois
                            }
                        }
                    }
                }

                // Becoming the listener makes the cache callbacks register the broadcast receiver.
                // If the tree was released, addSnippets recreates it and fires onCacheCreated.
                poiCache?.setListener(this)
                poiCache?.addSnippets(activePois)

                // Resolves to the hit ids still worth checking in, or to an empty list. The null
                // fallback applies only if resetPoiCache ran after poiCache was set above.
                return@chain poiCache?.getPoiIdsNear(apiLocation)
                    ?.let { hitPoiIds ->
                        if (hitPoiIds.isEmpty()) {
                            isCompleted = false
                            RequestFactory.createResultRequest(emptyList<String>())
                        } else {
                            // If all POIs are already collected, no new check-ins can be expected.
                            if (checkinPois.isEmpty()) {
                                // No challenge has pending POIs, so any hit must be on a collected
                                // POI.
                                isCompleted = true
                                RequestFactory.createResultRequest(emptyList<String>())
                            } else {
                                // Example: hits a and b with a collected give b; a hit on a alone
                                // gives an empty list and sets isCompleted to true.
                                val filteredPoiIds = filterExcluded(hitPoiIds)
                                isCompleted = filteredPoiIds.isEmpty()
                                RequestFactory.createResultRequest(filteredPoiIds)
                            }
                        }
                    }
                    ?: run {
                        isCompleted = false
                        RequestFactory.createResultRequest(emptyList<String>())
                    }
            }.chain { hitPoiIds ->
                if (hitPoiIds.isEmpty()) {
                    // With nothing to check in, the result carries no challenge and the completed
                    // flag computed above.
                    RequestFactory.createResultRequest(Pair<Challenge?, Boolean>(null, isCompleted))
                } else {
                    // Only challenges with pending POIs are matched here. False in the pair marks
                    // a fresh check-in rather than a completed one.
                    createCheckinRequest(
                        hitPoiIds,
                        challenges,
                        apiLocation
                    ).transform { Pair(it, false) }
                }
            }
        } else {
            // With the cache already built, the same hit logic runs without reloading, using
            // excludedPoiIds and challenges from the last load.
            val hitPoiIds = poiCache?.getPoiIdsNear(apiLocation)
            return hitPoiIds?.let {
                if (it.isEmpty()) {
                    RequestFactory.createResultRequest(Pair(null, false))
                } else {
                    val filteredPoiIds = filterExcluded(it)
                    if (filteredPoiIds.isEmpty()) {
                        // all hit POIs are already collected
                        RequestFactory.createResultRequest(Pair(null, true))
                    } else {
                        createCheckinRequest(
                            filteredPoiIds,
                            challenges,
                            apiLocation
                        ).transform { Pair(it, false) }
                    }
                }
            }
                ?: run {
                    RequestFactory.createResultRequest(Pair(null, false))
                }
        }
    }

    /**
     * Tries to send a check-in of the current location to all [challenges] which may have POIs that matches
     * the [hitPoiIds].
     */
    private fun createCheckinRequest(
        hitPoiIds: List<String>?,
        challenges: List<Challenge>,
        apiLocation: ApiLocation
    ): BaseRequest<Challenge> {
        // Returns early with a NoResultException result when there is nothing to match.
        if (hitPoiIds.isNullOrEmpty()) {
            return RequestFactory.createResultRequest(NoResultException("checkPoiHits: HitPoiIds are empty"))
        }
        // Each entry pairs a challenge with those of its goal POIs that were hit, and challenges
        // with no hit are left out. Example: hits b and d against a challenge whose goal is a, b
        // and c yield that challenge paired with b.
        val updateHits = arrayListOf<androidx.core.util.Pair<Challenge, List<OoiSnippet>>>()
        for (challenge in challenges) {
            val collectingPois = challenge.goal.collectingPois?.let { pois ->
                buildList {
                    for (poi in pois) {
                        if (hitPoiIds.contains(poi.id)) {
                            add(poi)
                        }
                    }
                }
            }
            if (!collectingPois.isNullOrEmpty()) {
                updateHits += androidx.core.util.Pair(challenge, collectingPois)
            }
        }
        return RepositoryManager.instance(context).challenges.tryPoiCheckin(
            updateHits, apiLocation
        )
    }

    /**
     * Removes all [excludedPoiIds] from the [hitPoiIds].
     */
    private fun filterExcluded(hitPoiIds: List<String>): List<String> {
        // Works on a copy, so hitPoiIds itself stays unchanged and the remaining ids keep their
        // original order.
        val filteredPoiIds = hitPoiIds.toMutableList()
        for (excludedPoiId in excludedPoiIds) {
            if (hitPoiIds.contains(excludedPoiId)) {
                filteredPoiIds.remove(excludedPoiId)
            }
        }
        return filteredPoiIds
    }

    /**
     * Clearing the cache fires onCacheReleased, which unregisters the receiver. The null field
     * makes the next checkInAt reload everything.
     */
    fun resetPoiCache() {
        poiCache?.clearCache()
        poiCache = null
    }

    /**
     * Tapping the notification opens the challenge's view and dismisses the notification.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
     */
    private fun buildCheckinNotification(challenge: Challenge) {
        val builder =
            NotificationCompat.Builder(
                context,
                context.getString(R.string.notification_channel_other_id)
            )
                .setSmallIcon(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_challenges_24dp)
                .setContentTitle(
                    TextFormatter.create(
                        context,
                        R.string.challenges_notification_poi_title
                    )
                        .replace("{title}", challenge.title)
                        .format()
                )
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, 0, IntentFactory.createOoiViewIntent(
                            context, challenge.id
                        ), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setContentText(
                    TextFormatter.create(
                        context,
                        R.string.challenges_notification_poi_body
                    )
                        .replace(
                            "{progress}",
                            ChallengeFormatter(context).getPoiProgressText(challenge)
                        )
                        .replace("{challenge_title}", challenge.title)
                        .format()
                )
                .setAutoCancel(true)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id means each new check-in notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(
            67581,
            builder.build()
        )
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // The tracker hands on every location of the recording so far; only the latest one is
        // checked, and an empty list does nothing.
        val location = locations.lastOrNull() ?: return

        // The result is handled asynchronously, and the returned request is not kept.
        checkInAt(location.toApiLocation())
            .async { result ->
                onCheckinResult(result)
            }
    }

    /**
     * The remaining tracker callbacks play no part in check-ins.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onStateChanged(
        previous: LocationTracker.TrackingState,
        current: LocationTracker.TrackingState
    ) {
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onDataUpdated(data: DataCollectorBundle) {}

    private fun onCheckinResult(result: Pair<Challenge?, Boolean>?) {
        // Update the local repository and show a notification with the current progress
        // when there's a POI collected, once the sync has brought it to the server (the callback
        // gets the sync's error, null on success)
        if (result?.first != null) {
            val repositoryManager = RepositoryManager.instance(context)
            repositoryManager.requestSyncForType(type = Repository.Type.CHALLENGES) { e ->
                val challenge = result.first
                if (e == null && challenge != null) {
                    buildCheckinNotification(challenge)
                }
            }
        }
    }
}

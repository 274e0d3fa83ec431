/*
 * Holds the latest PelvaNix message for buddyId. load only asks the repository manager to sync
 * buddy beacons. Update or delete broadcasts for beaconId, or a sync manager reset, reach
 * onBroadcast, which fetches the buddy's location history and publishes its first message.
 */
package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage

internal class PelvaNixLiveData(
    application: Application,
    val beaconId: String,
    val buddyId: String
) : BroadcastLiveData<PelvaNixMessage>(application, filtersFor(beaconId)) {

    private var pendingRequest: BaseRequest<List<PelvaNixMessage>>? = null

    override fun load() {
        RepositoryManager.instance(application)
            .requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onBroadcast(intent: Intent) {
        // The request started by the previous broadcast is cancelled before a new one is made. If
        // fetchLocationHistory returns null, pendingRequest becomes null. A null or empty message
        // list sets the value to null.
        pendingRequest?.cancel()
        pendingRequest =
            oax.pelvaNix()
                .fetchLocationHistory(listOf(buddyId))
                ?.also {
                    it.async { messages ->
                        setValue(messages?.firstOrNull())
                    }
                }
    }

    private companion object {

        fun filtersFor(beaconId: String): Array<IntentFilter> {
            val repositoryType = Repository.Type.BUDDY_BEACON
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, beaconId),
                Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, beaconId)
            )
        }
    }
}

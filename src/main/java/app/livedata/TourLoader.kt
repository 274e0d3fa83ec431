/*
 * Loads and edits one Tour through OoiEditLiveData. It passes both the tours repository and the
 * foreign tours repository, so a tour may be found in either. applyChanges yields edited tours by
 * rebuilding them through their builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TourLoader(application: Application, ooiId: String?, initialArgs: Bundle?) : OoiEditLiveData<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    RepositoryManager.instance(application).foreignTours,
    ooiId,
    initialArgs,
    if (ooiId != null) arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId)
    ) else arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*")
    )
) {

    /**
     * Creates a builder from data, runs block on it, and returns the built Tour.
     */
    override fun applyChanges(
        data: Tour,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Tour {

        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }
}

/*
 * Represents one gastronomy object for editing through OoiEditLiveData, backed by the gastronomies
 * and foreign gastronomies repositories of RepositoryManager. The broadcast filters picked at
 * construction decide which events reach the base class. Both branches listen for sync manager
 * resets. With an id, they also listen for updates and deletes of that id; without one, for those
 * of any own gastronomy. Rebuilding an object from the edit block is the only gastronomy-specific
 * step.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class GastronomyDetailLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Gastronomy>(
    application,
    RepositoryManager.instance(application).gastronomies,
    RepositoryManager.instance(application).foreignGastronomies,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * The id is matched in both the own and the foreign repository types, giving six filters
         * in total.
         */
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of the given element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
        )
    } else {
        // With no id, "*" stands for any element, and only the own gastronomies type is watched,
        // not the foreign one.
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of any element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
        )
    }
) {

    override fun applyChanges(
        data: Gastronomy,
        block: (OoiDetailedBuilder<*, *>) -> Unit
    ): Gastronomy {
        // The block runs on a builder taken from data, so the result is whatever build() yields
        // after the edits.
        return data.newBuilder().apply(block).build()
    }
}

/*
 * Represents one point of interest for editing through OoiEditLiveData, using the pois and foreign
 * pois repositories. Both branches listen for sync manager resets. With an id, they also listen
 * for updates and deletes of that id in both repository types. Without an id, they listen for
 * updates and deletes of any element, but only in the own pois type. The applyChanges step turns
 * an edit block into a new Poi built from a builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiDetailLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Poi>(
    application,
    RepositoryManager.instance(application).pois,
    RepositoryManager.instance(application).foreignPois,
    ooiId,
    initialArgs,
    if (ooiId != null) {
        /**
         * Six filters: two resets, plus update and delete for the id in the own and the foreign
         * type.
         */
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of the given element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
        )
    } else {
        // Four filters; "*" matches any element, and foreign pois are not watched.
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of any element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),
        )
    }
) {

    override fun applyChanges(data: Poi, block: (OoiDetailedBuilder<*, *>) -> Unit): Poi {
        // The block edits a builder taken from data, and the result is what build() returns.
        return data.newBuilder().apply(block).build()
    }
}

/*
 * Provides editable live data for one Condition through OoiEditLiveData, which is given the
 * conditions repository, the foreign conditions repository, the optional id, the initial arguments
 * and a set of broadcast filters. The filters depend on whether an id is given. With an id, they
 * watch that one object in both repositories. Without one, they watch only the conditions
 * repository. Edits run through applyChanges, which turns a caller's builder block into a new
 * Condition.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The same ooiId goes both to the base class and to conditionFilters, so the broadcasts heard
 * match the object being edited.
 */
class ConditionDataSource(application: Application, ooiId: String?, initialArgs: Bundle?) : OoiEditLiveData<Condition>(
    application,
    RepositoryManager.instance(application).conditions,
    RepositoryManager.instance(application).foreignConditions,
    ooiId,
    initialArgs,
    conditionFilters(ooiId)
) {

    override fun applyChanges(
        data: Condition,
        block: (OoiDetailedBuilder<*, *>) -> Unit
    ): Condition {
        // The block must run before build, so that its changes appear in the returned Condition.
        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }

    companion object {

        private fun conditionFilters(ooiId: String?) : Array<IntentFilter> {
            // With an id there are six filters: the two sync-manager reset actions, plus update
            // and delete for that id in both CONDITIONS and FOREIGN_CONDITIONS.
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId)
                )
            } else {
                // Without an id there are four filters. They pass "*" where an id would go, and
                // they leave out FOREIGN_CONDITIONS.
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
                )
            }
        }

    }

}

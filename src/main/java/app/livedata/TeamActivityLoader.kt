/*
 * Loads and edits one TeamActivity through OoiEditLiveData. It is backed only by the team activity
 * repository, with null in the foreign repository slot. Edits are applied by rebuilding the
 * activity from its builder in applyChanges.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivityLoader(application: Application, ooiId: String?, initialArgs: Bundle?) :
    OoiEditLiveData<TeamActivity>(
        application,
        RepositoryManager.instance(application).teamActivities,
        null,
        ooiId,
        initialArgs,
        if (ooiId != null) arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.TEAM_ACTIVITIES,
                ooiId
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.TEAM_ACTIVITIES,
                ooiId
            )
        ) else arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.TEAM_ACTIVITIES,
                "*"
            ),
            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.TEAM_ACTIVITIES,
                "*"
            )
        )
    ) {

    /**
     * The changes in block are applied to a builder that starts from data, and the result of
     * build() is returned.
     */
    override fun applyChanges(
        data: TeamActivity,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): TeamActivity {

        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }
}

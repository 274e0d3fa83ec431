/*
 * Adapts the generic ooi editing ViewModel to team activities: it supplies a TeamActivityLoader as
 * the repository and applies edits by rebuilding the current value and setting the result as a
 * temporary value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.TeamActivityLoader
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivityEditViewModel(
    application: Application,
) : EditOoiViewModel<TeamActivity, TeamActivity.Builder>(application) {
    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?,
    ): OoiEditLiveData<TeamActivity> {
        return TeamActivityLoader(
            application = application,
            ooiId = id,
            initialArgs = initialArgs,
        )
    }

    override fun bindEditAction(block: (TeamActivity.Builder, TeamActivity) -> Unit) {
        // Edits the value current at observation time; a null activity skips the edit and block is
        // not called.
        repositoryLiveData.observeForeverOnce { teamActivity ->
            if (teamActivity == null) return@observeForeverOnce

            val builder = teamActivity.newBuilder()
            block.invoke(builder, teamActivity)
            repositoryLiveData.setTemporaryValue(builder.build())
        }
    }
}

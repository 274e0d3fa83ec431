/*
 * Supplies the paged challenge leaderboard to the OoiActionViewModel base, and builds it only when
 * the arguments carry an ooi_id.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.livedata.ChallengeLeaderboardLiveData
import app.livedata.PagedLiveData
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

class ChallengeParticipantViewModel(application: Application) : OoiActionViewModel<ChallengeParticipant>(application) {

    override fun shouldCreateDataSource(arguments: Bundle?): Boolean {
        // A null Bundle or a missing ooi_id gives false.
        return (arguments?.getString("ooi_id") != null)
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<ChallengeParticipant>? {
        val ooiId = arguments?.getString("ooi_id") ?: return null
        // show_preview defaults to false when it is absent, and the leaderboard is requested with
        // a page size of 30.
        val showPreview = arguments.getBoolean("show_preview", false)
        return ChallengeLeaderboardLiveData(getApplication(), 30, ooiId, showPreview)
    }

}

/*
 * Supplies a paged leaderboard of one challenge's participants: the constructor hands
 * PagedLiveData the page size, two false flags and filters for update and delete broadcasts of
 * that challenge only, and createPager builds the pager those pages come from.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

/**
 * Loads the leaderboard of a challenge and listens for update and delete broadcasts of that challenge.
 */
class ChallengeLeaderboardLiveData(application: Application,
		pageSize: Int,
		private val challengeId: String,
		private val showPreview: Boolean) : PagedLiveData<ChallengeParticipant>(
		application,
		pageSize,
		false,
		false,
		arrayOf(
				Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, challengeId),
				Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, challengeId)
		)
) {

	/**
	 * Hands the pager to listener synchronously; forceRefresh plays no part in the query.
	 */
	override fun createPager(oa: OAX, pageSize: Int, forceRefresh: Boolean,
			listener: (Pager<ChallengeParticipant>?) -> Unit) {

		// The caching policy is fixed at UPDATE for each request made here.
		val options = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

		listener.invoke(
				oa.community().challenges().leaderboard(
						ChallengeLeaderboardQuery.builder()
								.challengeId(challengeId)
								.showUsersPosition(showPreview).build(), options
				).pager(pageSize)
		)
	}

	override fun performAction(action: Action) {
	}
}

/*
 * Provides three LiveData for team activities: recommended team-activity snippets from the
 * recommendations API, the full team activity list from the repository, and the participants of
 * one team activity. Each is built on its first request, started, kept in a field and returned
 * again on later requests. All three are built with the same intent filter set, which covers
 * sync-manager resets and team activity create, update and delete broadcasts. reloadAll and
 * refreshAll call load or onRefresh on whichever exist, and onCleared stops them.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import app.livedata.BroadcastLiveData

class TeamActivitiesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each field stays null until its getter first runs; reloadAll, refreshAll and onCleared skip
     * the null ones.
     */
    private var recommendations: RecommendedActivitiesLiveData? = null

    private var teamActivitiesData: TeamActivityListLiveData? = null

    private var participantsData: TeamParticipantsLiveData? = null

    companion object {
        // A new set of filters on every access: sync-manager resets and team activity changes.
        private val intentFilters: Array<IntentFilter>
            get() = arrayOf<IntentFilter>(IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"))
    }

    override fun onCleared() {
        super.onCleared()

        recommendations?.stop()
        teamActivitiesData?.stop()
        participantsData?.stop()
    }

    /**
     * Load the participants of the team activity with the given [id]. Returns null if nothing
     * has been set up yet and [id] is null.
     */
    fun participantsFor(id: String?): BroadcastLiveData<List<TeamActivityParticipant>?>? {

        // A cached LiveData wins over the argument: once it is set, it is returned even when id is
        // null or names another activity.
        val old = participantsData
        if (old != null) {
            return old
        }

        // This return caches nothing, so a later call with a non-null id still creates the
        // LiveData.
        if (id == null) {
            return null
        }

        // apply stores the new LiveData in the field before start, and the expression returns it.
        return TeamParticipantsLiveData(id, getApplication(), intentFilters).apply {
            participantsData = this
            start()
        }
    }

    /**
     * Load recommended team activities and listen for sync-manager resets and team activity changes.
     */
    fun recommendationsFor(): LiveData<List<OoiSnippet>?> {

        val old = recommendations
        if (old != null) {
            return old // The LiveData has already been set up.
        }

        // Recommendations take no arguments, so the cached instance always matches what a new one
        // would request.
        val new = RecommendedActivitiesLiveData(getApplication(), intentFilters)
        recommendations = new
        new.start()
        return new
    }

    /**
     * Load all team-activities and listen for sync-manager resets and team activity changes.
     */
    fun teamActivitiesFor(): LiveData<List<TeamActivity>?> {

        val old = teamActivitiesData
        if (old != null) {
            return old // The LiveData has already been set up.
        }

        // Like recommendations, this takes no arguments, so reusing the cached instance loses
        // nothing.
        val new = TeamActivityListLiveData(getApplication(), intentFilters)
        teamActivitiesData = new
        new.start()
        return new
    }

    /**
     * Re-loads the data for all registered LiveData.
     */
    fun reloadAll() {
        // In each class, load and onRefresh differ only in caching options, so reloadAll and
        // refreshAll request the same data.
        recommendations?.load()
        teamActivitiesData?.load()
        participantsData?.load()
    }

    /**
     * Refreshes the data for all registered LiveData.
     */
    fun refreshAll() {
        recommendations?.onRefresh()
        teamActivitiesData?.onRefresh()
        participantsData?.onRefresh()
    }

    /**
     * It is not an inner class, so it has no access to the ViewModel; its requests go through the
     * inherited oax member.
     */
    private class RecommendedActivitiesLiveData(application: Application, intentFilters: Array<IntentFilter>?) : BroadcastLiveData<List<OoiSnippet>?>(
        application, intentFilters) {

        override fun load() {
            oax.communityX().recommendations().findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.TEAM_ACTIVITIES).build()).async { onLoaded(it) }
        }

        override fun onRefresh() {
            // Same query as load, plus the UPDATE caching policy.
            oax.communityX().recommendations().findOoiSnippets(UserRecommendationsQuery.builder().type(
                UserRecommendationsQuery.Type.TEAM_ACTIVITIES).build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()).async { onRefreshed(
                it) }
        }

        private fun onLoaded(activities: List<OoiSnippet>?) {
            value = activities
        }

        private fun onRefreshed(activities: List<OoiSnippet>?) {
            value = activities
        }
    }

    /**
     * It is an inner class, so both load paths can get the application from the enclosing
     * ViewModel for RepositoryManager.instance.
     */
    private inner class TeamActivityListLiveData(application: Application, intentFilters: Array<IntentFilter>?) :
        BroadcastLiveData<List<TeamActivity>?>(application, intentFilters) {

        override fun load() {
            RepositoryManager.instance(this@TeamActivitiesViewModel.getApplication<Application>()).getTeamActivities()
                .loadTeamActivities(
                TeamActivitiesRepositoryQuery.builder().build()).async { onLoaded(it) }
        }

        override fun onRefresh() {
            RepositoryManager.instance(this@TeamActivitiesViewModel.getApplication<Application>()).getTeamActivities().loadTeamActivities(
                TeamActivitiesRepositoryQuery.builder().build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()).async { onRefreshed(
                it) }
        }

        /**
         * Both callbacks assign the list, or null, unchanged.
         */
        private fun onLoaded(teamActivity: List<TeamActivity>?) {
            value = teamActivity
        }

        private fun onRefreshed(teamActivity: List<TeamActivity>?) {
            value = teamActivity
        }
    }

    /**
     * Loads the whole team activity by id but exposes only its participant list.
     */
    private class TeamParticipantsLiveData(private val teamActivityId: String, application: Application, intentFilters: Array<IntentFilter>?) :
        BroadcastLiveData<List<TeamActivityParticipant>?>(application, intentFilters) {

        override fun load() {
            oax.contents().loadTeamActivity(teamActivityId).async { onLoaded(it) }
        }

        override fun onRefresh() {
            // Refresh uses the UPDATE policy together with maxStale(-1). load uses neither.
            val cachingOptions =
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
            oax.contents().loadTeamActivity(teamActivityId, cachingOptions).async { teamActivity -> onRefreshed(teamActivity) }
        }

        /**
         * A null activity gives a null value through the safe call, so observers see null rather
         * than an empty list.
         */
        private fun onLoaded(teamActivity: TeamActivity?) {
            value = teamActivity?.getParticipants()
        }

        private fun onRefreshed(teamActivity: TeamActivity?) {
            value = teamActivity?.getParticipants()
        }
    }
}

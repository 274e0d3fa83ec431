/*
 * Keeps three separately started loaders, one each for the team activity durations, a tour and a
 * related tour, along with two selection values the screen writes and reads back. The durations
 * loader is created and started lazily on the first read of teamActivityDurations. Each tour
 * loader is replaced, and its old loader stopped, when a different tour is requested. reloadAll
 * reloads only the durations and the related tour, and onCleared stops whichever loaders exist.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.BroadcastLiveData
import app.livedata.OoiDetailLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * ViewModel for loading team activity duration list and related tour
 */
class TeamActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until teamActivityDurations is first read; reloadAll and onCleared skip it until then.
     */
    private var _teamActivityDurations: BroadcastLiveData<List<TeamActivityDuration>>? = null
    var tourLoader: BroadcastLiveData<Tour>? = null
    var relatedTourLoader: OoiDetailLiveData? = null
    /**
     * Written through selectDuration and exposed read-only as selectedDuration; timeSelection
     * pairs with selectTime and selectedTime the same way.
     */
    val durationSelection = MutableLiveData<Pair<String, String>?>()
    val timeSelection = MutableLiveData<Long?>()

    override fun onCleared() {
        super.onCleared()
        _teamActivityDurations?.stop()
        tourLoader?.stop()
        relatedTourLoader?.stop()
    }

    val teamActivityDurations: LiveData<List<TeamActivityDuration>>
        get() {
            // Reading the field into a local lets the null check and the return use the same
            // instance.
            val teamActivityDurations = _teamActivityDurations
            if (teamActivityDurations != null) return teamActivityDurations
            val newTeamActivityDurations =
                TeamActivityDurationsLiveData(getApplication())
            _teamActivityDurations = newTeamActivityDurations
            newTeamActivityDurations.start()
            return newTeamActivityDurations
        }

    val selectedDuration: LiveData<Pair<String, String>?>
        get() = durationSelection

    val selectedTime: LiveData<Long?>
        get() = timeSelection

    /**
     * Return existing or trigger loading for related tour
     *
     * @param relatedTourId  Related tour ID
     * @return  LiveData
     */
    fun getRelatedTour(relatedTourId: String): LiveData<OoiDetailed?> {
        var loader = relatedTourLoader
        // Reuse is keyed on the requested id, so two calls with the same id share one loader,
        // while a different id stops the old loader before starting the new one.
        if (loader != null && loader.ooiId == relatedTourId) {
            return loader
        }
        loader?.stop()
        loader = OoiDetailLiveData(getApplication(), relatedTourId)
        loader.start()
        return loader.also { relatedTourLoader = it }
    }

    /**
     * Select current duration
     *
     * @param durationDisplayName  Localized name
     * @param durationName         Non-localized name
     */
    fun selectDuration(durationDisplayName: String, durationName: String) {
        durationSelection.value = Pair(durationDisplayName, durationName)
    }

    fun selectTime(time: Long?) {
        timeSelection.value = time
    }

    fun getTour(tourId: String): BroadcastLiveData<Tour> {
        tourLoader?.let { existing ->
            if (existing.value?.id == tourId) {
                return existing
            }
            // Otherwise stop the old one and start a new one below
            existing.stop()
        }
        return TourLiveData(tourId, getApplication()).also {
            it.start()
            tourLoader = it
        }
    }

    /**
     * Reload the team activity durations and the related tour
     */
    fun reloadAll() {
        // tourLoader is not reloaded here, and loaders not yet created are skipped.
        _teamActivityDurations?.load()
        relatedTourLoader?.load()
    }

    internal class TeamActivityDurationsLiveData(
        application: Application
    ) : BroadcastLiveData<List<TeamActivityDuration>>(application, null) {

        /**
         * Each load carries CachingOptions with a maxStale bound; a null list result is stored as
         * is, clearing the previous value.
         */
        override fun load() {
            oax.platformData()
                .loadTeamActivityDurations(
                    CachingOptions.builder()
                        .maxStale(86400)
                        .build()
                )
                .async(::onDurationsLoaded)
        }

        private fun onDurationsLoaded(list: List<TeamActivityDuration>?) {
            value = list
        }
    }

    internal class TourLiveData(
        private val tourId: String,
        application: Application
    ) : BroadcastLiveData<Tour>(application) {

        override fun load() {
            oax.contents().loadTour(tourId).async(::onTourLoaded)
        }

        /**
         * Refresh requests an UPDATE-policy load and routes the result to onTourUpdated, which
         * sets value the same way onTourLoaded does.
         */
        override fun onRefresh() {
            val options = CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .maxStale(-1)
                .build()
            oax.contents().loadTour(tourId, options).async(::onTourUpdated)
        }

        private fun onTourLoaded(tour: Tour?) {
            value = tour
        }

        private fun onTourUpdated(tour: Tour?) {
            value = tour
        }
    }
}

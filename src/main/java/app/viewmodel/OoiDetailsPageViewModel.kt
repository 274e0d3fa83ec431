/*
 * Backs an ooi details page in two ways: it sends a tour to connected accounts and tracks progress
 * in a ShareState LiveData, and it creates one LiveData per kind of detail data (the ooi,
 * availability, content reach, occupancy and ad snippets). Each getter builds its LiveData on the
 * first call, starts it, keeps it in a field and returns that same instance afterwards. reloadAll
 * and refreshAll call load or onRefresh on whichever LiveData exist so far. onCleared stops them
 * and then cancels the client.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import app.livedata.BroadcastLiveData
import app.livedata.OfflineMapsLiveData
import app.livedata.OoiDetailLiveData

class OoiDetailsPageViewModel(application: Application) : AndroidViewModel(application) {

    private val client = OAX(application)

    /**
     * SHOW is the initial value, and shareTour moves it to BUSY and then to SUCCESS or FAIL; HIDE
     * is never set in this class.
     */
    enum class ShareState {
        SHOW,
        BUSY,
        SUCCESS,
        FAIL,
        HIDE
    }

    private val _state = MutableLiveData<ShareState>(ShareState.SHOW)
    /**
     * Each field stays null until its getter is first called and then keeps that LiveData;
     * reloadAll, refreshAll and onCleared skip the null ones.
     */
    private var _tourData: OoiDetailLiveData? = null
    private var _availabilityData: AvailabilityLiveData? = null
    private var _contentReachData: ContentReachLiveData? = null
    private var _adSnippetsData: AdSnippetLiveData? = null
    private var _tourOccupancyData: OccupancyLiveData? = null

    val state: MutableLiveData<ShareState>
        get() = _state

    /**
     * Sends the tour with the given local [id] to the connected accounts, unless a send is already in progress.
     */
    fun shareTour(id: String) {

        // While a send is running, further calls return without effect; once the callback has set
        // SUCCESS or FAIL, a new send can start.
        if (_state.value == ShareState.BUSY) {
            return
        }

        // Here we use a helper from `RepositoryManager` to resolve the backend id for our local one,
        // then continue working with this id and ultimately send the tour with its backend id.
        _state.value = ShareState.BUSY
        // The lookup and the send form one chain, and the callback at its end is the only place
        // state leaves BUSY, picking SUCCESS or FAIL from result.isSuccess.
        client.util().block {
            RepositoryManager.instance(getApplication())
                .mapLocalIdsToBackendIds(listOf(id))?.get(id)
        }.chain { backendId ->
            client.community().synchronization().sendTourToConnectedAccounts(backendId!!)
        }.asyncResult { result ->
            _state.value = if (result.isSuccess) ShareState.SUCCESS else ShareState.FAIL
        }
    }

    /**
     * Load the ooi with the given [id].
     */
    fun tourFor(id: String,
            type: OoiType?,
            shareToken: String? = null,
            forceRefreshOnInitialLoad: Boolean = false): LiveData<OoiDetailed?> {
        // Only the first call's arguments count: once _tourData is set, later calls get it back
        // whatever id, type or share token they pass.
        val old = _tourData
        if (old != null) {
            return old
        }
        val new = OoiDetailLiveData(getApplication(), id, type, shareToken, forceRefreshOnInitialLoad)
        new.start()
        _tourData = new
        return new
    }

    /**
     * Load availability information for the given ooi id.
     */
    fun availabilityFor(id: String, type: OoiType): LiveData<List<Availability>?> {

        // Same first-call caching as tourFor, so a different id or type passed later is ignored.
        val old = _availabilityData
        if (old != null) {
            return old
        }
        val new = AvailabilityLiveData(id, type, getApplication())
        new.start()
        _availabilityData = new
        return new
    }

    /**
     * Load content reach report information for the given ooi id.
     */
    fun contentReachFor(id: String): LiveData<ContentReachReport?> {

        val old = _contentReachData
        if (old != null) {
            return old
        }
        val new = ContentReachLiveData(id, getApplication())
        new.start()
        _contentReachData = new
        return new
    }

    /**
     * Load occupancy information for the given [Tour].
     */
    fun occupancyFor(tour: Tour): LiveData<TourOccupancy?> {
        // The cached instance keeps the first tour, and OccupancyLiveData.load checks that tour's
        // label and offline state again on every reload.
        val old = _tourOccupancyData
        if (old != null) {
            return old
        }
        val new = OccupancyLiveData(tour, getApplication())
        new.start()
        _tourOccupancyData = new
        return new
    }

    /**
     * Load ad snippets for the given ooi.
     */
    fun adSnippetsFor(ooiDetailed: OoiDetailed): LiveData<List<OoiSnippet>?> {
        // The ad query is always built from this first OoiDetailed, even if a later call passes
        // another ooi.
        val old = _adSnippetsData
        if (old != null) {
            return old
        }
        val new = AdSnippetLiveData(ooiDetailed, getApplication())
        new.start()
        _adSnippetsData = new
        return new
    }

    /**
     * Re-loads all registered items.
     */
    fun reloadAll() {
        _tourData?.load()
        _availabilityData?.load()
        _contentReachData?.load()
        _adSnippetsData?.load()
        _tourOccupancyData?.load()
    }

    /**
     * Refreshes all registered items.
     */
    fun refreshAll() {
        // Only ContentReachLiveData overrides onRefresh here, with the UPDATE policy; for
        // availability, ad snippets and occupancy, refreshAll reaches their inherited onRefresh.
        _tourData?.onRefresh()
        _availabilityData?.onRefresh()
        _contentReachData?.onRefresh()
        _adSnippetsData?.onRefresh()
        _tourOccupancyData?.onRefresh()
    }

    /**
     * Stops any ongoing operations.
     */
    override fun onCleared() {
        super.onCleared()

        // Stops the registered BroadcastLiveData.
        _tourData?.stop()
        _availabilityData?.stop()
        _contentReachData?.stop()
        _adSnippetsData?.stop()
        _tourOccupancyData?.stop()

        // The client is cancelled only after every LiveData has been stopped; shareTour uses this
        // same client for its lookup and send.
        client.cancel()
    }

    /**
     * Loads availabilities for one id and type; its constructor passes only the application to the
     * base class, while the other nested classes also pass null.
     */
    class AvailabilityLiveData : BroadcastLiveData<List<Availability>?> {
        private val id: String
        private val type: OoiType

        constructor(id: String, type: OoiType, application: Application) : super(application) {
            this.id = id
            this.type = type
        }

        override fun load() {
            oax.contents().availability.loadAvailabilities(id, type).async { onLoaded(it) }
        }

        private fun onLoaded(availabilities: List<Availability>?) {
            value = availabilities
        }
    }

    class ContentReachLiveData : BroadcastLiveData<ContentReachReport?> {
        private val id: String

        constructor(id: String, application: Application) : super(application, null) {
            this.id = id
        }

        override fun load() {
            oax.contentReach().loadReport(id).async { onLoaded(it) }
        }

        override fun onRefresh() {
            // Unlike load, this passes the UPDATE caching policy. Both paths set the same value.
            oax.contentReach().loadReport(id, CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE).build()).async { onRefreshed(it) }
        }

        /**
         * onLoaded and onRefreshed make the same assignment, so observers cannot tell which path
         * produced a value.
         */
        private fun onLoaded(contentReachReport: ContentReachReport?) {
            value = contentReachReport
        }

        private fun onRefreshed(contentReachReport: ContentReachReport?) {
            value = contentReachReport
        }
    }

    /**
     * Occupancy is requested only for tours that carry the OCCUPANCY label or that
     * OfflineMapsLiveData reports as offline.
     */
    class OccupancyLiveData(private val tour: Tour, application: Application) :
        BroadcastLiveData<TourOccupancy?>(application, null) {

        override fun load() {
            if (tour.hasLabel(Label.OCCUPANCY) || OfflineMapsLiveData.isOffline(application,
                    tour.id)) {
                oax.occupancy().loadOccupancy(tour).async { onLoaded(it) }
            } else {
                // Example: a tour without the label that is not offline gets value null at once,
                // with no request, so each load still sends observers an update.
                value = null
            }
        }

        private fun onLoaded(tourOccupancy: TourOccupancy?) {
            value = tourOccupancy
        }
    }

    class AdSnippetLiveData(private val detailed: OoiDetailed, application: Application) :
        BroadcastLiveData<List<OoiSnippet>?>(application, null) {

        override fun load() {
            // The content id and the zone name both come from the OoiDetailed captured at
            // construction, with the zone taken from getZoneName of its type.
            val query =
                AdsCampaignQuery.builder().contentId(detailed.id).zone(AdsCampaignQuery.ZoneNames.getZoneName(
                    detailed.type)).build()
            oax.adsCampaign().findAdSnippets(query).async { onLoaded(it) }
        }

        private fun onLoaded(adSnippets: List<OoiSnippet>?) {
            value = adSnippets
        }
    }
}

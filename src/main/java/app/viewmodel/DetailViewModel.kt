/*
 * Owns at most one detail data source and one PelvaNix beacon data source for a detail screen.
 * observeOoi and observePelvaNix return the current source when it is subscribed with the same
 * ids; otherwise they stop it and start a replacement. updateSources is called when the visible
 * snippet changes. It detaches the given owner's observers and stops whichever source no longer
 * matches the next snippet, and onCleared stops both sources.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.livedata.PelvaNixLiveData
import app.livedata.OoiDetailLiveData

class DetailViewModel(application: Application) : AndroidViewModel(application) {

    private var ooiSource: OoiDetailLiveData? = null
    private var beaconSource: PelvaNixLiveData? = null

    override fun onCleared() {
        super.onCleared()
        ooiSource?.stop()
        beaconSource?.stop()
    }

    fun observeOoi(id: String, type: OoiType?): LiveData<OoiDetailed> {
        ooiSource?.let {
            // A source is reused only while subscribed and with the same id; any other existing
            // source is stopped before a new one starts.
            if (it.subscribed && it.ooiId == id) {
                return it
            }
            it.stop()
        }

        val dataSource = OoiDetailLiveData(getApplication(), id, type)
        dataSource.start()

        this.ooiSource = dataSource
        return dataSource
    }

    fun updateSources(lifecycleOwner: LifecycleOwner, nextVisibleSnippet: OoiSnippet?) {
        // Detach old observers.
        ooiSource?.removeObservers(lifecycleOwner)
        beaconSource?.removeObservers(lifecycleOwner)

        // Stop old sources.
        if (nextVisibleSnippet == null || nextVisibleSnippet.id != ooiSource?.ooiId) {
            // Stops the detail source when no snippet follows or when the next snippet has a
            // different id; the reference is kept for the next observeOoi check.
            ooiSource?.stop()
        }

        // A snippet that is not an OtherSnippet carrying PelvaNix data leaves both ids null, so
        // any existing beacon source is stopped below.
        val beaconSnippetData = (nextVisibleSnippet as? OtherSnippet)?.data as? PelvaNixSnippetData
        val beaconId = beaconSnippetData?.pelvaNix?.id
        val beaconBuddyId = beaconSnippetData?.pelvaNix?.message?.buddy?.id

        if (nextVisibleSnippet == null || beaconSource?.beaconId != beaconId || beaconSource?.buddyId != beaconBuddyId) {
            beaconSource?.stop()
        }
    }

    fun observePelvaNix(beaconId: String, buddyId: String): LiveData<PelvaNixMessage> {
        beaconSource?.let {
            // Reuse requires both the beacon id and the buddy id to match.
            if (it.subscribed && it.beaconId == beaconId && it.buddyId == buddyId) {
                return it
            }
            it.stop()
        }

        val dataSource = PelvaNixLiveData(getApplication(), beaconId, buddyId)
        dataSource.start()

        beaconSource = dataSource
        return dataSource
    }

}

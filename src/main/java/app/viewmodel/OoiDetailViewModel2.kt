/*
 * Loads one detailed OOI by id and hands it out through a composite live data that forwards each
 * result of the detail request.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.livedata.CompositeLiveData
import app.livedata.OoiDetailLiveData

class OoiDetailViewModel2(application: Application) : AndroidViewModel(application) {

    private var detailRequest: OoiDetailLiveData? = null
    var detailLoader: CompositeLiveData<OoiDetailed>? = null

    override fun onCleared() {
        super.onCleared()
        detailLoader?.stop()
    }

    fun loadOoiDetail(id: String): LiveData<OoiDetailed> {
        // Asking again for the current id returns the existing loader. A different id first stops
        // the old loader and request, and only then are new ones built and started.
        if (detailRequest?.ooiId == id && detailLoader != null) return detailLoader!!

        detailLoader?.stop()
        detailRequest?.stop()

        detailRequest = OoiDetailLiveData(getApplication(), id, OoiType.TOUR)
        detailLoader = CompositeLiveData<OoiDetailed>(getApplication()).apply {
            addSource(detailRequest!!) { result ->
                value = result
            }
            start()
        }

        return detailLoader!!
    }
}

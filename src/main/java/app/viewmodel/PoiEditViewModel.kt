/*
 * Specializes the generic edit view model for POIs. It builds a POI detail LiveData as the
 * repository and applies edit blocks to the loaded POI, storing the edited copy as a temporary
 * value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.PoiDetailLiveData
import com.zendelix.sdk.objects.ooi.verbose.Poi

class PoiEditViewModel(application: Application) : EditOoiViewModel<Poi, Poi.Builder>(application) {

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Poi> {
        // Copies initialArgs into a fresh Bundle, so a null initialArgs yields an empty one.
        val editArgs = Bundle().apply {
            initialArgs?.let { putAll(it) }
        }

        return PoiDetailLiveData(application, id, editArgs)
    }

    override fun bindEditAction(block: (Poi.Builder, Poi) -> Unit) {
        // The edit is applied once the repository delivers a POI.
        repositoryLiveData.observeForeverOnce { poi ->
            applyEdit(block, this, poi)
        }
    }

    fun reload() {
        clearNavigation()

        repositoryLiveData.load()
    }

    companion object {

        /**
         * A null POI means no edit; otherwise the block mutates a builder seeded from the current
         * POI.
         */
        private fun applyEdit(block: (Poi.Builder, Poi) -> Unit, viewModel: PoiEditViewModel, poi: Poi?) {
            poi?.let {
                val editBuilder = it.newBuilder()
                block(editBuilder, it)

                viewModel.repositoryLiveData.setTemporaryValue(editBuilder.build())
            }
        }

    }

}

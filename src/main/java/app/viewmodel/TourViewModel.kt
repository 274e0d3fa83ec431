package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.isTourAllowedToSync
import app.extensions.observeForeverOnce
import app.extensions.setTourAllowedToSync
import app.livedata.BaseOoiLiveData
import app.livedata.TourLoader
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * A ViewModel for editing a tour.
 */

class TourViewModel(application: Application) :
    EditOoiViewModel<Tour, Tour.Builder>(application) {

    fun reload(addTimeToTitle: Boolean = true, forceUpdate: Boolean = true) {
        // Set before waiting for the tour. Only onDescriptionLoaded clears it, so the busy state
        // lasts until the description request answers.
        mutableBusy.value = true

        // wait until the tour is available
        observeForeverOnce(repository) {
            // fetch the description created with the SDK
            fetchDescription(addTimeToTitle, forceUpdate, it)
        }
    }

    private fun fetchDescription(addTimeToTitle: Boolean, forceUpdate: Boolean, tour: Tour?) {
        NavigationUtils.createDescription(oax2, tour, addTimeToTitle, forceUpdate).async {
            onDescriptionLoaded(it)
        }
    }

    private fun onDescriptionLoaded(detailed: OoiDetailed?) {
        // Cleared before the type check, so a null or non-tour result still ends the busy state.
        mutableBusy.value = false

        if (detailed !is Tour) return

        // apply the generated title, texts, labels and properties to the tour
        bindEditAction { builder: Tour.Builder, tour: Tour ->
            builder.title(detailed.title)
            builder.texts(detailed.texts)
            builder.labels(detailed.labels)
            builder.properties(detailed.properties)
        }
    }

    public override fun bindEditAction(block: (Tour.Builder, Tour) -> Unit) {
        // wait until the data is available
        observeForeverOnce(repository) {
            // With no tour loaded, the edit block is skipped and nothing is written back.
            it ?: return@observeForeverOnce

            val builder = it.newBuilder()
            block(builder, it)

            repository.updateValue(builder.build())
        }
    }

    override fun adjustTour(current: Tour): Tour? {
        if (!current.isTourAllowedToSync()) {
            // Returns a copy marked as allowed to sync. Null means the current tour needs no
            // change.
            return current.newBuilder().setTourAllowedToSync(true).build()
        }

        return null
    }

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): BaseOoiLiveData<Tour> {
        // fragmentArgs is not passed on. Only id and initialArgs reach the loader.
        return TourLoader(application, id, initialArgs)
    }
}

/*
 * Edits a tour by generating its description through NavigationUtils and applying the result to
 * the repository value. reload marks the ViewModel busy, waits for the tour from
 * repositoryLiveData and requests a description. When a Tour comes back, its title, texts, labels
 * and properties go through bindEditAction, which builds an edited copy and stores it as a
 * temporary value.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.isRecordedHere
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.TourLoader
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * A ViewModel for editing a tour.
 */

class TourViewModel(application: Application) :
    EditOoiViewModel<Tour, Tour.Builder>(application) {

    fun reload(addTimeToTitle: Boolean = true, forceUpdate: Boolean = true) {
        busy.value = true

        // wait until the tour is available
        repositoryLiveData.observeForeverOnce {
            // fetch the description created with the SDK
            fetchDescription(addTimeToTitle, forceUpdate, it)
        }
    }

    private fun fetchDescription(addTimeToTitle: Boolean, forceUpdate: Boolean, tour: Tour?) {
        NavigationUtils.createDescription(oax, tour, addTimeToTitle, forceUpdate).async {
            onDescriptionLoaded(it)
        }
    }

    private fun onDescriptionLoaded(detailed: OoiDetailed?) {
        // busy is cleared before the type check, so it also ends when the result is null or not a
        // Tour.
        busy.value = false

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
        repositoryLiveData.observeForeverOnce {
            // Nothing is applied when the repository value is null.
            it ?: return@observeForeverOnce

            val builder = it.newBuilder()
            block(builder, it)

            repositoryLiveData.setTemporaryValue(builder.build())
        }
    }

    override fun notifyIfUnsynced(current: Tour): Tour? {
        if (!SyncUtils.isAllowedToSync(current)) {
            // When syncing is not allowed, returns a copy marked as recorded here; null means no
            // change.
            return current.newBuilder().isRecordedHere(true).build()
        }

        return null
    }

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Tour> {
        // Built from the id and the initial arguments.
        return TourLoader(application, id, initialArgs)
    }
}

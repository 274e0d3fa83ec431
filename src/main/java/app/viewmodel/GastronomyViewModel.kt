/*
 * Edits a Gastronomy held by a GastronomyDetailLiveData. bindEditAction waits once for a non-null
 * value, lets the caller change a builder made from it, and stores the rebuilt object with
 * setTemporaryValue.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Observer
import app.extensions.observeForeverOnce
import app.livedata.GastronomyDetailLiveData
import app.livedata.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy

class GastronomyViewModel(application: Application) :
    EditOoiViewModel<Gastronomy, Gastronomy.Builder>(application) {
    override fun bindEditAction(block: ((Gastronomy.Builder, Gastronomy) -> kotlin.Unit)) {
        repositoryLiveData.observeForeverOnce(Observer { gastronomy: Gastronomy? ->
            if (gastronomy == null) {
                // Null values are skipped without calling block.
                return@Observer
            }

            val builder: Gastronomy.Builder = gastronomy.newBuilder()
            block(builder, gastronomy)
            repositoryLiveData.setTemporaryValue(builder.build())
        })
    }

    override fun createRepository(
        application: Application,
        id: kotlin.String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Gastronomy> {
        // Copies initialArgs into a new Bundle, so a null argument still yields an empty Bundle.
        val initialData = Bundle()
        if (initialArgs != null) {
            initialData.putAll(initialArgs)
        }

        return GastronomyDetailLiveData(application, id, initialData)
    }
}

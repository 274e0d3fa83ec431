package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.BasketSyncLiveData
import app.livedata.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Basket

/**
 * Edits a basket (a list of the user's content). The basket comes from [BasketSyncLiveData]; an edit is
 * applied to a copy of the current basket and kept as a temporary value until it is saved.
 */
class EditBasketViewModel(application: Application) : EditOoiViewModel<Basket, Basket.Builder>(application) {

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Basket> = BasketSyncLiveData(application, id, initialArgs)

    override fun bindEditAction(binder: (builder: Basket.Builder, original: Basket) -> Unit) {
        // Applies the edit to the next basket delivered; without a basket the edit is dropped.
        repositoryLiveData.observeForeverOnce { basket: Basket? ->
            if (basket != null) {
                val builder = basket.newBuilder()
                binder(builder, basket)
                repositoryLiveData.setTemporaryValue(builder.build())
            }
        }
    }
}

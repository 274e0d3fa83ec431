/*
 * Satisfies the purchase.BillingViewModel contract without any billing: both purchase launchers
 * and release do nothing, and each query hands back a freshly created LiveData that this class
 * never writes to.
 */
package app.settings

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import purchase.ProLevel
import app.livedata.SingleLiveEvent

/**
 * No op implementation of the real implementation
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    purchase.BillingViewModel {

    override fun launchPurchaseFlow(
        activity: Activity,
        skpuId: String,
        oldSkuId: String?,
        skuType: purchase.BillingViewModel.SkuType,
        productId: String?,
        offerId: String?,
    ) {
        // Nothing on purpose.
    }

    override fun launchPurchaseFlowIfAllowed(
        activity: Activity,
        skuId: String,
        skuType: purchase.BillingViewModel.SkuType,
        productId: String?,
        offerId: String?,
        allowPurchaseSameProduct: Boolean,
    ) {}

    /**
     * Each call builds a new MutableLiveData with no value set, so observers never receive a
     * purchase state and callers cannot share one instance.
     */
    override fun getPurchaseState(): LiveData<purchase.BillingViewModel.PurchaseState> = MutableLiveData()

    /**
     * The liveData builder block is empty, so this source finishes without emitting any purchase
     * list.
     */
    override fun getPurchases(): LiveData<List<purchase.BillingViewModel.SubscriptionData>> = liveData {  }

    override fun getSubscriptionLevel(): LiveData<ProLevel> = SingleLiveEvent()

    override fun querySkuData(
        skuId: String,
        skuType: purchase.BillingViewModel.SkuType,
        offerIds: List<String>,
    ): LiveData<purchase.BillingViewModel.SkuData> = MutableLiveData()

    override fun release() {
    }

}

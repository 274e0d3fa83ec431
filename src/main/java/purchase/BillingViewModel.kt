package purchase

import android.app.Activity
import androidx.lifecycle.LiveData

/**
 * Interface for the view model of the billing client.
 *
 * @see BillingViewBinder
 */
interface BillingViewModel {

    /**
     * The internal state of the [BillingViewModel].
     */
    enum class PurchaseState {
        /**
         * IDLE means no purchase is in progress. The other two values mark the steps before and
         * after a purchase flow.
         */
        PREPARING_PURCHASE, FINISHING_PURCHASE, IDLE
    }

    /**
     * The current availability status.
     */
    enum class Availability {
        /**
         * SkuData.availability holds one of these values. errorDetails on SkuData can carry extra
         * text next to it.
         */
        AVAILABLE, CURRENTLY_NOT_AVAILABLE, ALREADY_OWNS_PRODUCT, NOT_SUPPORTED, BILLING_CLIENT_ERROR, USER_NOT_LOGGED_IN
    }

    /**
     * The SKU type.
     */
    enum class SkuType {
        /**
         * These are the two values ProductId.getSkuType chooses between, depending on whether the
         * SKU is one of the subscription SKUs.
         */
        SUBSCRIPTION, IN_APP
    }

    /**
     * The subscription data wrapper.
     */
    data class SubscriptionData(var id: String, var autoRenewing: Boolean = false, var purchased: Boolean = false, var acknowledged: Boolean = false)

    /**
     * A wrapper class for SKU details containing some specific entries.
     */
    data class SkuData(var availability: Availability,
                       var offerId: String? = null,
                       var finalPrice: String? = null,
                       var finalPeriod: String? = null,
                       var reducedPrice: String? = null,
                       var reducedPeriod: String? = null,
                       var reducedCycleCount: Int = 0,
                       var freeTrialPeriod: String? = null,
                       var errorDetails: String? = null) {

        /**
         * A trial is reported whenever a trial period is set, whatever its content. The price and
         * offer fields play no part.
         */
        fun hasFreeTrial(): Boolean {
            return freeTrialPeriod != null
        }
    }

    /**
     * Returns the current purchase state.
     */
    fun getPurchaseState(): LiveData<PurchaseState>

    /**
     * Returns the actual purchases.
     */
    fun getPurchases(): LiveData<List<SubscriptionData>>

    /**
     * Returns the current [ProLevel.PRO_PLUS] or [ProLevel.PRO] level.
     */
    fun getSubscriptionLevel(): LiveData<ProLevel>

    /**
     * Returns the details of the given SKU(s).
     */
    fun querySkuData(skuId: String, skuType: SkuType, offerIds: List<String>): LiveData<SkuData>

    /**
     * Launch the purchase flow using the [activity].
     */
    fun launchPurchaseFlowIfAllowed(
            activity: Activity,
            skuId: String,
            skuType: SkuType,
            productId: String?,
            offerId: String?,
            allowPurchaseSameProduct: Boolean)

    /**
     * Launch the purchase flow using the [activity].
     */
    fun launchPurchaseFlow(
            activity: Activity,
            skuId: String,
            oldSkuId: String?,
            skuType: SkuType,
            productId: String?,
            offerId: String?)

    fun release()
}

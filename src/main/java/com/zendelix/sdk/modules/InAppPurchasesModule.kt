/*
 * Declares the purchase-validation calls: one validates a real purchase and three test variants
 * are named for a failure, another failure and a success outcome. Each returns a
 * BaseRequest<Unit>, so only whether the request completes or fails carries information.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest

public interface InAppPurchasesModule : BaseModule {
    public fun validatePurchase(skuId: String, orderId: String, purchaseToken: String, offerId: String?, ooiId: String, isSubscription: Boolean): BaseRequest<Unit>
    /**
     * Unlike validatePurchase, the test variants take a purchaseId and have no offerId or ooiId.
     */
    public fun testValidatePurchaseFailure(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>
    public fun testValidatePurchaseOtherFailure(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>
    public fun testValidatePurchaseSuccess(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>
}

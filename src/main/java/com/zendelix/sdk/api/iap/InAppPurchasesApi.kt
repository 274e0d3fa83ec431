/*
 * Validates in-app purchases with the backend and also offers simulated validation outcomes.
 * validatePurchase works inside a session-based request: it builds a POST carrying the session
 * token and a JSON body, decodes a ValidatePurchaseAnswer, and maps it to a Unit success or a
 * failure. The three test methods block on a sleep through the util block helper and then replace
 * whatever result arrives with a fixed success or failure. Every request built through
 * createBaseRequest here uses DONT_CACHE options.
 */
package com.zendelix.sdk.api.iap

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.transformResult
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ValidatePurchaseException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class InAppPurchasesApi(oa: OAX, configuration: Configuration) :
    BaseApiX(oa, configuration), InAppPurchasesModule {

    /**
     * Passed to createBaseRequest as defaultCachingOptions, so validation answers are built with
     * the DONT_CACHE policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    override fun validatePurchase(
        skuId: String, orderId: String, purchaseToken: String, offerId: String?, ooiId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        // The HTTP request is built inside the session callback, so the token of the current
        // session is what goes into the request headers.
        return RequestFactory.createSessionBasedRequest(getOAX()) { session ->
            val token = session.token
            val baseRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createValidatePurchaseRequest(
                        skuId,
                        orderId,
                        purchaseToken,
                        offerId,
                        ooiId,
                        isSubscription,
                        token
                    ),
                    object : TypeReference<ValidatePurchaseAnswer>() {},
                    defaultCachingOptions
                )
            )

            // Success needs all of these: a successful result, a non-null answer, exactly one
            // contents entry, and errors that are null or empty. For example, two contents entries
            // or a single error entry fall through to "Purchase not valid".
            baseRequest.transformResult<Unit, ValidatePurchaseAnswer> { apiAnswerResult ->
                if (apiAnswerResult.isSuccess) {
                    val answer = apiAnswerResult.getOrNull()
                    if (answer != null && answer.getContents()?.size == 1 &&
                        (answer.getErrors() == null || answer.getErrors()!!.isEmpty())
                    ) {
                        // Success!
                        return@transformResult Result.success(Unit)
                    }
                } else {
                    // A transport or decode failure keeps its own exception; ApiException is used
                    // only when the result carries none.
                    return@transformResult Result.failure(
                        apiAnswerResult.exceptionOrNull()
                            ?: ApiException("Unknown failure processing validatePurchase request")
                    )
                }

                // This is reached only when the result succeeded but the answer failed the checks,
                // so exceptionOrNull() is null here and the cause is empty.
                Result.failure(
                    ValidatePurchaseException(
                        "Purchase not valid",
                        apiAnswerResult.exceptionOrNull()
                    )
                )
            }
        }
    }

    private fun createValidatePurchaseRequest(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        offerId: String?,
        ooiId: String,
        isSubscribe: Boolean,
        userToken: String
    ): Request {

        // For ooiId "123", orderId "A1" and isSubscribe true, the path ends in
        // purchase/123/subscribe and the query carries tid=A1.
        val uriBuilder: UriBuilder = getBaseUriBuilder().appendPath("purchase")
            .appendPath(ooiId)
            .appendQueryParameter("tid", orderId)
        if (isSubscribe) {
            uriBuilder.appendPath("subscribe")
        } else {
            uriBuilder.appendPath("buy")
        }
        // The platform is always the Google Play billing raw value and isSandbox is always false,
        // while orderId is sent both as tid and as transactionId.
        val node = ObjectMappers.sharedMapper.createObjectNode()
            .put("platform", Subscription.Platform.GOOGLE_PLAY_BILLING.mRawValue)
            .put("productId", skuId)
            .put("transactionId", orderId)
            .put("purchaseToken", purchaseToken)
            .put("isSandbox", false)
        // Without an offer, the offerId key is left out of the body rather than sent as null.
        if (offerId != null) {
            node.put("offerId", offerId)
        }

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken), node)
    }

    /**
     * Waits about five seconds, then discards the outcome and fails with a
     * ValidatePurchaseException whose cause is ApiException "Test error message".
     */
    override fun testValidatePurchaseFailure(
        skuId: String, orderId: String, purchaseToken: String, purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        val baseRequest = RequestFactory.createSessionBasedRequest(getOAX()) { _ ->
            getOAX().util().block<Unit> {
                try {
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    // An interruption is only printed, so the wait ends early and the same failure
                    // is still returned.
                    e.printStackTrace()
                }
            }
        }

        return baseRequest.transformResult<Unit, Unit?> { _ ->
            Result.failure<Unit>(
                ValidatePurchaseException(
                    "Test-Purchase not valid", ApiException(
                        "Test error message"
                    )
                )
            )
        }
    }

    /**
     * Waits one second, then the cast throws ClassCastException inside the block. The transform
     * ignores its input, so callers see ApiException "Some other error".
     */
    override fun testValidatePurchaseOtherFailure(
        skuId: String, orderId: String, purchaseToken: String, purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        val baseRequest = RequestFactory.createSessionBasedRequest(getOAX()) { _ ->
            getOAX().util().block<Unit?> {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                // Deliberately fails with a ClassCastException
                val errorTest = Any() as String
                Unit
            }
        }

        return baseRequest.transformResult<Unit, Unit?> { _ ->
            Result.failure<Unit>(ApiException("Some other error"))
        }
    }

    /**
     * Waits about five seconds, then always reports success, whatever the block returned.
     */
    override fun testValidatePurchaseSuccess(
        skuId: String, orderId: String, purchaseToken: String, purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        val baseRequest = RequestFactory.createSessionBasedRequest(getOAX()) { _ ->
            getOAX().util().block<Unit> {
                try {
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }

        return baseRequest.transformResult<Unit, Unit?> { _ ->
            Result.success(Unit)
        }
    }
}

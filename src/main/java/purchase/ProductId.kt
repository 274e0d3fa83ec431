/*
 * Purchasable products whose store SKU is built from the app's package name. The two subscription
 * SKUs decide each product's SKU type, and only the subscriptions map to a Pro level.
 */
package purchase

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import java.util.Locale

/**
 * All possible (IAP) product ids.
 */
enum class ProductId(private val rawValue: String) {
    TOUR_1("tour.1"),
    BOOK_1("book.1"),
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proplus");

    fun isSubscription(context: Context): Boolean {
        // True only for SUBSCRIPTION_PRO and SUBSCRIPTION_PRO_PLUS, because the other raw values
        // give different SKUs.
        return getSubscriptionSkus(context).contains(getSkuId(context))
    }

    fun getSkuId(context: Context): String {
        // The package name is lowercased with an English locale, so "com.Example.App" with "pro"
        // gives "com.example.app.pro".
        return context.packageName.lowercase(Locale.ENGLISH) + "." + rawValue
    }

    fun getSkuType(context: Context): BillingViewModel.SkuType {
        return if (isSubscription(context)) BillingViewModel.SkuType.SUBSCRIPTION else BillingViewModel.SkuType.IN_APP
    }

    fun getProLevel(): ProLevel? {
        return when (this) {
            SUBSCRIPTION_PRO -> ProLevel.PRO
            SUBSCRIPTION_PRO_PLUS -> ProLevel.PRO_PLUS
            else -> null
        }
    }

    companion object {

        @JvmStatic
        fun fromPriceInfo(priceInfo: PriceInfo?): ProductId? {
            return fromName(priceInfo?.name)
        }

        @JvmStatic
        fun fromName(priceInfoName: String?): ProductId? {
            // This is an exact, case-sensitive match on the raw value, and a null name matches
            // nothing.
            return values().firstOrNull { it.rawValue == priceInfoName }
        }

        @JvmStatic
        fun getSubscriptionSkus(context: Context): Set<String> {
            return setOf(
                    SUBSCRIPTION_PRO.getSkuId(context),
                    SUBSCRIPTION_PRO_PLUS.getSkuId(context)
            )
        }

    }

}

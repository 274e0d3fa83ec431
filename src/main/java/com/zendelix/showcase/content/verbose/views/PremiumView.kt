/*
 * Shows a purchase panel for a premium tour or book that the user cannot access yet, and keeps it
 * hidden in every other case. The host must call bind(fragment, viewModel) first; each later
 * bind(oax, …) stores the detailed object and runs updateVisibility. updateVisibility picks which
 * texts, bullets and checkmarks to show from the object's type and the online/print choice, then
 * calls bindDetailed to set up the purchase button. For the online product, bindDetailed observes
 * SKU data from BillingViewModel to set the button's label and enabled state. For a printed book,
 * the button instead reports OPEN_SHOP_URL to the result callback, and tapping either switch flips
 * onlineSelected and rebuilds the panel.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import colors.ColorResolver
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.skyline.R as SkylineR
import ui.avalanche.DetailModule
import formatting.TextFormatter
import app.ui.MembershipGates
import app.menu.OoiNavigator
import purchase.BillingViewBinder
import purchase.BillingViewModel
import purchase.BillingViewModel.Availability
import purchase.ProductId
import purchase.PurchaseSettings
import strings.StringTemplate

class PremiumView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), DetailModule, BillingViewBinder {

    /**
     * Set only by bind(fragment, viewModel); updateVisibility and bind(oax, …) fail their check
     * while this or viewModel is null.
     */
    private var fragment: BaseFragment? = null
    private var viewModel: BillingViewModel? = null

    private var premiumSwitchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var switchOne: LinearLayout? = null
    private var switchTwo: LinearLayout? = null
    private var checkmark1: ImageView? = null
    private var checkmark2: ImageView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null

    /**
     * Last object passed to bind(oax, …); while it is null, updateVisibility leaves the view
     * hidden.
     */
    private var detailed: OoiDetailed? = null
    /**
     * True selects the online product, false the printed book; it changes the layout only for
     * books, because tours hide the switch layout.
     */
    private var onlineSelected = true

    /**
     * Receives OPEN_SHOP_URL when the print-mode button is tapped; with no listener set, the tap
     * does nothing.
     */
    private var listener: ResultCallback? = null

    init {
        initViews(context)
    }

    /**
     * The inflated layout starts hidden; only updateVisibility or the SKU observer can make it
     * visible.
     */
    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_premium, this)

        visibility = GONE

        premiumSwitchLayout = findViewById(R.id.premium_switch_layout)

        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)

        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)

        // One oval drawable is shared as the background of both checkmarks and takes its size from
        // checkmark1's max size; both icons get the same text-colour tint.
        val mDrawable = ShapeDrawable(OvalShape())
        checkmark1?.let { mDrawable.intrinsicHeight = it.maxHeight }
        checkmark1?.let { mDrawable.intrinsicWidth = it.maxWidth }
        mDrawable.paint.color = ColorResolver.getColor(context, NavigationR.color.customer_colors__group_b)
        checkmark1?.background = mDrawable
        checkmark2?.background = mDrawable
        checkmark1?.setColorFilter(ColorResolver.getColor(context, NavigationR.color.customer_colors__group_b_text))
        checkmark2?.setColorFilter(ColorResolver.getColor(context, NavigationR.color.customer_colors__group_b_text))

        // Each switch only flips onlineSelected through selectOnline or selectPrint, which rebuild
        // the whole panel.
        switchOne = findViewById(R.id.premium_switch_1)
        switchOne?.setOnClickListener { selectOnline() }

        switchTwo = findViewById(R.id.premium_switch_2)
        switchTwo?.setOnClickListener { selectPrint() }
    }

    /**
     * Fails fast unless bind(fragment, viewModel) ran, then resets to GONE, so every path that
     * does not set VISIBLE leaves the panel hidden.
     */
    private fun updateVisibility() {
        check(viewModel != null && fragment != null) { "BillingView#provide() not called. Should be called directly after the view is created" }

        visibility = GONE

        val detailed = detailed ?: return
        val isInAppPurchasesEnabled = resources.getBoolean(NavigationR.bool.in_app_purchases__enabled)
        // A resource flag turns the whole module off when in-app purchases are disabled.
        if (!isInAppPurchasesEnabled) return

        // "== true" treats missing meta or premium data as no match, so such objects stay hidden.
        if (detailed is Tour && detailed.meta?.premium?.let { !it.isUserAccess } == true) {
            // A tour that is available in the Premium sphere but has not been purchased
            // yet
            visibility = VISIBLE
            // Tours show no online/print switch and drop the first and last bullet points.
            premiumSwitchLayout?.visibility = GONE
            bulletPoint0?.visibility = GONE
            bulletPoint4?.visibility = GONE
            bindDetailed(detailed)
        } else if (detailed is Literature && detailed.hasLabel(Label.PREMIUM) && detailed.meta?.premium?.let { !it.isUserAccess } == true) {
            // A book that is available in the Premium sphere but has not been purchased
            // yet
            visibility = VISIBLE
            // Book branch: the tour text is hidden and the rest depends on onlineSelected.
            tourText?.visibility = GONE

            if (onlineSelected) {
                // Counts entries of the "oois" value; if that value is missing or not a list, the
                // count is 0.
                bulletPoint0?.text = StringTemplate.from(context, NavigationR.string.purchase_online_tourAmount)
                    .arg(((detailed.get("oois") as? List<*>)?.size ?: 0).toString())
                    .format()
                bulletPoint0?.visibility = VISIBLE
                bulletPoint1?.visibility = VISIBLE
                bulletPoint2?.visibility = VISIBLE
                bulletPoint3?.visibility = VISIBLE

                // Just display the "Save 50%" style message if both prices are actually
                // set.
                val purchasePrice = detailed.meta?.premium?.price
                val normalPrice = detailed.priceInfo?.price
                if (purchasePrice != null && normalPrice != null) {
                    // toInt truncates the result: a purchase price of 7 against a normal price of
                    // 10 gives (1 - 0.7) * 100 = 30.000…04, shown as 30; a purchase price of 5
                    // against 10 gives 50.
                    val savedPercent = ((1.0 - (purchasePrice.toDouble() / normalPrice)) * 100).toInt()

                    bulletPoint4?.text = StringTemplate.from(context, NavigationR.string.purchase_online_saving)
                        .arg(savedPercent.toString())
                        .format()
                    bulletPoint4?.visibility = VISIBLE
                } else {
                    bulletPoint4?.visibility = GONE
                }

                // The visible checkmark marks the selected option; INVISIBLE keeps its space so
                // the switch layout does not shift.
                checkmark1?.visibility = VISIBLE
                checkmark2?.visibility = INVISIBLE

                printText?.visibility = GONE
            } else {
                // Print mode hides all five bullets and shows the ISBN line only when the book has
                // an ISBN.
                bulletPoint0?.visibility = GONE
                bulletPoint1?.visibility = GONE
                bulletPoint2?.visibility = GONE
                bulletPoint3?.visibility = GONE
                bulletPoint4?.visibility = GONE

                checkmark1?.visibility = INVISIBLE
                checkmark2?.visibility = VISIBLE

                detailed.isbn?.let {
                    printText?.text = StringTemplate.from(context, NavigationR.string.isbn_label)
                        .arg(it)
                        .format()
                    printText?.visibility = VISIBLE
                }
            }

            bindDetailed(detailed)
        }
    }

    /**
     * Resets the button to the error-price text and disables it first, so it stays that way if the
     * method returns early or the SKU data has not arrived yet.
     */
    fun bindDetailed(detailed: OoiDetailed) {
        // settings default values
        purchaseButton?.text = context.getString(NavigationR.string.error_price)
        purchaseButton?.isEnabled = false

        // Counts as a book only when the type is LITERATURE and the object is also a Literature
        // instance.
        val isBook = detailed.type == OoiType.LITERATURE && detailed is Literature

        // Non-books always take the online path, whatever onlineSelected holds.
        if (!isBook || onlineSelected) {
            // An unknown or missing paid-content id returns here and leaves the disabled default
            // button.
            val productId = ProductId.fromName(detailed.meta?.premium?.payedContentId) ?: return
            val skuId = productId.getSkuId(context)
            val skuType = productId.getSkuType(context)

            // The SKU observer is tied to the fragment's lifecycle owner; without one, the method
            // throws instead of observing.
            val viewLifecycleOwner = fragment?.lifecycleOwner
                ?: throw IllegalStateException("apply(OoiDetailed) called although Fragment viewLifecycle is null")

            // The callback re-checks PurchaseSettings on each emission and hides the whole panel
            // if purchases are off, even after updateVisibility showed it.
            viewModel?.querySkuData(skuId, skuType, emptyList())
                ?.observe(viewLifecycleOwner) { skuData ->
                    if (!PurchaseSettings.isPurchasesEnabled(context)) {
                        visibility = GONE
                        return@observe
                    } else {
                        visibility = VISIBLE
                    }

                    // Missing SKU data counts as currently not available, and the price falls back
                    // to the premium price from the object's meta.
                    val status = skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                    val finalPriceText = skuData?.finalPrice ?: detailed.meta?.premium?.price?.toString()

                    // Subscription products get a fixed book or tour label with no price;
                    // otherwise a missing price gives "unknown", and books and tours use different
                    // price templates.
                    val priceText = when {
                        ProductId.SUBSCRIPTION_PRO == productId -> context.getString(if (isBook) NavigationR.string.buyLiterature_pro else NavigationR.string.buyTour_pro)
                        ProductId.SUBSCRIPTION_PRO_PLUS == productId -> context.getString(if (isBook) NavigationR.string.buyLiterature_proPlus else NavigationR.string.buyTour_proPlus)
                        finalPriceText == null -> StringTemplate.from(context, SkylineR.string.unknown).format()
                        isBook -> StringTemplate.from(context, NavigationR.string.unlock_all_tours_price).arg(finalPriceText).format()
                        else -> StringTemplate.from(context, NavigationR.string.unlock_tour_price).arg(finalPriceText).format()
                    }

                    // Only AVAILABLE and USER_NOT_LOGGED_IN enable the button and show the price;
                    // every other status shows error or not-available text and disables it.
                    when (status) {
                        Availability.AVAILABLE -> {
                            purchaseButton?.isEnabled = true
                            purchaseButton?.text = priceText
                        }
                        Availability.CURRENTLY_NOT_AVAILABLE -> {
                            purchaseButton?.text = context.getString(NavigationR.string.error_price)
                            purchaseButton?.isEnabled = false
                        }
                        Availability.NOT_SUPPORTED -> {
                            purchaseButton?.text = context.getString(NavigationR.string.not_available)
                            purchaseButton?.isEnabled = false
                        }
                        Availability.USER_NOT_LOGGED_IN -> {
                            purchaseButton?.isEnabled = true
                            purchaseButton?.text = priceText
                        }
                        Availability.BILLING_CLIENT_ERROR -> {
                            purchaseButton?.isEnabled = false
                            purchaseButton?.text = context.getString(NavigationR.string.error_price)
                        }
                        Availability.ALREADY_OWNS_PRODUCT -> {
                            purchaseButton?.isEnabled = false
                            purchaseButton?.text = context.getString(NavigationR.string.error_price)
                        }
                    }
                }

            // The click needs both the fragment and its activity; if either is gone, the tap does
            // nothing.
            purchaseButton?.setOnClickListener {
                val host = fragment ?: return@setOnClickListener
                val activity = host.activity ?: return@setOnClickListener

                // If the user-presence check fails, the login screen opens instead; subscriptions
                // open the purchase screen, and other products start the billing flow with this
                // object's id.
                MembershipGates.observeUserPresence(host) { ok ->
                    if (!ok) {
                        OoiNavigator.showLogin(host, true)
                        return@observeUserPresence
                    }

                    when (productId) {
                        ProductId.SUBSCRIPTION_PRO -> OoiNavigator.showPurchase(host)
                        ProductId.SUBSCRIPTION_PRO_PLUS -> OoiNavigator.showPurchase(host)
                        else -> {
                            viewModel?.launchPurchaseFlowIfAllowed(activity, skuId, skuType, detailed.id, null, false)
                        }
                    }
                }
            }
        } else {
            // Printed book: offer the shop link instead of an in-app purchase
            val priceInfo = (detailed as Literature).priceInfo
            // Printed-book path: no SKU query is made, and the price comes from the book's own
            // price info.
            val priceText = priceInfo?.priceText

            // Enabled only when a price text exists and the shop-URL action is available for this
            // book.
            purchaseButton?.isEnabled = priceText != null && OoiAction.OPEN_SHOP_URL.isAvailable(context, detailed)

            purchaseButton?.text = if (priceText != null) StringTemplate.from(context, NavigationR.string.printed_book_price)
                .arg(priceText)
                .format() else context.getString(NavigationR.string.error_price)

            // The shop link is opened through the result callback rather than from this view.
            purchaseButton?.setOnClickListener {
                listener?.onResult(OoiAction.OPEN_SHOP_URL)
            }
        }
    }

    /**
     * Same precondition as updateVisibility, checked before the object is stored.
     */
    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        check(viewModel != null && fragment != null) { "BillingView#provide() not called. Should be called directly after the view is created" }
        this.detailed = detailed
        updateVisibility()
    }

    /**
     * Must run before any bind(oax, …) call, because both checks require these two values.
     */
    override fun bind(fragment: BaseFragment, viewModel: BillingViewModel) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    /**
     * Redraws the panel for the online product; the button is rebuilt as well.
     */
    fun selectOnline() {
        onlineSelected = true
        updateVisibility()
    }

    /**
     * Redraws the panel for the printed book, which switches the button to the shop-link path.
     */
    fun selectPrint() {
        onlineSelected = false
        updateVisibility()
    }

    /**
     * Replaces any earlier callback; only the print-mode button uses it.
     */
    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }
}

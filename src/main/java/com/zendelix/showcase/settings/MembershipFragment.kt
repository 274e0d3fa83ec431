/*
 * Shows the signed-in user's membership card: tier badge, title, start date, billing period, next
 * billing date, a color-coded status, the user's name and avatar, and an optional action button
 * chosen from the membership's subscriptions. onCreate obtains a fragment-scoped
 * MembershipViewModel and an activity-scoped billing view model. onCreateView binds the views and
 * shows the busy loader. onActivityCreated then observes the membership and calls updateMembership
 * on each emission. updateMembership fills the card, hands the status to updateStatus and may
 * insert a runtime button through addButton, whose click handlers go either to the purchase screen
 * or to subscription settings.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.community.MembershipAnswer
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebPageFragment
import app.extensions.getActiveSubscription
import app.extensions.findCurrentSubscription
import app.extensions.findValidSubscription
import app.extensions.getValidityText
import app.extensions.isBasic
import app.extensions.isProOrProPlus
import app.extensions.isProPlusUser
import app.extensions.isGooglePlayForThisApp
import app.extensions.getDaysUntilExpiry
import app.extensions.isCancelled
import app.extensions.isBrainTreeOrVoucher
import app.extensions.isExpiringSoon
import app.extensions.fullName
import app.extensions.profileImage
import app.extensions.observeOnce
import app.menu.OoiNavigator
import purchase.BillingViewModel
import purchase.ProLevel
import purchase.PurchaseSettings
import app.viewmodel.MembershipViewModel
import app.viewmodel.SharedUserViewModel
import app.snippet.ColorUtils
import formatting.DateFormatter
import formatting.TextFormatter
import display.DensityUtils
import app.ui.binding.LayoutHolder
import de.alpstein.alpregio.HistorischesWeserbergland.R

class MembershipFragment : ToolbarFragment() {

    /**
     * All view references are nullable and assigned in onCreateView, and every use goes through ?.
     * so calls made while no view exists do nothing.
     */
    private var membershipCard: ConstraintLayout? = null
    private var membershipBadge: ImageView? = null
    private var membershipName: TextView? = null
    private var profileImage: ImageView? = null
    private var membershipSince: TextView? = null
    private var userName: TextView? = null
    private var membershipStatusBlob: ImageView? = null
    private var membershipStatus: TextView? = null
    private var billingPeriod: TextView? = null
    private var nextExtension: TextView? = null
    private var manageSubscriptionsButton: TextView? = null
    private var renewInfoCard: CardView? = null
    private var loadingState: LoadingStateView? = null

    /**
     * Assigned in onCreate, so onActivityCreated and updateMembership must only run after it.
     */
    private lateinit var membershipAnswerViewModel: MembershipViewModel
    /**
     * Taken from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity and outlives this fragment.
     */
    private lateinit var billingViewModel: BillingViewModel

    companion object {
        @JvmStatic
        fun create(): MembershipFragment {
            // The only input is the title string resource, kept in the arguments Bundle so it is
            // restored when the fragment is recreated.
            val args = Bundle()
            args.putInt("module_title_id", R.string.community_myPayments)

            val fragment = MembershipFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observed with the view lifecycle owner so updates stop when the view is destroyed. Every
        // emission switches the loader from the BUSY state set in onCreateView to IDLE, even a
        // null answer, which updateMembership then ignores.
        membershipAnswerViewModel.getMembership().observe(safeViewLifecycleOwner) { membershipAnswer ->
            loadingState?.setState(LoadingStateView.LoadingState.IDLE)
            updateMembership(membershipAnswer)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the membership data survives configuration changes but is
        // not shared with other screens.
        membershipAnswerViewModel = ViewModelProvider(this).get(MembershipViewModel::class.java)
        billingViewModel = ViewModelProvider(requireActivity()).get(app.settings.BillingViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_membership_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        // The as Type? casts give null for a missing view and throw for a view of another type.
        membershipCard = holder.findView(R.id.membership_card) as ConstraintLayout?
        membershipBadge = holder.findView(R.id.membership_badge) as ImageView?
        membershipName = holder.findView(R.id.membership_name) as TextView?
        profileImage = holder.findView(R.id.profile_image) as ImageView?
        membershipSince = holder.findView(R.id.membership_since) as TextView?
        userName = holder.findView(R.id.user_name) as TextView?
        membershipStatusBlob = holder.findView(R.id.membership_status_blob) as ImageView?
        membershipStatus = holder.findView(R.id.membership_status) as TextView?
        billingPeriod = holder.findView(R.id.billing_period) as TextView?
        nextExtension = holder.findView(R.id.next_extension) as TextView?
        manageSubscriptionsButton = holder.findView(R.id.button_manage_subscriptions) as TextView?
        renewInfoCard = holder.findView(R.id.renew_info_card) as CardView?

        manageSubscriptionsButton?.setOnClickListener {
            // This initial listener uses the default false flag, so before the membership arrives
            // a tap always launches the external subscriptions intent; updateMembership replaces
            // it.
            openManageSubscription()
        }

        // Loading
        loadingState = holder.findView(R.id.loading_state) as LoadingStateView?
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)

        val view = holder.view
        markInsetsHandled(view)
        return view
    }

    private fun updateMembership(membershipAnswer: MembershipAnswer?) {
        // A null answer, or one without a membership, leaves the card as the layout defines it.
        val membership = membershipAnswer?.membership ?: return

        // Badge image
        membershipBadge?.run {
            // Pro Plus is checked before Pro. A membership that is neither hides the badge, but
            // the tint below is applied either way.
            if (membership.isProPlusUser) {
                setImageResource(R.drawable.ic_pro_plus_24dp)
            } else if (membership.isProUser) {
                setImageResource(R.drawable.ic_pro)
            } else {
                visibility = View.GONE
            }
            setColorFilter(ContextCompat.getColor(context, R.color.pro_blue_mid))
        }

        // Membership name
        membershipName?.text = membership.title

        val dateFormatter: DateFormatter = TextFormatter.create(requireContext()).dateFormatter()

        // Membership since
        if (membership.isProUser) {
            // The start date is shown only for Pro users whose current subscription has a
            // createdAt entry; otherwise membershipSince keeps its layout text.
            membership.findCurrentSubscription()?.get("createdAt")?.let { date ->
                membershipSince?.text = "${getString(R.string.startingFrom)} ${dateFormatter.formatDate(date).text()}"
            }
        }

        billingPeriod?.text = membership.getValidityText(requireContext())

        // Without a current subscription or a billing date, the next-extension text stays
        // unchanged.
        membership.findCurrentSubscription()?.nextBillingDate?.let { nextBillingDate ->
            nextExtension?.text = dateFormatter.formatDate(nextBillingDate).text()
        }

        // Status, color code it
        updateStatus(membership)

        // User name
        SharedUserViewModel.userFor(this).observeOnce(safeViewLifecycleOwner) { user ->
            user?.let {
                userName?.text = it.fullName

                // Profile picture
                profileImage?.run {
                    // Loads a small square version of the user's profile image at low priority and
                    // crops it to a circle, showing the default avatar both while loading and if
                    // the load fails.
                    OAGlide.with(this@MembershipFragment)
                        .load(OAImage.builder(it.profileImage?.id).smallSquare().build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.user_profile_image_default)
                        .error(R.drawable.user_profile_image_default)
                        .circleCrop()
                        .into(this)
                }
            }
        }

        // May be null. Both the extension button logic and the renew info card below read it.
        val currentSubscription = membership.findValidSubscription(requireContext())

        // Extension button
        if (!(membership.isProPlusUser && membership.getActiveSubscription(requireContext()) == null)
            && !(membership.isProOrProPlus() && (membership.businessLevel?.toIntOrNull() ?: 0) > 0)
        ) {
            // Reached only when the user is not a Pro Plus member without an active subscription
            // and not a Pro or Pro Plus member with a business level above zero. For example,
            // businessLevel "2" skips all buttons, while null or non-numeric text counts as 0.
            if (membership.isBasic()) {
                // Basic members get an upgrade button whose label depends on whether the Pro
                // product's SKU data offers a free trial. The query is asynchronous, so the button
                // appears only once it answers.
                ProLevel.fromId(ProLevel.PRO.id)?.let { productId ->
                    billingViewModel.querySkuData(
                        productId.getSkuId(requireContext()),
                        productId.getSkuType(requireContext()),
                        emptyList()
                    ).observeOnce(safeViewLifecycleOwner) {
                        // Null SKU data falls through to the plain upgrade headline.
                        if (it != null && it.hasFreeTrial()) {
                            addButton(R.style.AppTheme_Base_GroupBButton, R.string.payments_upgradePro) {
                                openPurchase()
                            }
                        } else {
                            addButton(R.style.AppTheme_Base_GroupBButton, R.string.alert_upgrade_headline) {
                                openPurchase()
                            }
                        }
                    }
                }
            } else {
                // The branches are checked in order. A cancelled Google Play subscription of this
                // app gets a renew button that opens the store settings for its product. Otherwise
                // a Google Play subscription of a Pro user gets an upgrade-to-Pro-Plus button.
                // Otherwise a Braintree or voucher subscription with 0 or more days until expiry
                // gets a renew button.
                if (currentSubscription != null && currentSubscription.isGooglePlayForThisApp(requireContext()) && currentSubscription.isCancelled()) {
                    addButton(
                        R.style.AppTheme_Base_BlueGrayButton,
                        R.string.cancelled_subscription_panel_renew_button_android
                    ) {
                        openSubscriptionSettings(currentSubscription.payedContentId)
                    }
                } else if (currentSubscription != null && currentSubscription.isGooglePlayForThisApp(requireContext()) && membership.isProUser) {
                    addButton(
                        R.style.AppTheme_Base_BlueGrayButton,
                        R.string.payments_upgradeProPlus
                    ) {
                        openPurchase()
                    }
                } else if (currentSubscription?.isBrainTreeOrVoucher() == true && currentSubscription.getDaysUntilExpiry(
                        requireContext()
                    ) > -1
                ) {
                    // The button is disabled unless the subscription is expiring soon, so one far
                    // from expiry shows it grayed out.
                    addButton(
                        R.style.AppTheme_Base_BlueGrayButton,
                        R.string.cancelled_subscription_panel_renew_button_android,
                        !currentSubscription.isExpiringSoon(requireContext())
                    ) {
                        openPurchase(true)
                    }
                }
            }
        }

        // Renew info
        if (currentSubscription != null && currentSubscription.getDaysUntilExpiry(requireContext()) > 7) {
            // Shown only when more than 7 days remain: 8 days shows it, 7 does not. Nothing here
            // hides it again.
            renewInfoCard?.visibility = View.VISIBLE
        }

        // Manage subscriptions
        manageSubscriptionsButton?.run {
            // Recomputed on every update. It is true only for a Pro or Pro Plus membership whose
            // current subscription is a Google Play purchase of this app.
            val isGooglePlayForThisApp = membership.isProOrProPlus() &&
                    membership.findCurrentSubscription()?.isGooglePlayForThisApp(requireContext()) == true
            // Replaces the listener set in onCreateView so that a tap passes this flag.
            setOnClickListener { openManageSubscription(isGooglePlayForThisApp) }
            if (isGooglePlayForThisApp) {
                text = getString(R.string.cancel_subscription_exit_interview)
            } else {
                text = getString(R.string.manage_abo_inApp)
            }
        }
    }

    /**
     * Builds a themed StandardButton at runtime and pins it inside membershipCard: full width,
     * below nextExtension, 24dp above and 16dp below. Nothing is added when Pro upgrades are
     * disabled in PurchaseSettings.
     */
    private fun addButton(
        @StyleRes buttonTheme: Int,
        @StringRes buttonString: Int,
        grayOut: Boolean = false,
        clickListener: View.OnClickListener
    ) {

        if (!PurchaseSettings.isProUpgradesEnabled(requireContext())) return

        // The ContextThemeWrapper applies the style resource as a theme, so the button picks up
        // that styling when it is constructed.
        StandardButton(ContextThemeWrapper(context, buttonTheme), null).apply {
            text = getString(buttonString)
            isEnabled = !grayOut
            setOnClickListener(clickListener)
            visibility = View.VISIBLE
            // A generated id is needed because ConstraintSet addresses views only by id.
            id = View.generateViewId()

            // Without membershipCard the button is configured but never attached. The -1 and -2
            // below are MATCH_PARENT width and WRAP_CONTENT height.
            membershipCard?.let { layout ->
                layout.addView(this, ViewGroup.LayoutParams(-1, -2))

                ConstraintSet().apply {
                    // clone copies the current constraints of every child, so applyTo changes only
                    // the new button's constraints and leaves the rest intact.
                    clone(layout)
                    connect(
                        id,
                        ConstraintSet.START,
                        layout.id,
                        ConstraintSet.START
                    )
                    connect(
                        id,
                        ConstraintSet.END,
                        layout.id,
                        ConstraintSet.END
                    )
                    // If nextExtension is null there is no top constraint, and the button is held
                    // only by start, end and bottom.
                    nextExtension?.let {
                        connect(id, ConstraintSet.TOP, it.id, ConstraintSet.BOTTOM)
                    }
                    connect(
                        id,
                        ConstraintSet.BOTTOM,
                        layout.id,
                        ConstraintSet.BOTTOM
                    )
                    // The margins are converted from dp to pixels for the current screen density.
                    setMargin(id, ConstraintSet.TOP, DensityUtils.dpToPx(requireContext(), 24f))
                    setMargin(id, ConstraintSet.BOTTOM, DensityUtils.dpToPx(requireContext(), 16f))
                    applyTo(layout)
                }
            }
        }
    }

    /**
     * With the Google Play flag and a network connection, opens an in-app web page through the
     * navigation delegate; nothing happens if newInstance returns null. In every other case it
     * launches the subscriptions intent without a product id.
     */
    private fun openManageSubscription(isGooglePlayForThisApp: Boolean = false) {
        if (isGooglePlayForThisApp && ConnectivityHelper.isNetworkAvailable(requireContext())) {
            // In-app manage subscription
            WebPageFragment.newInstance(oax)?.let { delegate.navigateTo(it, null) }
        } else {
            val intent = IntentFactory.createSubscriptionsIntent(requireContext(), null)
            onToolbarUpdate()
            startActivity(intent)
        }
    }

    private fun openSubscriptionSettings(productId: String) {
        // The same intent as the fallback in openManageSubscription, but scoped to one product id.
        val intent = IntentFactory.createSubscriptionsIntent(requireContext(), productId)
        onToolbarUpdate()
        startActivity(intent)
    }

    private fun openPurchase(allowPurchaseOwnedProduct: Boolean = false) {
        // allowPurchaseOwnedProduct is true only from the Braintree or voucher renew button.
        OoiNavigator.showPurchase(this, allowPurchaseOwnedProduct = allowPurchaseOwnedProduct)
    }

    /**
     * Three cases, in order. A business level above zero shows the active state in a fixed color.
     * Otherwise a non-Pro membership shows "no active subscription" in another fixed color.
     * Otherwise the text and color come from the membership itself. Every parseColor call is also
     * given oa_gray_97.
     */
    private fun updateStatus(membership: Membership) {
        if ((membership.businessLevel?.toIntOrNull() ?: 0) > 0) {
            val color = "#8a9903"
            membershipStatusBlob?.run {
                setColorFilter(ColorUtils.parseColor(color, ContextCompat.getColor(context, R.color.oa_gray_97)))
            }
            membershipStatus?.text =
                getString(R.string.payments_active_state)
        } else if (!membership.isProUser) {
            // No active subscription
            val color = "#979797"
            membershipStatusBlob?.run {
                setColorFilter(ColorUtils.parseColor(color, ContextCompat.getColor(context, R.color.oa_gray_97)))
            }
            membershipStatus?.text =
                getString(R.string.payments_noActiveSubscription)
        } else {
            membershipStatusBlob?.run {
                setColorFilter(
                    ColorUtils.parseColor(membership.statusColor, ContextCompat.getColor(context, R.color.oa_gray_97))
                )
            }
            membershipStatus?.text = membership.statusText
        }
    }
}

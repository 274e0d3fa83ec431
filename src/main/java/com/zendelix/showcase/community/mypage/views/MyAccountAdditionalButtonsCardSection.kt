/*
 * Shows the "my account" card on the community page. The card stays hidden until bindUser gets a
 * non-null user, then asks the purchases repository for a count and fills the button list once
 * that count arrives. Which buttons appear depends on the pro-upgrades setting, the purchase count
 * and whether a support URL resource exists. Each click logs an analytics event, then either
 * passes a MainMenuItem to the listener from setListener or, for support, opens the URL in another
 * activity.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Toast
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.ui.header.HeaderButtonsLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import formatting.TextFormatter
import display.DensityUtils
import purchase.PurchaseSettings
import app.snippet.resourceId
import java.net.URI
import java.net.URISyntaxException

/**
 * A block of buttons and a label.
 */
class MyAccountAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : HeaderButtonsLayout(context, attrs), ItemBinder {

    /**
     * Receives the menu actions from the buttons; while it is null, clicks only log analytics.
     */
    private var listener: ActionListener? = null

    init {
        // Starts hidden so that nothing shows before a user is bound.
        visibility = View.GONE

        header.text = context.getString(R.string.community_myAccount)
    }

    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, forYouAnswer: ForYouAnswer?) {
        // not needed
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        val currentUser = user
        // A null user hides the card but leaves any buttons already added, so a later bind with a
        // user just shows them again.
        if (currentUser == null) {
            visibility = View.GONE
            return
        } else if (additionalButtonsView.childCount > 0) {
            // Did we already populate the view?
            visibility = View.VISIBLE
            return
        }

        visibility = View.VISIBLE

        // The buttons are built only in this callback, once the count is known; until then the
        // card is visible with only its header.
        RepositoryManager.instance(context).purchases.countRequest.async { purchasesCount ->
            updateButtons(purchasesCount)
        }
    }

    private fun updateButtons(purchasesCount: Int?) {
        // Checked again because several bindUser calls can each start a count request before the
        // first callback adds buttons; only the first callback to arrive fills the list.
        if (additionalButtonsView.childCount > 0) {
            // Did we already populate the view?
            return
        }

        val showMemberships = PurchaseSettings.isProUpgradesEnabled(context)
        // A null count is treated like zero, so the purchases button is left out.
        val hasPurchases = purchasesCount != null && purchasesCount > 0

        // Memberships and pro benefits share one flag, so they appear or vanish together, with
        // purchases placed between them.
        if (showMemberships) {
            additionalButtonsView.addButton(
                textResourceId = R.string.community_myPayments,
                iconResourceId = R.drawable.ic_business_card_24dp
            ).setOnClickListener { onPaymentsClicked(it) }
        }

        if (hasPurchases) {
            additionalButtonsView.addButton(
                textResourceId = R.string.community_purchases,
                iconResourceId = R.drawable.ic_shopping_cart_24dp
            ).setOnClickListener { onPurchasesClicked(it) }
        }

        if (showMemberships) {
            additionalButtonsView.addButton(
                textResourceId = R.string.pro_benefits,
                iconResourceId = R.drawable.ic_pro_checked_24dp
            ).setOnClickListener { onProBenefitsClicked(it) }
        }

        // The support entry is looked up by name; an id of 0 means the resource is absent, and an
        // empty string also skips the button.
        resourceId(context, "support__general_url", "string").takeIf { stringRes ->
            stringRes != 0
        }?.let { stringRes ->
            resources.getString(stringRes).takeIf { url ->
                url.isNotEmpty()
            }?.let { url ->
                try {
                    // The URI constructor only serves as a check: if it throws URISyntaxException,
                    // the support button is not added.
                    URI(resources.getString(stringRes))
                    additionalButtonsView.addButton(
                        textResourceId = R.string.pro_support_title,
                        iconResourceId = R.drawable.ic_question_mark_alt_24dp
                    ).setOnClickListener { onSupportClicked(url, it) }
                } catch (ignored: URISyntaxException) {
                }
            }
        }

        // Spacer
        additionalButtonsView.addDivider(
            dividerColorResourceId = R.color.oa_gray_divider,
            backgroundColorResourceId = R.color.oa_white,
            padding = DensityUtils.dpToPx(context, 16f)
        )
    }

    private fun onPaymentsClicked(view: View?) {
        Analytics.trackEvent("payments")
        listener?.onAction(MainMenuItem.OPEN_MEMBERSHIP_PAGE)
    }

    private fun onPurchasesClicked(view: View?) {
        Analytics.trackEvent("purchases")
        listener?.onAction(MainMenuItem.OPEN_PURCHASES)
    }

    private fun onProBenefitsClicked(view: View?) {
        Analytics.trackEvent("benefits")
        listener?.onAction(MainMenuItem.OPEN_PRO_BENEFITS)
    }

    private fun onSupportClicked(url: String, view: View?) {
        Analytics.trackEvent("support")
        try {
            // If no activity can handle the URL, a long toast with the unknown-string message is
            // shown instead.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.unknown, Toast.LENGTH_LONG).show()
        }
    }

}

/*
 * Shows a purchase panel for literature that lacks the PREMIUM label, with its ISBN and a buy
 * button. initViews inflates the layout and starts hidden. bind then decides visibility and fills
 * the texts. A tap on the button reports OPEN_SHOP_URL to the stored ResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.avalanche.OoiAction
import app.avalanche.ResultCallback

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter


import ui.avalanche.DetailModule

class NonPremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), DetailModule {

    private var isbnText: TextView? = null
    private var purchaseButton: Button? = null
    /**
     * Receives OPEN_SHOP_URL from purchase taps; while null, taps do nothing.
     */
    var listener: ResultCallback? = null
    /**
     * Set only when bind shows the panel; a later bind that hides the panel leaves the previous
     * value in place.
     */
    private var literature: Literature? = null

    init {
        initViews(context)
    }

    override fun setResultCallback(newListener: ResultCallback) {
        this.listener = newListener
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        detailed: OoiDetailed
    ) {
        // Any non-literature object, or literature labelled PREMIUM, hides the panel and skips all
        // text updates.
        if (detailed !is Literature || detailed.hasLabel(Label.PREMIUM)) {
            visibility = View.GONE
            return
        }

        // The click listener is attached only when the shop action reports itself available for
        // this object and context.
        if (OoiAction.OPEN_SHOP_URL.isAvailable(context, detailed)) {
            purchaseButton?.setOnClickListener { v ->
                this@NonPremiumView.onPurchaseClick(v)
            }
        }

        visibility = View.VISIBLE
        literature = detailed

        // With no ISBN, the ISBN text is left as it already was.
        detailed.isbn?.let {
            isbnText?.text = TextFormatter.from(context, com.zendelix.navigation.R.string.isbn_label)
                .text(it).build()
        }

        // The printed_book_price string is filled with the price text, or with the buy string when
        // priceInfo or its price text is null.
        purchaseButton?.text = TextFormatter.from(context, com.zendelix.navigation.R.string.printed_book_price)
            .text(detailed.priceInfo?.priceText
                ?: context.getString(com.zendelix.navigation.R.string.buy))
            .build()
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_non_premium, this)
        // The panel stays hidden until a bind accepts an object.
        visibility = View.GONE
        purchaseButton = findViewById(R.id.description_button_purchase)
        isbnText = findViewById(R.id.text_ISBN)
    }

    private fun onPurchaseClick(v: View) {
        listener?.onResult(OoiAction.OPEN_SHOP_URL)
    }
}

/*
 * Shows the ooi's website as a tappable link and reports taps as OPEN_WEBSITE through the
 * ResultCallback given to setResultCallback. The view starts hidden, and bind reveals it, fills
 * the link text and sets the click handler only when the website action is available for the ooi.
 * The callback is read at tap time, so binding and setting the callback may happen in either
 * order.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import ui.avalanche.DetailModule

/**
 * Shows a clickable link to the ooi's website in a *TextView*.
 *
 * [bind] shows this view only if the website action is available for the ooi.
 */
class OoiDetailedWebsiteView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : ConstraintLayout(context, attrs), DetailModule {
    /**
     * Stays null until setResultCallback is called, and taps before then report nothing.
     */
    var listener: ResultCallback? = null

    var websiteLink: TextView? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates the layout directly into this ConstraintLayout, so the link view is a child of
        // this view.
        inflate(context, R.layout.ooi_details_module_webseite, this)
        websiteLink = findViewById(R.id.ooi_detailed_webseite_link)
        visibility = View.GONE
    }

    private fun onWebsiteClick(websiteView: OoiDetailedWebsiteView, view: View) {
        val listener = websiteView.listener
        listener?.onResult(OoiAction.OPEN_WEBSITE)
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        detailed: OoiDetailed
    ) {
        if (OoiAction.OPEN_WEBSITE.isAvailable(context, detailed)) {
            visibility = View.VISIBLE
            websiteLink?.text = DistanceHelper.formatWebsite(detailed, true)
            // The click handler reads the listener field when tapped, not when bound, so a
            // callback set later still receives the tap.
            websiteLink?.setOnClickListener { view -> this.onWebsiteClick(this, view) }
        }
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }
}

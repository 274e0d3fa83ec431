/*
 * Shows a booking button on a detail screen only when the ticket-URL action is available for the
 * bound object. A tap is reported to the registered ResultCallback as OoiAction.OPEN_TICKET_URL.
 * The view starts hidden, and bind is the only place that reveals it.
 */
package com.zendelix.showcase.content.verbose.views

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import ui.avalanche.DetailModule

class OoiDetailedBookingWebsiteButtonView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), DetailModule {

    var button: StandardButton? = null
    private var listener: ResultCallback? = null

    init {
        setupView(context)
    }

    private fun setupView(context: Context) {
        inflate(context, R.layout.ooi_details_module_booking_webseite, this)

        button = findViewById(R.id.ooi_detailed_booking_webseite_btn)

        // Stays hidden until bind finds the action available; bind has no branch that hides it
        // again.
        visibility = View.GONE
    }

    private fun onBookingClicked(view: View) {
        // Nothing happens on a tap if setResultCallback has not been called yet.
        listener?.onResult(OoiAction.OPEN_TICKET_URL)
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        if (OoiAction.OPEN_TICKET_URL.isAvailable(context, detailed)) {
            visibility = View.VISIBLE
            // The label and click listener are set only here, so when the action is unavailable
            // the button is left with no label and no listener.
            button?.setText(com.zendelix.navigation.R.string.book)
            button?.setOnClickListener(this@OoiDetailedBookingWebsiteButtonView::onBookingClicked)
        }
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }
}

/*
 * Shows an inquire button and a booking button for an ooi, keeping the whole module hidden until
 * at least one of those actions is available. The host registers a ResultCallback and calls bind,
 * which passes this view to detailed.apply as an OoiDetailedAction. The handle overloads for Poi,
 * Gastronomy, Hut, Facility, Lodging and Offer call applyDetailed, and every other overload is
 * empty. applyDetailed picks visibility and labels by ooi type and delegates booking setup to the
 * companion's setupBooking. Button clicks go to the callback as OoiAction.OPEN_INQUIRE or
 * OPEN_BOOKING.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.avalanche.ResultCallback

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import ui.avalanche.DetailModule

/**
 * Detail module showing the inquire and booking buttons of an ooi
 */
class OoiDetailedInquireAndBookingButtonView : ConstraintLayout,
    DetailModule,
    OoiDetailedAction {
    private var inquireButton: ButtonWithCenteredIcon? = null
    private var bookingButtonContainer: LinearLayout? = null
    private var bookingButton: ButtonWithCenteredIcon? = null
    private var bookingButtonText: TextView? = null

    /**
     * Stays null until setResultCallback is called, so clicks before that are silently dropped by
     * the safe calls in the click handlers.
     */
    private var listener: ResultCallback? = null

    private var divider: DividerView? = null

    /**
     * This is the only constructor, the two-argument form used when the view is inflated from XML,
     * and it builds the children immediately.
     */
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        initViews(context)
    }

    private fun onInquireClick(@Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun onBookingClick(@Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onResult(OoiAction.OPEN_BOOKING)
    }

    /**
     * Sends the same action as onInquireClick, but this is the handler that stays attached,
     * because applyDetailed sets it after the type switch.
     */
    private fun onInquireButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onResult(OoiAction.OPEN_INQUIRE)
    }

    private fun initViews(context: Context) {
        // Inflates into this ConstraintLayout, so the findViewById lookups below search the
        // inflated children; an id missing from the layout leaves that field null.
        View.inflate(context, R.layout.ooi_details_module_inquire_and_booking_button, this)
        inquireButton = findViewById(R.id.ooi_detailed_inquire_btn)
        divider = findViewById(R.id.divider)
        bookingButtonContainer = findViewById(R.id.booking_button_container)
        bookingButton = findViewById(R.id.ooi_detailed_booking_btn)
        bookingButtonText = findViewById(R.id.ooi_detailed_booking_btn_text)

        // Starts hidden so the module takes no space; only applyDetailed ever switches the whole
        // view to VISIBLE.
        visibility = View.GONE
    }

    /**
     * Shows this view and the divider when inquiry or booking is available, and never sets the
     * whole view back to GONE.
     */
    fun applyDetailed(detailed: OoiDetailed) {
        // Show the inquire button if the ooi can be inquired
        if (OoiAction.OPEN_INQUIRE.isAvailable(context, detailed)) {
            inquireButton?.setOnClickListener { onInquireClick(it) }
            inquireButton?.visibility = View.VISIBLE
            visibility = View.VISIBLE
            divider?.visibility = View.VISIBLE
        } else {
            inquireButton?.visibility = View.GONE
        }

        // Runs before the type switch so that the HUT branch can afterwards recolour the booking
        // button and re-show the subtext that setupBooking hides.
        val bookingAvailable =
            setupBooking(context, detailed, bookingButton, bookingButtonText) { onBookingClick(it) }

        when (detailed.type) {
            OoiType.POI ->
                inquireButton?.text = context.resources.getString(com.zendelix.navigation.R.string.message)

            OoiType.GASTRONOMY ->
                inquireButton?.text = context.resources.getString(com.zendelix.navigation.R.string.reservation_request)

            // Forces the inquire button visible even when OPEN_INQUIRE is unavailable; the module
            // itself still stays GONE unless some action made it visible.
            OoiType.LODGING -> {
                inquireButton?.text = context.resources.getString(com.zendelix.navigation.R.string.booking_request)
                inquireButton?.visibility = View.VISIBLE
            }

            OoiType.HUT -> {
                // True only for a Hut whose hutInfo is non-null and contains the official-hut
                // flag; a null hutInfo yields null, and == true turns that into false.
                val hutText =
                    (detailed as? Hut)?.hutInfo?.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT) == true
                if (hutText) {
                    // This is shown even when booking is unavailable, in which case setupBooking
                    // never touched the subtext.
                    bookingButtonText?.visibility = View.VISIBLE
                    bookingButton?.setBackgroundColor(
                        context.getColor(R.color.oa_icon_font_icon_blue)
                    )
                    inquireButton?.text = context.resources.getString(com.zendelix.navigation.R.string.classified_poi_book_place_to_sleep)
                } else {
                    inquireButton?.text = context.resources.getString(com.zendelix.navigation.R.string.booking_request)
                }
            }

            else -> Unit
        }

        // Replaces the listener set earlier and is attached even when inquiry is unavailable; the
        // button is then hidden, except for LODGING.
        inquireButton?.setOnClickListener { onInquireButtonClick(it) }

        // Booking alone is enough to reveal the module, which also shows the container that
        // setupBooking does not touch.
        if (bookingAvailable) {
            divider?.visibility = View.VISIBLE
            visibility = View.VISIBLE
            bookingButton?.visibility = View.VISIBLE
            bookingButtonContainer?.visibility = View.VISIBLE
        }
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        // Only the detailed object is used; the ooi chooses which handle overload receives it.
        detailed.apply(this)
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    /**
     * Ooi kinds with empty handlers leave the module in its initial GONE state.
     */
    override fun handle(basket: Basket) {}

    override fun handle(winterHikingTrack: WinterHikingTrack) {}

    override fun handle(document: Document) {}

    override fun handle(region: Region) {}

    override fun handle(poi: Poi) {
        applyDetailed(poi)
    }

    override fun handle(webcam: Webcam) {}

    override fun handle(track: Track) {}

    override fun handle(tour: Tour) {}

    override fun handle(user: User) {}

    override fun handle(organization: Organization) {}

    override fun handle(event: Event) {}

    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(comment: Comment) {}

    override fun handle(gastronomy: Gastronomy) {
        applyDetailed(gastronomy)
    }

    override fun handle(image: Image) {}

    override fun handle(mountainLift: MountainLift) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(skiRun: SkiRun) {}

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    /**
     * For an official hut the inquire button is hidden after applyDetailed and the booking button
     * forced visible whatever setupBooking returned, though this view and the container are only
     * shown by applyDetailed.
     */
    override fun handle(hut: Hut) {
        applyDetailed(hut)
        if (hut.hutInfo?.contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT) == true) {
            inquireButton?.visibility = View.GONE
            bookingButton?.visibility = View.VISIBLE
        }
    }

    override fun handle(landingPage: LandingPage) {}

    override fun handle(facility: Facility) {
        applyDetailed(facility)
    }

    override fun handle(lodging: Lodging) {
        applyDetailed(lodging)
    }

    override fun handle(condition: Condition) {}

    override fun handle(offer: Offer) {
        applyDetailed(offer)
    }

    override fun handle(sledgingTrack: SledgingTrack) {}

    override fun handle(teamActivity: TeamActivity) {}

    override fun handle(task: Task) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(story: Story) {}

    override fun handle(guide: Guide) {}

    override fun handle(literature: Literature) {}

    /**
     * The only overload taking a nullable argument; it does nothing either way.
     */
    override fun handle(
        avalancheReport: AvalancheReport?,
    ) {
    }

    override fun handle(socialGroup: SocialGroup) {}

    companion object {

        /**
         * Returns true exactly when OPEN_BOOKING is available for the ooi; otherwise it returns
         * false and leaves the button and subtext unchanged. The views are passed in, so any
         * layout holding such a button can reuse it. For example, an Offer with an empty booking
         * label gets the "book" text, and a Lodging with the label "Reserve" shows "Reserve".
         */
        fun setupBooking(context: Context, detailed: OoiDetailed, button: ButtonWithCenteredIcon?, subText: TextView?, clickListener: View.OnClickListener?): Boolean {
            return if (OoiAction.OPEN_BOOKING.isAvailable(context, detailed)) {
                // Offers default to a "book" text, all other oois to a "webpage" text
                val defaultText = if (detailed.type == OoiType.OFFER) {
                    com.zendelix.navigation.R.string.book
                } else {
                    com.zendelix.navigation.R.string.webpage
                }

                // Prefer the booking label if there is one, else use the default text
                val bookingLabel = DistanceHelper.getBookingInfo(detailed).second

                // A null clickListener clears any existing listener on the button.
                button?.setOnClickListener(clickListener)

                if (bookingLabel.isNullOrEmpty()) {
                    button?.text = context.resources.getString(defaultText)
                } else {
                    button?.text = bookingLabel
                }
                button?.visibility = View.VISIBLE
                // Hidden on every available path; callers that want the subtext, like the HUT
                // branch, must show it again after this call.
                subText?.visibility = View.GONE
                true
            } else {
                false
            }
        }
    }
}

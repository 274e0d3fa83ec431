/*
 * Shows a clickable closure notice for a tour that is closed and has at least one community
 * condition report, and hides the notice otherwise. bind hands this view to detailed.apply as an
 * OoiDetailedAction, and only the Tour overload of handle does anything. That overload sets both
 * visibility and the click listener on every call. A tap anywhere on the view reports
 * OPEN_CURRENT_INFORMATION to the callback set by setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OpenState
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
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import ui.avalanche.DetailModule

/**
 * attrs is non-null, so construction needs an AttributeSet, such as the one supplied when the view
 * is inflated from XML.
 */
class OoiDetailedClosureView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), DetailModule, OoiDetailedAction {

    // Assigned in setupView during init. The click listener goes on the whole view, not on this
    // layout.
    lateinit var messageLayout: LinearLayout
    private var listener: ResultCallback? = null

    init {
        setupView(context)
    }

    private fun setupView(context: Context) {
        inflate(context, R.layout.ooi_details_module_closure_view, this)

        messageLayout = findViewById(R.id.closure_message)

        // Starts hidden, so object kinds whose handle overloads are empty never make it visible.
        visibility = View.GONE
    }

    // The view parameter is ignored. Nothing is reported while no callback is registered.
    private fun onMessageClicked(view: View) {
        listener?.onResult(OoiAction.OPEN_CURRENT_INFORMATION)
    }

    // Visibility and clickability change only through handle(tour).
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    override fun handle(tour: Tour) {
        // The safe calls plus == true turn a null communityInfo or a null conditionCount into
        // false. For example, CLOSED with conditionCount 2 shows the notice, while CLOSED with 0,
        // CLOSED with no communityInfo, or any state other than CLOSED hides it.
        if (tour.openState == OpenState.CLOSED && tour.communityInfo?.conditionCount?.let { it > 0 } == true) {
            visibility = View.VISIBLE
            // The bound method reference makes the whole view clickable, and each tap goes to
            // onMessageClicked.
            setOnClickListener(this::onMessageClicked)
        } else {
            visibility = View.GONE
            // The listener is cleared as well as the view hidden, so a later bind with an open
            // tour removes the handler set by an earlier closed one.
            setOnClickListener(null)
        }
    }

    // Every other overload is empty, so those object kinds leave visibility and the click listener
    // untouched.
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport?) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
    }

    override fun handle(comment: Comment) {
    }

    override fun handle(condition: Condition) {
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
    }

    override fun handle(customPage: CustomPage) {
    }

    override fun handle(document: Document) {
    }

    override fun handle(event: Event) {
    }

    override fun handle(facility: Facility) {
    }

    override fun handle(gastronomy: Gastronomy) {
    }

    override fun handle(guide: Guide) {
    }

    override fun handle(hut: Hut) {
    }

    override fun handle(image: Image) {
    }

    override fun handle(knowledgePage: KnowledgePage) {
    }

    override fun handle(landingPage: LandingPage) {
    }

    override fun handle(literature: Literature) {
    }

    override fun handle(lodging: Lodging) {
    }

    override fun handle(mountainLift: MountainLift) {
    }

    override fun handle(offer: Offer) {
    }

    override fun handle(organization: Organization) {
    }

    override fun handle(poi: Poi) {
    }

    override fun handle(region: Region) {
    }

    override fun handle(skiResort: SkiResort) {
    }

    override fun handle(skiRun: SkiRun) {
    }

    override fun handle(sledgingTrack: SledgingTrack) {
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
    }

    override fun handle(socialGroup: SocialGroup) {
    }

    override fun handle(story: Story) {
    }

    override fun handle(task: Task) {
    }

    override fun handle(teamActivity: TeamActivity) {
    }

    override fun handle(track: Track) {
    }

    override fun handle(user: User) {
    }

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }
}

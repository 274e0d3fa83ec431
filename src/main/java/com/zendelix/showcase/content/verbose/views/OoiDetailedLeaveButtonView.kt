/*
 * Shows one button that lets the user leave a social group, or leave or request cancellation of a
 * team activity, depending on which OoiAction is available for the bound object. bind passes the
 * view itself to the detailed object as an OoiDetailedAction, which has one handle overload per
 * detailed type. Only the SocialGroup and TeamActivity overloads change the button. A click
 * reports the chosen action through the ResultCallback stored by setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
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
import com.zendelix.showcase.framework.views.StandardButton
import formatting.TextFormatter
import ui.avalanche.DetailModule

/**
 * Acts as a DetailModule so it can be bound to a detailed object, and as an OoiDetailedAction so
 * each detailed type reaches its own handle overload.
 */
class OoiDetailedLeaveButtonView : StandardButton, DetailModule, OoiDetailedAction {

    /**
     * Null until setResultCallback is called, and clicks made before that do nothing because of
     * the safe call in the click lambdas.
     */
    private var listener: ResultCallback? = null

    /**
     * Only the attribute-taking constructor is declared, so the button is built from a layout
     * rather than created directly in code.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        detailed: OoiDetailed
    ) {
        // Of the handle overloads, only those for SocialGroup and TeamActivity touch the button,
        // so binding any other type leaves its text, visibility and click listener unchanged.
        detailed.apply(this)
    }

    override fun setResultCallback(listener: ResultCallback) {
        // The listener is read inside the click lambdas when a click happens, not when they are
        // set up, so a callback stored after bind still receives the result.
        this.listener = listener
    }

    /**
     * This and every other empty overload leave the button as it is. Only social groups and team
     * activities have a leave action here.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {

    }

    override fun handle(avalancheReport: AvalancheReport) {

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

    override fun handle(story: Story) {

    }

    override fun handle(task: Task) {

    }

    override fun handle(tour: Tour) {

    }

    override fun handle(track: Track) {

    }

    override fun handle(user: User) {

    }

    override fun handle(webcam: Webcam) {

    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {

    }

    /**
     * When no action is available, the button is hidden and its click listener cleared, so no
     * state from an earlier bind stays active.
     */
    override fun handle(socialGroup: SocialGroup) {
        // Availability is checked again on every bind, so rebinding the same group after its state
        // changes updates the button.
        if (OoiAction.LEAVE_SOCIAL_GROUP.isAvailable(context, socialGroup)) {
            text = context.getString(R.string.socialGroup_quit)
            visibility = View.VISIBLE

            // The click sends the action back to the owner of the callback and does not leave the
            // group itself.
            setOnClickListener { listener?.onResult(OoiAction.LEAVE_SOCIAL_GROUP) }
        } else {
            visibility = View.GONE
            setOnClickListener(null)
        }
    }

    override fun handle(teamActivity: TeamActivity) {
        // Leaving is checked first. If both leaving and requesting cancellation are available, the
        // button offers to leave, and the cancel request is never shown.
        if (OoiAction.LEAVE_TEAM_ACTIVITY.isAvailable(context, teamActivity)) {
            text = context.getString(R.string.teamActivityLeaveTrip)
            visibility = View.VISIBLE

            setOnClickListener { listener?.onResult(OoiAction.LEAVE_TEAM_ACTIVITY) }
        } else if (OoiAction.REQUEST_CANCEL_TEAM_ACTIVITY.isAvailable(context, teamActivity)) {
            // This branch runs only when leaving is unavailable but requesting cancellation is
            // available. The button then shows a different label and reports
            // REQUEST_CANCEL_TEAM_ACTIVITY instead.
            text = context.getString(R.string.teamActivity_cancelTour)
            visibility = View.VISIBLE

            setOnClickListener { listener?.onResult(OoiAction.REQUEST_CANCEL_TEAM_ACTIVITY) }
        } else {
            // When neither action is available, the button is hidden and its click listener is
            // cleared, the same way the social group overload handles it.
            visibility = View.GONE
            setOnClickListener(null)
        }
    }

}

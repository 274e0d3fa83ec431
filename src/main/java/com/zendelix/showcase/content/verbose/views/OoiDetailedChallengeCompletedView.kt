/*
 * Shows a completion message and an optional claim button for a challenge once it is completed,
 * but only while the challenges feature flag resource is true. bind passes this view to
 * detailed.apply as an OoiDetailedAction, and the view's content is filled only through its handle
 * overloads. Of those, only handle(challenge) has a body, so every other object kind leaves the
 * view as it is, which is hidden after construction. A claim tap checks again that the rewards
 * action is available, and only then reports OPEN_CHALLENGES_REWARDS to the callback set by
 * setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import challenges.ChallengeFormatter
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
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import ui.avalanche.DetailModule
import app.snippet.TextViewHelper

/**
 * attrs is non-null, so the view has to be built with an AttributeSet, such as the one supplied
 * when it is inflated from XML.
 */
class OoiDetailedChallengeCompletedView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), DetailModule, OoiDetailedAction {

    // The lateinit fields are assigned in setupView, which runs from the init block, so they are
    // set before any bind or handle call reaches them.
    lateinit var challengeLayout: LinearLayout
    lateinit var completionText: TextView
    lateinit var btnClaim: StandardButton
    private var listener: ResultCallback? = null

    init {
        setupView(context)
    }

    private fun setupView(context: Context) {
        inflate(context, R.layout.ooi_details_module_challenge_completed, this)

        challengeLayout = findViewById(R.id.challenge_completed)
        completionText = findViewById(R.id.completion_text)
        btnClaim = findViewById(R.id.claim_btn)

        // Starts hidden, and only handle(challenge) sets the view to VISIBLE.
        visibility = View.GONE
    }

    // Availability is checked at tap time against the captured challenge, so the result is
    // reported only if the rewards action is available then. Otherwise the tap does nothing, and
    // it also does nothing when no callback is registered.
    private fun onClaimClicked(challenge: Challenge, view: View) {
        if (OoiAction.OPEN_CHALLENGES_REWARDS.isAvailable(context, challenge)) {
            listener?.onResult(OoiAction.OPEN_CHALLENGES_REWARDS)
        }
    }

    // All visible changes come from the handle overloads, and only handle(challenge) makes any.
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    override fun setResultCallback(listener: ResultCallback) {
        this.listener = listener
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    override fun handle(avalancheReport: AvalancheReport?) {
    }

    override fun handle(basket: Basket) {
    }

    override fun handle(challenge: Challenge) {
        // Both checks must pass: the formatter must report the challenge as completed, and the
        // challenges__enabled boolean resource must be true. If either fails, nothing here
        // changes, so the view keeps its current visibility.
        if (ChallengeFormatter(context).isCompleted(challenge) && resources.getBoolean(com.zendelix.navigation.R.bool.challenges__enabled)) {
            // A null texts or a null onCompletionText falls through the elvis and hides only the
            // text view, so the claim button can still show.
            challenge.texts?.onCompletionText?.let {
                TextViewHelper.setHtmlText(completionText, it)
            } ?: kotlin.run {
                completionText.visibility = View.GONE
            }

            // The claim button needs both a label and a URL. For example, a prize text with no URL
            // hides the button. The URL itself is not read here, because the tap only reports the
            // action to the callback.
            if (challenge.prizeButtonText != null && challenge.prizeButtonUrl != null) {
                btnClaim.text = challenge.prizeButtonText
                // The lambda captures this challenge, so the tap-time availability check uses the
                // same object that was bound.
                btnClaim.setOnClickListener { onClaimClicked(challenge, it) }
            } else {
                btnClaim.visibility = View.GONE
            }

            // Visibility is set last, after the text and the button are configured, so the module
            // first appears in its final form.
            visibility = View.VISIBLE
        }
    }

    // These overloads are empty, like the ones above Challenge, so binding a comment, a tour or
    // any other kind changes nothing in this view.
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
}

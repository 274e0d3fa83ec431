/*
 * Shows extra action buttons under an object's detail view; the only button it builds here is one
 * for leaving a challenge. bind clears the buttons and hands this view to the detailed object's
 * apply as the OoiDetailedAction, so the matching handle callback decides which buttons addButton
 * appends. Clicks are reported through listener, which setResultCallback sets and which is read
 * only when a button is clicked. The view starts hidden, and bind shows it once at least one
 * button was added.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import challenges.ChallengeFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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

class AdditionalStandardButtonsView : LinearLayout, DetailModule, OoiDetailedAction {
    /**
     * Read at click time, not when buttons are built, so a callback set after bind still gets the
     * leave request. While it is null, clicks send nothing.
     */
    @JvmField
    var listener: ResultCallback? = null

    /**
     * This is the only constructor, taking an AttributeSet as layout inflation does. Outside the
     * layout editor the view starts GONE, so an empty button column takes no space.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun bind(oa: OAX?, glideRequests: GlideRequests?, formatter: TextFormatter?, detailed: OoiDetailed?) {
        // Clearing first keeps buttons from an earlier bind from piling up when the view is bound
        // again.
        removeAllViews()

        // A null object reaches no handler and adds nothing.
        detailed?.apply(this)

        // Visibility depends only on whether a handler added a child view.
        if (childCount > 0) {
            visibility = VISIBLE
        }
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }

    //region OoiDetailedActions

    override fun handle(poi: Poi) {}
    /**
     * These handlers, like the one for Poi above, add no buttons, so binding such an object leaves
     * the column empty.
     */
    override fun handle(tour: Tour) {}
    override fun handle(region: Region) {}
    override fun handle(story: Story) {}
    override fun handle(organization: Organization) {}
    override fun handle(document: Document) {}
    override fun handle(hut: Hut) {}
    override fun handle(webcam: Webcam) {}
    override fun handle(skiRun: SkiRun) {}
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {}
    override fun handle(snowShoeingTrack: SnowShoeingTrack) {}
    override fun handle(sledgingTrack: SledgingTrack) {}
    override fun handle(winterHikingTrack: WinterHikingTrack) {}
    override fun handle(skiResort: SkiResort) {}
    override fun handle(track: Track) {}
    override fun handle(event: Event) {}
    override fun handle(user: User) {}
    override fun handle(comment: Comment) {}
    override fun handle(avalancheReport: AvalancheReport) {}
    override fun handle(landingPage: LandingPage) {}
    override fun handle(guide: Guide) {}
    override fun handle(mountainLift: MountainLift) {}
    override fun handle(loding: Lodging) {}
    override fun handle(literature: Literature) {}
    override fun handle(basket: Basket) {}
    override fun handle(socialGroup: SocialGroup) {}
    override fun handle(condition: Condition) {}
    override fun handle(accessibilityReport: AccessibilityReport) {}
    override fun handle(offer: Offer) {}
    override fun handle(gastronomy: Gastronomy) {}
    override fun handle(facility: Facility) {}
    override fun handle(task: Task) {}
    override fun handle(image: Image) {}
    override fun handle(customPage: CustomPage) {}
    override fun handle(knowledgePage: KnowledgePage) {}
    override fun handle(teamActivity: TeamActivity) {}

    /**
     * The leave button appears only when the user takes part, the challenge is not over and the
     * challenges__enabled bool resource is true. Otherwise this handler adds nothing.
     */
    override fun handle(challenge: Challenge) {
        // Participation counts if the challenge carries a participant or its id is already held by
        // the challenges repository.
        if (challenge.challengeParticipant != null || RepositoryManager.instance(context).challenges.hasId(challenge.id)) {
            if (!ChallengeFormatter(context).isOver(
                    challenge
                ) && resources.getBoolean(com.zendelix.navigation.R.bool.challenges__enabled)
            ) {
                // Passing true selects the link-text theme and borderless style for this button.
                addButton(true).apply {
                    text = resources.getString(com.zendelix.navigation.R.string.challenges_leavechallenge)
                    setOnClickListener {
                        // Availability is checked when the button is clicked, on top of the
                        // conditions checked at bind time. If the action is no longer available, a
                        // click sends no request.
                        if (listener != null && OoiAction.REQUEST_CHALLENGE_LEAVE.isAvailable(context, challenge)) {
                            listener?.onResult(OoiAction.REQUEST_CHALLENGE_LEAVE)
                        }
                    }
                }
            }
        }
    }

    //endregion OoiDetailedActions

    fun addButton(linkTextButtonStyle: Boolean): StandardButton {
        // The flag picks both the theme overlay for the ContextThemeWrapper and the style passed
        // to the button constructor. True gives the link-text theme with the borderless style, and
        // false gives the group B theme with the colored style.
        val styleResId = if (linkTextButtonStyle) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton
        val styleAttr = if (linkTextButtonStyle)
            com.huawei.wearengine.R.style.Widget_AppCompat_Button_Borderless
        else
            com.huawei.wearengine.R.style.Widget_AppCompat_Button_Colored
        val view = StandardButton(ContextThemeWrapper(context, styleResId), null, styleAttr)
        view.gravity = Gravity.CENTER
        view.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // Index childCount appends, so buttons stack in the order handlers add them. Each button
        // is as wide as the column and as tall as its content.
        addView(view, childCount, LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return view
    }
}

/*
 * Shows a row of up to seven social-network icons for the web profile of a user or organization,
 * and reports taps on them as actions. The constructor inflates the layout, looks up the seven
 * icons and hides the whole view. bind and bindContent then hand the detailed object to its apply
 * method with this view as the OoiDetailedAction, and only the User and Organization handlers act
 * on the result. bindWebProfile shows the icons whose links are non-null and shows the view if any
 * icon is shown. A tap goes to the ActionListener if one is set, otherwise to the ResultCallback.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.WebProfile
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

import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction

import app.avalanche.OoiAction
import app.avalanche.ResultCallback

import ui.avalanche.DetailModule

/**
 * Shows shortcuts to a user's social profiles, given via the [WebProfile].
 */
class UserProfileSocialProfilesView : TagCloudView, DetailModule, ActionBinder, View.OnClickListener, OoiDetailedAction {
    /**
     * Set once in initViews during construction; as lateinit fields, reading them earlier would
     * throw.
     */
    private lateinit var imageYoutube: ImageView
    private lateinit var imageFacebook: ImageView
    private lateinit var imageInstagram: ImageView
    private lateinit var imageTwitter: ImageView
    private lateinit var imageGoogle: ImageView
    private lateinit var imageLinkedIn: ImageView
    private lateinit var imageXing: ImageView

    /**
     * When both listeners are set, onClick reports only to this one, so profileClickListener gets
     * taps only while this is null.
     */
    private var profileListener: ActionListener? = null
    private var profileClickListener: ResultCallback? = null

    /**
     * The only constructor takes an AttributeSet, so the view is built from XML or with a null
     * attrs argument; the icons exist as soon as it returns.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated icons as children of this view, so the
        // findViewById calls below search them.
        inflate(context, R.layout.user_profile_social_profiles_view, this)

        // If the layout lacks one of these ids, findViewById returns null and the non-null cast
        // throws, failing construction.
        imageYoutube = findViewById<View>(R.id.image_youtube) as ImageView
        imageFacebook = findViewById<View>(R.id.image_facebook) as ImageView
        imageInstagram = findViewById<View>(R.id.image_instagram) as ImageView
        imageTwitter = findViewById<View>(R.id.image_twitter) as ImageView
        imageGoogle = findViewById<View>(R.id.image_google) as ImageView
        imageLinkedIn = findViewById<View>(R.id.image_linkedin) as ImageView
        imageXing = findViewById<View>(R.id.image_xing) as ImageView

        // Starts hidden until bindWebProfile finds a link; in a layout preview (edit mode) it
        // stays visible so the icons can be seen.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun bind(
            oa: OAX, glideRequests: GlideRequests,
            formatter: TextFormatter, detailed: OoiDetailed?
    ) {
        // A null detailed object changes nothing, so the view keeps whatever visibility it had
        // before.
        detailed?.apply(this)
    }

    /**
     * Stored for onClick, which uses it only while no ActionListener is set.
     */
    override fun setResultCallback(listener: ResultCallback) {
        profileClickListener = listener
    }

    /**
     * Passing null clears the listener, so later taps fall back to the ResultCallback, if one is
     * set.
     */
    override fun setActionListener(listener: ActionListener?) {
        profileListener = listener
    }

    /**
     * This handler and the other empty ones below bind nothing, so for those object types the view
     * keeps its previous state, which is hidden after construction.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
    }

    /**
     * A null webProfile makes every link null, so all icons and the view are hidden.
     */
    fun bindWebProfile(webProfile: WebProfile?) {
        // We want show the view when at least one social profile is set
        var visible = false
        // Boolean or does not short-circuit, so every bindLink runs even after a hit and each
        // icon's state is refreshed. With only instagram set, visible becomes true on that line,
        // and the other six icons are still set to GONE.
        visible = visible or bindLink(imageYoutube, webProfile?.youtube)
        visible = visible or bindLink(imageFacebook, webProfile?.facebook)
        visible = visible or bindLink(imageInstagram, webProfile?.instagram)
        visible = visible or bindLink(imageTwitter, webProfile?.twitter)
        visible = visible or bindLink(imageGoogle, webProfile?.google)
        visible = visible or bindLink(imageLinkedIn, webProfile?.linkedIn)
        visible = visible or bindLink(imageXing, webProfile?.xing)

        this.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only null hides the icon; an empty string still shows it. The link text itself is not kept,
     * so a tap reports only which network was chosen, and the receiver has to look up the address.
     * Returns whether the icon is shown.
     */
    fun bindLink(image: ImageView, webProfileString: String?): Boolean {
        return if (webProfileString != null) {
            image.visibility = View.VISIBLE
            image.setOnClickListener(this)
            true
        } else {
            image.visibility = View.GONE
            false
        }
    }

    /**
     * Matching is by identity against the seven icon fields, so any other view is ignored; with
     * neither listener set, the tap is dropped.
     */
    override fun onClick(view: View) {
        if (profileListener != null) {
            when {
                view === imageYoutube -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                view === imageFacebook -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                view === imageInstagram -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                view === imageTwitter -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_TWITTER)
                view === imageGoogle -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_GOOGLE)
                view === imageLinkedIn -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                view === imageXing -> profileListener?.onActionSelected(ProfileAction.OPEN_SOCIAL_PROFILE_XING)
            }
        } else if (profileClickListener != null) {
            when {
                // Same mapping as above, but reported as OoiAction values through the
                // ResultCallback instead of ProfileAction values.
                view === imageYoutube -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_YOUTUBE)
                view === imageFacebook -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_FACEBOOK)
                view === imageInstagram -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_INSTAGRAM)
                view === imageTwitter -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_TWITTER)
                view === imageGoogle -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_GOOGLE)
                view === imageLinkedIn -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_LINKED_IN)
                view === imageXing -> profileClickListener?.onResult(OoiAction.OPEN_SOCIAL_PROFILE_XING)
            }
        }
    }

    /**
     * The same two block checks decide whether the profile's social links may be shown at all.
     */
    override fun bindContent(
            oa: OAX, glideRequests: GlideRequests,
            formatter: TextFormatter, user: User
    ) {
        // Each check defaults to false if the let block does not run, so an unchecked user counts
        // as not blocked.
        val isBlocking = user?.let {
            RepositoryManager.instance(context).socialBlocking.isBlocking(
                    it
            )
        } ?: false
        val isBlocker = user?.let {
            RepositoryManager.instance(context).socialBlockers.isBlocker(
                    it
            )
        } ?: false
        // If either check is true, the view is hidden and bind is skipped, so no icon gets a click
        // listener for this user. For example, isBlocking true and isBlocker false still hides the
        // view.
        if (isBlocking || isBlocker) {
            visibility = View.GONE
        } else {
            // The user goes to bind as its OoiDetailed, and the apply call inside bind is what
            // leads to handle(user) below.
            bind(
                oa, glideRequests, formatter, user
            )
        }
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

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    /**
     * User and organization profiles take the same path: their webProfile decides which icons and
     * whether the view are shown.
     */
    override fun handle(user: User) {
        bindWebProfile(user.webProfile)
    }

    /**
     * An organization's links are reported with the same actions as a user's, since onClick tells
     * the icons apart only by view.
     */
    override fun handle(organization: Organization) {
        bindWebProfile(organization.webProfile)
    }
}

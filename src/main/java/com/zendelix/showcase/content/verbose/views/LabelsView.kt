/*
 * Builds a cloud of small labels for an object's detail screen: open state, difficulty and
 * property tags, event registration notices, an active-notice marker and an accessibility link.
 * bind passes the view to the detailed object as its OoiDetailedAction, and the labels are built
 * in the handle overload for its concrete type. Most of these overloads clear the cloud, add
 * labels and recompute visibility. bind may then append an accessibility label. updateVisibility
 * hides the view whenever it has no children. The one outgoing signal is
 * OPEN_ACCESSIBILITY_REPORT, sent to the ResultCallback stored by setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat

import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import app.extensions.findDifficulty
import app.quadelia.DifficultyItem

import com.zendelix.framework.views.TagCloudView
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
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
import com.zendelix.sdk.objects.ooi.verbose.WinterSportsTrackOoiDetailed

import formatting.TextFormatter

import display.dpToPx
import display.dpToPxInt

import colors.ColorResolver

import ui.avalanche.DetailModule

/**
 * Serves two roles at once: a DetailModule that receives bind and the result callback, and the
 * OoiDetailedAction whose handle overloads run for each concrete detailed type.
 */
class LabelsView(context: Context, attrs: AttributeSet?) : TagCloudView(context, attrs), DetailModule,
    OoiDetailedAction {

    /**
     * Receives OPEN_ACCESSIBILITY_REPORT when the accessibility label is tapped; while null, taps
     * do nothing.
     */
    var listener: ResultCallback? = null

    init {
        // Runs at construction, so spacing and the line cap are in place before any label is
        // added.
        applyPadding(context, attrs)
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX?,
        glideRequests: GlideRequests?,
        formatter: TextFormatter?,
        detailed: OoiDetailed?
    ) {
        // A null detailed skips this dispatch and is passed on as null to the accessibility check
        // below.
        detailed?.apply(this)

        // This check runs after the dispatch because most handle overloads start with clearViews,
        // which would wipe a label added earlier. For example, an open Poi whose two tags both
        // yield views and which has one accessibility report ends with four children, with the
        // accessibility label last.
        val anyAccessibilityReport = DistanceHelper.collectAccessibilityReports(detailed).isNotEmpty()
        if (anyAccessibilityReport) {
            addAccessibilityProperty()
            // Needed because the empty overloads and the Track overload never recompute
            // visibility; a Track hidden by its handler becomes visible again here once the
            // accessibility label is added.
            updateVisibility()
        }
    }

    /**
     * Types with an empty overload leave the cloud as it was: nothing is cleared and visibility is
     * not changed, so only the accessibility step in bind can alter it.
     */
    override fun handle(basket: Basket) {

    }

    override fun handle(comment: Comment) {

    }

    override fun handle(challenge: Challenge) {

    }

    override fun handle(document: Document) {

    }

    override fun handle(literature: Literature) {

    }

    override fun handle(image: Image) {

    }

    override fun handle(guide: Guide) {

    }

    override fun handle(tour: Tour) {
        // Items are gathered in a fixed order: the snippet item, then items derived from the tour,
        // then its property tags, and last the cross-country skiing techniques. That last step
        // adds nothing when winterInfo or its technique list is null, because let then yields null
        // and also is skipped.
        val properties = mutableListOf<DifficultyItem>().apply {
            DifficultyItem.fromSnippet(tour).also { add(it) }
            DifficultyItem.fromTour(tour).also { addAll(it) }
            DifficultyItem.fromTags(tour.properties).also { addAll(it) }
            tour.winterInfo?.crossCountrySkiingTechniques?.let {
                DifficultyItem.fromSkiingTechniques(context, it)
            }?.also {
                addAll(it)
            }
        }

        // The list is complete before clearing, and the open-state label goes in before the
        // properties, so it sits first in the cloud.
        clearViews()
        showOpenState(tour.openState)
        addProperties(properties)
        updateVisibility()
    }

    override fun handle(poi: Poi) {
        // Gastronomy, Webcam, Lodging and Hut follow the same steps: clear, open-state label, tag
        // labels, then visibility.
        clearViews()
        showOpenState(poi.openState)
        addProperties(DifficultyItem.fromTags(poi.properties))
        updateVisibility()
    }

    override fun handle(organization: Organization) {

    }

    override fun handle(knowledgePage: KnowledgePage) {

    }

    override fun handle(facility: Facility) {
    }

    override fun handle(customPage: CustomPage) {

    }

    override fun handle(gastronomy: Gastronomy) {
        clearViews()
        showOpenState(gastronomy.openState)
        addProperties(DifficultyItem.fromTags(gastronomy.properties))
        updateVisibility()
    }

    override fun handle(region: Region) {

    }

    override fun handle(track: Track) {
        // Hides the view without removing its children, so labels from an earlier bind stay
        // attached.
        visibility = View.GONE
    }

    override fun handle(user: User) {

    }

    override fun handle(webcam: Webcam) {
        clearViews()
        showOpenState(webcam.openState)
        addProperties(DifficultyItem.fromTags(webcam.properties))
        updateVisibility()
    }

    override fun handle(socialGroup: SocialGroup) {

    }

    override fun handle(avalancheReport: AvalancheReport) {

    }

    override fun handle(accessibilityReport: AccessibilityReport) {

    }

    override fun handle(condition: Condition) {
        // When the condition is not valid today, nothing is cleared or hidden, so the cloud keeps
        // whatever it showed before.
        if (condition.isValidToday) {
            clearViews()
            addActiveNoticeProperty()
            updateVisibility()
        }
    }

    override fun handle(teamActivity: TeamActivity) {

    }

    override fun handle(event: Event) {
        clearViews()
        // Events show no open state; only the registration labels decide whether the view is
        // shown.
        addRegistrationLabels(event.registrationInfo)
        updateVisibility()
    }

    override fun handle(skiResort: SkiResort) {

    }

    override fun handle(offer: Offer) {
    }

    override fun handle(lodging: Lodging) {
        clearViews()
        showOpenState(lodging.openState)
        addProperties(DifficultyItem.fromTags(lodging.properties))
        updateVisibility()
    }

    override fun handle(landingPage: LandingPage) {

    }

    override fun handle(story: Story) {
        clearViews()
        // Stories get tag labels only, with no open-state label.
        addProperties(DifficultyItem.fromTags(story.properties))
        updateVisibility()
    }

    override fun handle(hut: Hut) {
        clearViews()
        showOpenState(hut.openState)
        addProperties(DifficultyItem.fromTags(hut.properties))
        updateVisibility()
    }

    override fun handle(mountainLift: MountainLift) {
        // Lifts get only the open-state label; their tags are not turned into labels.
        clearViews()
        showOpenState(mountainLift.openState)
        updateVisibility()
    }

    override fun handle(task: Task) {

    }

    /**
     * All five winter track types share one path through their common WinterSportsTrackOoiDetailed
     * type.
     */
    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        showWinterSportsTrack(crossCountrySkiRun)
    }

    override fun handle(skiRun: SkiRun) {
        showWinterSportsTrack(skiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        showWinterSportsTrack(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        showWinterSportsTrack(snowShoeingTrack)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        showWinterSportsTrack(winterHikingTrack)
    }

    /**
     * The clicked view is ignored; only the action value is reported.
     */
    private fun onAccessibilityClick(v: View) {
        listener?.onResult(OoiAction.OPEN_ACCESSIBILITY_REPORT)
    }

    /**
     * Appends without clearing, so the label is added to whatever the handle overload built. It
     * uses two resolved colours, and tapping it goes to onAccessibilityClick.
     */
    fun addAccessibilityProperty() {
        val view = PropertyView(context)
        view.setProperty(
            R.string.accessibility,
            ColorResolver.resolve(
                view.context,
                de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_blue_gray
            ),
            ColorResolver.resolve(
                view.context,
                R.color.oa_white
            )
        )
        view.setOnClickListener { v ->
            this@LabelsView.onAccessibilityClick(v)
        }
        addView(view, LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Unlike the other fixed labels, this one has a single colour and no click handler; in this
     * file only the Condition handler adds it.
     */
    fun addActiveNoticeProperty() {
        val view = PropertyView(context)
        view.setProperty(
            R.string.notice_active,
            ColorResolver.resolve(
                context,
                de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_orange
            )
        )
        addView(view, LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Adds at most one label. Null, CLOSED and UNKNOWN add nothing, so a closed place simply has
     * no open-state label. openStateLabel only sets the OPENED text; PARTLY_OPENED always uses
     * partly_open. Every call in this file relies on the default.
     */
    fun showOpenState(openState: OpenState?, @StringRes openStateLabel: Int = R.string.openedState_opened) {
        openState ?: return
        val view = PropertyView(context)

        when (openState) {
            OpenState.OPENED -> view.setProperty(
                openStateLabel,
                ColorResolver.resolve(
                    context,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_open_state_opened
                )
            )
            OpenState.PARTLY_OPENED -> view.setProperty(
                R.string.partly_open,
                ColorResolver.resolve(
                    context,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_open_state_partly
                )
            )
            OpenState.CLOSED, OpenState.UNKNOWN -> {
                return
            }
            else -> {
            }
        }

        addView(view, LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * findDifficulty gives at most one label. When it is null, listOfNotNull yields an empty list
     * and addProperties returns at once, leaving only the open-state label, if there is one.
     */
    fun showWinterSportsTrack(winterSportsTrack: WinterSportsTrackOoiDetailed) {
        clearViews()
        showOpenState(winterSportsTrack.openState)
        val difficulty = winterSportsTrack.findDifficulty()
        addProperties(
            listOfNotNull(difficulty?.let { DifficultyItem.of(it) }))
        updateVisibility()
    }

    /**
     * Returns early on an empty list without touching visibility, which is why the handlers still
     * call updateVisibility afterwards.
     */
    fun addProperties(properties: List<DifficultyItem>) {
        if (properties.isEmpty()) return

        properties.forEach {
            // Items whose createView returns null are skipped, so three items can yield fewer than
            // three labels.
            val view = it.createView(context)
            if (view != null) {
                addView(view, LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                ))
            }
        }

        updateVisibility()
    }

    /**
     * The two checks are independent: an event carrying both PRE_SALE_AVAILABLE and
     * REGISTRATION_REQUIRED gets two labels, pre-sale first, each using the same two colours. A
     * null registrationInfo adds nothing.
     */
    fun addRegistrationLabels(registrationInfo: RegistrationInfo?) {
        registrationInfo ?: return
        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            val view = PropertyView(context)
            view.setProperty(
                R.string.oaevent_preSaleAvailable,
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                ColorResolver.resolve(
                    context,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_preregistration_required
                )
            )
            addView(view, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ))
        }
        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            val view = PropertyView(context)
            view.setProperty(
                R.string.oaevent_registrationRequired,
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                ColorResolver.resolve(
                    context,
                    de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_preregistration_required
                )
            )
            addView(view, LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /**
     * Removes every child, including an accessibility label from an earlier bind, so each handler
     * starts from an empty cloud.
     */
    fun clearViews() {
        removeAllViews()
    }

    fun updateVisibility() {
        // For example, an event without registration labels is cleared and gets nothing added, so
        // childCount is 0 and the view becomes GONE.
        visibility = if (childCount == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun applyPadding(context: Context, attrs: AttributeSet?) {
        // Left, top and bottom padding are 16 dp each, and the right edge gets 0. Row and column
        // gaps come from 4 dp and 5 dp, and 3 is passed to setMaxLines.
        val padding = context.dpToPxInt(16.0f)
        setMaxLines(3)
        setRowPadding(context.dpToPx(4.0f).toFloat())
        setColumnPadding(context.dpToPx(5.0f).toFloat())
        setPadding(padding, padding, 0, padding)
    }
}

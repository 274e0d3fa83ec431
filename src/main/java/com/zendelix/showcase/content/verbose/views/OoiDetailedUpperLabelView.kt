/*
 * Builds a row of badge labels for an ooi's detail screen, such as a closed state, a workflow
 * state, premium, top, plan, stage or track. Each bind first clears the old badges and adds a
 * closed badge when the open state is CLOSED. It then passes itself as an OoiDetailedAction to
 * detailed.apply, which reaches the handle overload for the ooi's concrete type. Each handler
 * appends badges through addLabel or addWorkflowStateLabel, so badges appear in the order they are
 * added. The view's only state is its child views, and visibility is decided from them after every
 * handler has run.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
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

import strings.StringTemplate

import formatting.TextFormatter

import java.util.Locale

import app.avalanche.ResultCallback
import app.extensions.findOpenState
import app.snippet.TextViewHelper
import colors.ColorResolver
import ui.avalanche.DetailModule

/** Handles special label for an ooi, e.g. "Premium", "TOP" or a closed state */
class OoiDetailedUpperLabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs), DetailModule, OoiDetailedAction {

    /**
     * Hidden until a bind adds at least one badge, so an unbound or empty label row takes no
     * space.
     */
    init {
        visibility = View.GONE
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        detailed: OoiDetailed
    ) {
        // Rebinding must start from zero children, otherwise badges from the previous ooi would
        // pile up and the childCount check below would count them.
        removeAllViews()
        // The closed badge is added before the type handlers run, so it is always the first child
        // when present; it is the only badge here that passes a dot color.
        if (detailed.findOpenState() === OpenState.CLOSED) {
            val text = context.getString(R.string.openedState_closed)
            addLabel(
                text,
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                ColorResolver.resolve(context, R.color.oa_black),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_open_state_closed)
            )
        }
        // Type-specific badges are appended after the closed badge; types whose handler is empty
        // add nothing.
        detailed.apply(this)
        // Only show this view if at least one label was added
        if (childCount > 0) {
            visibility = View.VISIBLE
        } else {
            // Resetting to GONE is needed because an earlier bind may have made the view visible.
            visibility = View.GONE
        }
    }

    override fun setResultCallback(listener: ResultCallback) {
        // labels trigger no actions
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // not displayed here
    }

    override fun handle(image: Image) {
        // not displayed here
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // not displayed here
    }

    override fun handle(basket: Basket) {
        // not displayed here
    }

    override fun handle(challenge: Challenge) {
        // not displayed here
    }

    override fun handle(guide: Guide) {
        // not displayed here
    }

    override fun handle(hut: Hut) {
        // not displayed here
    }

    override fun handle(lodging: Lodging) {
        // A null meta gives a null workflow state, which is not PUBLISHED, so an ooi without meta
        // gets a "not published" badge.
        addWorkflowStateLabel(lodging.meta?.workflow)
    }

    override fun handle(mountainLift: MountainLift) {
        // not displayed here
    }

    override fun handle(offer: Offer) {
        addWorkflowStateLabel(offer.meta?.workflow)
    }

    override fun handle(organization: Organization) {
        // not displayed here
    }

    override fun handle(skiResort: SkiResort) {
        // not displayed here
    }

    override fun handle(skiRun: SkiRun) {
        // not displayed here
    }

    override fun handle(story: Story) {
        // Uppercasing with Locale.ENGLISH keeps the case mapping independent of the device locale;
        // no dot color is given, so the default -1 is passed on.
        if (story.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ColorResolver.resolve(context, R.color.oa_black),
                ColorResolver.resolve(context, R.color.oa_white)
            )
        }
    }

    override fun handle(customPage: CustomPage) {
        // not displayed here
    }

    override fun handle(document: Document) {
        // not displayed here
    }

    override fun handle(task: Task) {
        // not displayed here
    }

    override fun handle(teamActivity: TeamActivity) {
        // not displayed here
    }

    override fun handle(event: Event) {
        addWorkflowStateLabel(event.meta?.workflow)
    }

    override fun handle(socialGroup: SocialGroup) {
        // not displayed here
    }

    override fun handle(tour: Tour) {
        val meta = tour.meta
        // The workflow badge is added for every tour, before any of the label branches below.
        addWorkflowStateLabel(meta?.workflow)
        // The branches exclude each other: PREMIUM wins over TOP, and TOP wins over PLAN, so a
        // tour with both PREMIUM and TOP shows only the premium badge; stage badges are only
        // reached in the TOP branch.
        if (tour.hasLabel(Label.PREMIUM)) {
            val text = context.getString(R.string.premium)
            addLabel(
                text,
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_premium_gold),
                ColorResolver.resolve(context, R.color.oa_black)
            )
        } else if (tour.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ColorResolver.resolve(context, R.color.oa_black),
                ColorResolver.resolve(context, R.color.oa_white)
            )

            // A stages-tour badge follows the TOP badge when the tour is flagged as a stages tour.
            if (tour.isStagesTour) {
                addLabel(
                    context.getString(R.string.stagesTour),
                    ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                    ColorResolver.resolve(context, R.color.oa_black)
                )
            }

            tour.stageTourInfo?.also { info ->
                if (!info.isEmpty()) {
                    // Only the first stage info entry is read; the isEmpty check above guards the
                    // index access.
                    val stageInfo = tour.stageTourInfo!![0]
                    val stageNumber = stageInfo.stage
                    // A positive stage number fills the stageApps template, so stage 3 yields that
                    // template with the argument "3"; a stage of 0 or below falls back to the
                    // plain stage text without a number.
                    if (stageNumber > 0) {
                        addLabel(
                            StringTemplate
                                .from(context, R.string.stageApps)
                                .withArgument(stageNumber.toString())
                                .build(),
                            ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                            ColorResolver.resolve(context, R.color.oa_black)
                        )
                    } else {
                        addLabel(
                            context.getString(R.string.stage),
                            ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_divider),
                            ColorResolver.resolve(context, R.color.oa_black)
                        )
                    }
                }
            }
        } else if (tour.hasLabel(Label.PLAN)) {
            // PLAN is only checked when the tour has neither PREMIUM nor TOP.
            addLabel(
                context.getString(R.string.tour_plan).uppercase(Locale.ENGLISH),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_57),
                ColorResolver.resolve(context, R.color.oa_white)
            )
        }
    }

    override fun handle(track: Track) {
        addWorkflowStateLabel(track.meta?.workflow)
        // Every track gets the TRACK badge, placed after its workflow badge if one was added.
        addLabel(
            context.getString(R.string.track).uppercase(Locale.ENGLISH),
            ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_57),
            ColorResolver.resolve(context, R.color.oa_white)
        )
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        // not displayed here
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        // not displayed here
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        // not displayed here
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        // not displayed here
    }

    override fun handle(poi: Poi) {
        addWorkflowStateLabel(poi.meta?.workflow)
    }

    override fun handle(gastronomy: Gastronomy) {
        addWorkflowStateLabel(gastronomy.meta?.workflow)
    }

    override fun handle(webcam: Webcam) {
        addWorkflowStateLabel(webcam.meta?.workflow)
    }

    override fun handle(facility: Facility) {
        addWorkflowStateLabel(facility.meta?.workflow)
    }

    override fun handle(region: Region) {
        addWorkflowStateLabel(region.meta?.workflow)
    }

    override fun handle(comment: Comment) {
        addWorkflowStateLabel(comment.meta?.workflow)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // not displayed here
    }

    override fun handle(user: User) {
        // not displayed here
    }

    override fun handle(condition: Condition) {
        addWorkflowStateLabel(condition.meta?.workflow)
    }

    override fun handle(landingPage: LandingPage) {
        // not displayed here
    }

    override fun handle(literature: Literature) {
        // Literature shows only a premium badge and, unlike most other types, no workflow badge.
        if (literature.hasLabel(Label.PREMIUM)) {
            val text = context.getString(R.string.premium)
            addLabel(
                text,
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_premium_gold),
                ColorResolver.resolve(context, R.color.oa_black)
            )
        }
    }

    /**
     * Creates one TextView per badge and appends it; a null labelText becomes an empty string, and
     * dotColor stays -1 unless the caller passes one, and it is handed unchanged to
     * showLabelBadge.
     */
    fun addLabel(labelText: String?, labelBgColor: Int, labelColor: Int, dotColor: Int = -1) {
        val labelTextView = TextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL

            // isForceDarkAllowed exists only from API 29 on; turning it off keeps the system's
            // forced dark mode from recoloring the badge colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }

            // The start padding equals the activity horizontal margin, and setPaddingRelative
            // applies it on the trailing side in right-to-left layouts.
            val horizontalMargin = resources
                .getDimensionPixelSize(de.alpstein.alpregio.HistorischesWeserbergland.R.dimen.activity_horizontal_margin)
            setPaddingRelative(horizontalMargin, 0, 0, 0)
        }
        TextViewHelper.showLabelBadge(
            context, labelTextView,
            labelText.orEmpty(), labelBgColor, labelColor, dotColor
        )
        // Badges are appended in call order, which fixes their on-screen order.
        addView(labelTextView)
    }

    /**
     * Adds a label to this view according to its workflow state.
     * * Adds a "deleted" label if the ooi is deleted and DMS is enabled.
     * * Adds a "not published" label for any other state than
     * [Meta.WorkflowState.PUBLISHED].
     */
    fun addWorkflowStateLabel(workflowState: Meta.WorkflowState?) {
        // DELETED only gets the deleted badge when the dms flag is true; with the flag false,
        // DELETED is still not PUBLISHED, so it falls through to the "not published" badge. A null
        // state also shows "not published", and PUBLISHED adds nothing.
        if (workflowState == Meta.WorkflowState.DELETED && context.resources.getBoolean(R.bool.dms__enabled)) {
            addLabel(
                context.getString(R.string.deleted),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_f3),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_red_delete)
            )
        } else if (workflowState != Meta.WorkflowState.PUBLISHED) {
            addLabel(
                context.getString(R.string.not_published),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_f3),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27),
                ColorResolver.resolve(context, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_orange)
            )
        }
    }
}

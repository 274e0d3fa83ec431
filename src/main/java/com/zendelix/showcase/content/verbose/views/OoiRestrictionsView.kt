/*
 * A detail-screen module that stays hidden until it is bound to a Region with protected-area info,
 * and then shows that area's size, its restrictions and its rules. bind passes this view, as an
 * OoiDetailedAction, to the detailed object's apply. Of the handle overloads, only handle(Region)
 * has a body, so for any other object the view keeps its current visibility. initViews runs from
 * init and must finish before handle(Region), because that method writes to the four TextViews
 * looked up from the inflated layout.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.avalanche.ResultCallback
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
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter as ValueFormatter
import formatting.TextFormatter
import ui.avalanche.DetailModule
import app.snippet.TextViewHelper.setHtmlText
import com.zendelix.navigation.R as navigationR

/**
 * Implements DetailModule so it can be bound, and OoiDetailedAction so the bound object can be
 * handed back through the typed handle overloads.
 */
class OoiRestrictionsView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), DetailModule, OoiDetailedAction {

    /**
     * These references into the inflated layout are assigned once in initViews. Because they are
     * lateinit, reading one before that has run would throw.
     */
    private lateinit var textArea: TextView
    private lateinit var labelRestrictions: TextView
    private lateinit var textRestrictions: TextView
    private lateinit var textRules: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_detailed_module_restrictions, this)

        textArea = findViewById(R.id.text_area)
        labelRestrictions = findViewById(R.id.label_restrictions)
        textRestrictions = findViewById(R.id.text_restrictions)
        textRules = findViewById(R.id.text_rules)

        // The view starts hidden. Only handle(Region), when protectedAreaInfo is non-null, sets it
        // to VISIBLE, so for other objects the module takes no layout space.
        visibility = View.GONE
    }

    /**
     * The oa, glideRequests and formatter arguments are unused here. Area text is formatted by a
     * formatter built from the context instead.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: ValueFormatter, detailed: OoiDetailed) {
        detailed.apply(this)
    }

    /**
     * The listener is not stored, so this module never reports results through it.
     */
    override fun setResultCallback(listener: ResultCallback) {
    }

    /**
     * This overload and every other non-Region overload has an empty body and leaves visibility as
     * it was: GONE unless a Region was shown earlier.
     */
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

    /**
     * The early return on missing protectedAreaInfo leaves visibility unchanged. Otherwise the
     * whole module is shown, and each row below decides its own visibility.
     */
    override fun handle(region: Region) {
        val protectedAreaInfo = region.protectedAreaInfo ?: return
        visibility = View.VISIBLE

        val area = protectedAreaInfo.area
        // The area row appears only when area is non-null. Otherwise it is GONE, so no placeholder
        // text with an empty value is shown.
        if (area != null) {
            textArea.visibility = View.VISIBLE
            // ValueFormatter and TextFormatter are both aliases of formatting.TextFormatter. This
            // instance wraps the placeholder string resource, and the next one formats the numeric
            // area.
            val formatter = TextFormatter.fromResource(context, navigationR.string.area_with_placeholder)
            val textFormatter = ValueFormatter.create(context).area()
            // The area is converted to Double and formatted. Its text is then substituted into the
            // placeholder string, and the result becomes the row's text.
            textArea.text = formatter.withArgument(textFormatter.format(protectedAreaInfo.area.toDouble()).text()).format()
        } else {
            textArea.visibility = View.GONE
        }

        // The label and both text views are toggled together. If either list has entries, all
        // three are shown, so one text view may hold an empty string when only the other list is
        // filled.
        if (protectedAreaInfo.restrictions.isNullOrEmpty() && protectedAreaInfo.rules.isNullOrEmpty()) {
            labelRestrictions.visibility = View.GONE
            textRestrictions.visibility = View.GONE
            textRules.visibility = View.GONE
        } else {
            labelRestrictions.visibility = View.VISIBLE
            textRestrictions.visibility = View.VISIBLE
            textRules.visibility = View.VISIBLE

            // Restriction texts are joined with joinToString's default ", " separator, so texts A
            // and B give "A, B". Rule titles are joined with <br>, so X and Y give "X<br>Y".
            setHtmlText(textRestrictions, protectedAreaInfo.restrictions.joinToString { restriction ->
                restriction.text
            })
            // Rules are shown one per line as HTML
            setHtmlText(textRules, protectedAreaInfo.rules.joinToString("<br>") { tag ->
                tag.title
            })
        }
    }
}

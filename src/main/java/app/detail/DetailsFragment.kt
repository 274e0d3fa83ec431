/*
 * Builds the details section of an object's screen by appending views to the inherited container,
 * with one handle overload each for tours, ski resorts, POIs, gastronomy, huts, events, lodgings,
 * offers and challenges. Each handler reads optional fields and adds rows through LayoutHelper and
 * the add* helpers below, so the order of calls inside a handler is the order on screen. Taps
 * become OoiAction values passed to dispatchAction. The hut handler fills its availability rows
 * later, when the view model's data arrives. The companion decides whether the detail may be shown
 * and builds the fragment with its title argument.
 */
package app.detail

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.TagCloudView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.category.Icon
import com.zendelix.sdk.objects.ooi.FamilyInfo
import com.zendelix.sdk.objects.ooi.HutInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.ProtectionInfo
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.PrimaryImageView
import com.zendelix.showcase.content.verbose.views.OoiDetailedInquireAndBookingButtonView
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsView
import com.zendelix.showcase.content.verbose.views.PropertyView
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileWayTypeView
import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.showcase.framework.views.StandardButton

import de.alpstein.alpregio.HistorischesWeserbergland.R

import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.ui.MembershipGates
import app.quadelia.DifficultyItem
import app.snippet.ColorUtils
import app.snippet.LayoutHelper
import app.extensions.hasWeatherAndTrailInfo
import app.extensions.ViewGroupUtils
import app.extensions.observeForeverOnce
import app.menu.OoiNavigator
import ui.avalanche.SealIconFactory
import formatting.DateFormatter
import formatting.TextFormatter
import strings.StringTemplate
import display.DensityUtils

import kotlin.math.roundToInt

class DetailsFragment : OoiDetailFragment() {

    /**
     * Set once in onCreate and read by addAvailabilityRow. Reading it earlier throws
     * UninitializedPropertyAccessException, so availability rows must not be built before onCreate
     * has run.
     */
    lateinit var dateFormatter: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The formatter is built from the fragment's context, which requireContext needs to be
        // attached. That holds in onCreate.
        dateFormatter = TextFormatter.create(requireContext()).dateFormatter()
    }

    /**
     * Appends a padded ClassificationView that shows the rating value beside its localized title.
     * Callers pass only values above zero. When an action is given, the whole row becomes tappable
     * and sends that action through dispatchAction. Rows without an action get no click listener
     * at all.
     */
    fun addRatingView(@StringRes titleResId: Int, action: OoiAction?, classification: Int) {

        // Horizontal padding comes from the activity margins, so rating rows line up with the
        // other rows built in this fragment.
        val sidePadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        val classificationView = ClassificationView(context)
        classificationView.setClassification(classification)
        classificationView.setTextLabel(resources.getString(titleResId))
        classificationView.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding)
        addViewToContainer(classificationView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The action is dispatched when the row is tapped.
        if (action != null) {
            classificationView.setOnClickListener {
                dispatchAction(action)
            }
        }
    }

    /**
     * For each tag group, adds a divider, a bold 16sp header with the group title, and then one
     * plain 16sp line per tag title. The header has top padding only and the tag lines have no
     * vertical padding, so the tags sit tight under their header. An empty list adds nothing. A
     * group with no tags still adds its divider and header.
     */
    fun addTagGroups(classifications: List<TagGroup>) {

        val sidePadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val basePadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        for (tagGroup in classifications) {
            val context = requireContext()
            // Every group starts with its own divider, so two groups give two dividers and no
            // closing divider after the last group.
            LayoutHelper.addDividerView(context, container)

            val groupHeader = TextView(this.context)
            groupHeader.text = tagGroup.title
            groupHeader.gravity = Gravity.START
            groupHeader.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            groupHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            groupHeader.typeface = Typeface.DEFAULT_BOLD
            groupHeader.setPaddingRelative(sidePadding, basePadding, sidePadding, 0)
            addViewToContainer(groupHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // Each tag becomes a separate full-width TextView rather than a chip, so long titles
            // wrap inside the row.
            for (tag in tagGroup.tags) {
                val dateText = TextView(this.context)
                dateText.text = tag.title
                dateText.gravity = Gravity.START
                dateText.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                dateText.setPaddingRelative(sidePadding, 0, sidePadding, 0)
                addViewToContainer(dateText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Inflates one availability row into the given container, which is either the always-visible
     * list or the hidden overflow list chosen by the hut handler. The date is formatted with the
     * lateinit dateFormatter, so this must run after onCreate. The row is tappable only when the
     * entry carries a non-blank URL.
     */
    fun addAvailabilityRow(container: LinearLayout, availability: Availability) {
        // Inflated with no parent, so the layout's own root params are dropped. The MATCH_PARENT
        // and WRAP_CONTENT sizes given in the addView call at the end are the ones that apply.
        val row = layoutInflater.inflate(R.layout.view_hut_availability_row, null)
        val dateTextView = row.findViewById<TextView>(R.id.hut_availability_row_date)
        val availabiltyTextView =
            row.findViewById<TextView>(R.id.hut_availability_row_availability)

        dateTextView.text = dateFormatter.forDate(availability.date).format(163862)
        availabiltyTextView.text = availability.textTotal

        // A null or blank URL skips the listener and the ripple background, so such rows look and
        // behave as plain text.
        availability.url?.takeUnless { it.isNullOrBlank() }?.let {
            row.setOnClickListener {
                openUrl(availability.url)
            }
            ViewGroupUtils.setClickableBackground(row)
        }

        // Picks the status dot from the total count. 0 gives red, 1 to 10 gives orange, and
        // anything above 10 gives green. For example, numTotal 10 is orange and 11 is green. Any
        // value not equal to 0 and not above 10 also lands on orange.
        @DrawableRes val availabilityIconDrawable = if (availability.numTotal == 0) {
            R.drawable.ic_circle_red
        } else if (availability.numTotal <= 10) {
            R.drawable.ic_circle_orange
        } else {
            R.drawable.ic_circle_green
        }
        // The dot is drawn at the start side of the availability text, so it follows the layout
        // direction.
        availabiltyTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            availabilityIconDrawable, 0, 0, 0
        )

        container.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Starts an activity only when IntentFactory returns an intent for the string. A null result,
     * which the ?.let suggests can happen, is silently ignored.
     */
    fun openUrl(url: String) {
        IntentFactory.createResolvableViewIntentFromString(context, url)?.let {
            startActivity(it)
        }
    }

    /**
     * Turns difficulty items into views inside a fresh tag cloud. Items whose createView returns
     * null are dropped. An empty list returns before any view is added. A non-empty list always
     * adds the tag cloud, even if every item yields null.
     */
    fun addPropertyViews(
        properties: List<DifficultyItem>, addDividerView: Boolean = true
    ) {
        if (properties.isEmpty()) return

        // createTagCloud already attaches the cloud to the container, so it takes its place on
        // screen before its children are filled in.
        val tagCloudView = createTagCloud()
        properties.map { it.createView(requireContext()) }
            .filterNotNull()
            .forEach { view ->
                tagCloudView.addView(view)
            }

        // The trailing divider needs at least one child view and the flag set. POI and gastronomy
        // pass false to suppress it.
        if (tagCloudView.childCount > 0 && addDividerView) {
            val context = requireContext()
            LayoutHelper.addDividerView(context, container)
        }
    }

    /**
     * Resolves the title resource and hands off to addInfoRowWithTitle. The row's shape and click
     * behavior come from there.
     */
    fun addInfoRow(
        @StringRes titleResId: Int, action: OoiAction?, infoViews: List<View>?
    ) {
        val title = getString(titleResId)
        addInfoRowWithTitle(title, action, infoViews)
    }

    /**
     * Builds a row with the title centered vertically on one side and a group of info views on the
     * end side. When an action is given, the whole row dispatches it on tap. A null infoViews list
     * gives a title-only row, which the hut handler uses as a heading for its season view.
     */
    fun addInfoRowWithTitle(
        title: String, action: OoiAction?, infoViews: List<View>?
    ) {
        val relativeLayout = RelativeLayout(context)
        val sidePadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val basePadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        // Title
        var params: RelativeLayout.LayoutParams
        params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        val groupHeader = TextView(context)
        groupHeader.text = title
        groupHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The title's outer padding goes to the right edge when the resource flag marks a
        // right-to-left layout, and to the left edge otherwise. Its inner side has no padding.
        if (groupHeader.resources.getBoolean(R.bool.is_right_to_left)) {
            groupHeader.setPadding(0, basePadding, sidePadding, basePadding)
        } else {
            groupHeader.setPadding(sidePadding, basePadding, 0, basePadding)
        }
        // A generated id lets the title take part in RelativeLayout positioning.
        groupHeader.id = View.generateViewId()
        groupHeader.layoutParams = params
        relativeLayout.addView(groupHeader)
        if (action != null) {
            relativeLayout.setOnClickListener {
                dispatchAction(action)
            }
        }

        // Views for right side
        val infoContainer = RelativeLayout(context)
        params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        infoContainer.setPadding(sidePadding, basePadding, sidePadding, basePadding)
        infoContainer.layoutParams = params

        if (infoViews != null) {
            // Holds the id of the previously placed view. It starts as NO_ID, which marks that the
            // next view is the first.
            var margin = View.NO_ID
            for (child in infoViews) {
                // RelativeLayout rules refer to views by id, so views arriving without one get a
                // generated id before the next view anchors to them.
                if (child.id == View.NO_ID) {
                    child.id = View.generateViewId()
                }
                params = RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                )
                // Chains the views from the end inward. The first view is aligned to the parent's
                // end, and each later view sits LEFT_OF the one before. With views A, B and C, A
                // is at the end, B to its left and C to the left of B.
                if (margin != View.NO_ID) {
                    params.addRule(RelativeLayout.LEFT_OF, margin)
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                }
                child.layoutParams = params
                margin = child.id
                // The child's own layout params are replaced here, so any params set by the caller
                // are lost.
                infoContainer.addView(child)
            }
        }

        relativeLayout.addView(infoContainer)
        addViewToContainer(relativeLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Adds one horizontal row for a seal, with an optional square image followed by the seal
     * title. The image appears only when SealIconFactory returns a view for this seal. When it
     * returns none, the row holds just the title.
     */
    fun addSeal(seal: Tag) {
        val parentLayout = LinearLayout(context)
        parentLayout.orientation = LinearLayout.HORIZONTAL
        parentLayout.gravity = Gravity.CENTER_VERTICAL
        val sidePadding = parentLayout.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val basePadding = parentLayout.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        parentLayout.setPaddingRelative(sidePadding, basePadding, sidePadding, basePadding)

        SealIconFactory.createSealImage(parentLayout.context, seal)?.let { imageView ->
            imageView.setPaddingRelative(0, 0, sidePadding, 0)
            // The image is forced to a square of the seals_image_size dimension, whatever the
            // drawable's own size.
            val imageSize = parentLayout.resources.getDimensionPixelSize(R.dimen.seals_image_size)
            parentLayout.addView(
                imageView, LinearLayoutCompat.LayoutParams(imageSize, imageSize)
            )
        }

        val titleTextView = TextView(parentLayout.context).apply {
            text = seal.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPaddingRelative(0, 0, sidePadding, 0)
        }

        val titleParams =
            LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        parentLayout.addView(titleTextView, titleParams)

        LayoutHelper.addViewWithSize(
            container, parentLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Adds nothing for an empty list. Otherwise it shows an optional header (only for a non-null,
     * non-empty headline), one row per seal in list order, and a closing divider.
     */
    fun addSeals(seals: List<Tag>, headline: String? = null) {
        if (seals.isNotEmpty()) {
            if (!headline.isNullOrEmpty()) {
                val context = requireContext()
                LayoutHelper.addHeaderText(
                    context, container, headline, showTopSeparator = true
                )
            }
            for (seal in seals) {
                addSeal(seal)
            }
            val context = requireContext()
            LayoutHelper.addDividerView(context, container)
        }
    }

    /**
     * Creates a tag cloud with small dp-based padding and spacing and attaches it to the container
     * right away, before returning it. Callers then add children to the returned view. Calling
     * this adds a view even if nothing is put into it later.
     */
    fun createTagCloud(): TagCloudView {
        val tagCloudView = TagCloudView(requireContext())
        // No padding at the end side, so chips can run to the right edge; 5dp on the other sides.
        val basePadding = DensityUtils.dpToPx(requireContext(), 5f)
        tagCloudView.setPadding(basePadding, basePadding, 0, basePadding)
        tagCloudView.setRowPadding(8f)
        tagCloudView.setColumnPadding(DensityUtils.dpToPxFloat(requireContext(), 5f))
        tagCloudView.setRowPadding(DensityUtils.dpToPxFloat(requireContext(), 4f))

        LayoutHelper.addViewWithSize(container, tagCloudView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        return tagCloudView
    }

    /**
     * Runs the sign-up flow once user presence is known. A confirmed user whose challenge requires
     * accepting terms gets the terms request action, and any other confirmed user gets direct
     * sign-up. In both cases the action is dispatched only if it reports itself available for this
     * challenge. An unconfirmed user is sent to the login screen instead.
     */
    fun confirmChallengeSignup(challenge: Challenge) {
        MembershipGates.observeUserPresence(this) { confirmed ->
            if (confirmed) {
                // if the challenge requires accepting its terms...
                if (challenge.acceptTermsRequired == true) {
                    // ... we ask the user to accept them first:
                    if (OoiAction.REQUEST_CHALLENGE_SIGNUP.isAvailable(
                            context, challenge
                        )
                    ) {
                        dispatchAction(OoiAction.REQUEST_CHALLENGE_SIGNUP)
                    }
                } else {
                    // signup as usual:
                    if (OoiAction.CHALLENGE_SIGNUP.isAvailable(context, challenge)) {
                        dispatchAction(OoiAction.CHALLENGE_SIGNUP)
                    }
                }
            } else {
                // The false argument is passed straight to OoiNavigator.showLogin.
                OoiNavigator.showLogin(this, false)
            }
        }
    }

    /**
     * Renders a tour's facts in this order: key metrics, divider, properties, seals, weather,
     * difficulty row, ratings, best season, divider, elevation profile, exposition, safety texts,
     * mountaineering details and winter details. Each block is skipped when its source data is
     * null, empty or zero, as checked block by block below.
     */
    override fun handle(tour: Tour) {
        // One TextFormatter supplies the distance, altitude and time formatters for the whole tour
        // layout.
        val textFormatter =
            TextFormatter.create(
                OAX(requireContext()).context)
        val distanceFormatter = textFormatter.distanceFormatter()
        val altitudeFormatter = textFormatter.altitudeFormatter()
        val timeFormatter = textFormatter.timeFormatter()

        // Prefers the client-edited value when it is present and positive, and otherwise uses the
        // tour's own metric. For example, an edited duration of 0 with a tour value of 180 shows
        // 180. An edited value of 240 wins over the tour value.
        val duration = tour.clientEdit?.metrics?.duration?.minimal?.takeIf { it.toDouble() > 0.0 }
            ?: tour.metrics?.duration?.minimal
        // This and the three altitude checks below truncate with toInt() before comparing. An
        // edited value such as 0.4 counts as zero and falls back to the tour's value, while
        // duration compares the full double.
        val descent = tour.clientEdit?.metrics?.elevation?.descent?.takeIf { it.toInt() > 0.0 }
            ?: tour.metrics?.elevation?.descent
        val ascent = tour.clientEdit?.metrics?.elevation?.ascent?.takeIf { it.toInt() > 0.0 }
            ?: tour.metrics?.elevation?.ascent
        val min = tour.clientEdit?.metrics?.elevation?.minAltitude?.takeIf { it.toInt() > 0.0 }
            ?: tour.metrics?.elevation?.minAltitude
        val max = tour.clientEdit?.metrics?.elevation?.maxAltitude?.takeIf { it.toInt() > 0.0 }
            ?: tour.metrics?.elevation?.maxAltitude

        // Distance
        tour.metrics?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.tacho_total_distance,
                distanceFormatter.format(it.length).text(),
                R.drawable.ic_arrow_left_right_16dp
            )
        }

        // Duration
        duration?.toDouble()?.let {
            val context = requireContext()
            // The formatted duration is also passed as the row's last argument, the same extra
            // text the ski resort rows fill with a separate accessibility string.
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.duration,
                timeFormatter.format(it).text(),
                R.drawable.ic_clock_16dp,
                timeFormatter.format(it).text()
            )
        }

        // Ascent
        ascent?.toInt()?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.ascent,
                altitudeFormatter.format(it).text(),
                R.drawable.ic_caret_up
            )
        }

        // Descent
        descent?.toInt()?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.descent,
                altitudeFormatter.format(it).text(),
                R.drawable.ic_caret_down
            )
        }

        // Min
        min?.toInt()?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context, container, R.string.tour_point_lowest,
                altitudeFormatter.format(it).text(), R.drawable.ic_lowest_point
            )
        }

        // Max
        max?.toInt()?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context, container, R.string.tour_point_highest,
                altitudeFormatter.format(it).text(), R.drawable.ic_highest_point
            )
        }

        // This divider is always added, even when none of the metric rows above appeared.
        val context = requireContext()
        LayoutHelper.addDividerView(context, container)

        // Properties
        val difficultyItem = DifficultyItem
        // DifficultyItem is used as an object here, and fromTags maps the tour's property tags to
        // displayable items.
        val properties = difficultyItem.fromTags(tour.properties)
        addPropertyViews(properties)

        // Seals
        val seals: List<Tag> = tour.seals
        addSeals(seals)


        // Weather and Trail Info
        LayoutHelper.addWeatherAndTrailInfo(this, container, tour)


        // Combines the snippet-level difficulty item with any tour-specific items into one list
        // for the difficulty row.
        val difficultyItems = ArrayList<DifficultyItem>().apply {
            add(difficultyItem.fromSnippet(tour))
            addAll(difficultyItem.fromTour(tour))
        }

        if (difficultyItems.isNotEmpty()) {
            // The row is added only if at least one item has content. Items whose createView
            // returns null are dropped, so the row can end up with fewer views than items.
            if (difficultyItems.any { it.hasContent() }) {
                val difficultyItemViews: MutableList<View> = ArrayList()
                difficultyItems.map { it.createView(requireContext()) }
                    .filterNotNull()
                    .forEach { view ->
                        difficultyItemViews.add(view)
                    }
                // No action is given, so the difficulty row is not tappable.
                addInfoRow(
                    R.string.difficulty, null, difficultyItemViews
                )
            }
        }

        // Rating
        tour.ratingInfo?.let { ratingInfo ->
            if (ratingInfo.technique > 0) {
                addRatingView(
                    R.string.technique,
                    OoiAction.OPEN_TECHNIQUE_DESCRIPTION,
                    ratingInfo.technique
                )
            }

            if (ratingInfo.stamina > 0) {
                addRatingView(R.string.stamina, null, ratingInfo.stamina)
            }

            if (ratingInfo.experience > 0) {
                addRatingView(R.string.experience, null, ratingInfo.experience)
            }

            if (ratingInfo.landscape > 0) {
                addRatingView(R.string.landscape, null, ratingInfo.landscape)
            }

            if (ratingInfo.riskPotential > 0) {
                addRatingView(
                    R.string.riskPotential,
                    OoiAction.OPEN_RISK_DESCRIPTION,
                    ratingInfo.riskPotential
                )
            }
        }

        // Best season
        tour.season?.let {
            // A header with an empty description is followed by the season view itself, with its
            // own title hidden so the text is not shown twice.
            LayoutHelper.addHeaderTextDescription(
                super.requireContext(),
                container,
                resources.getString(R.string.bestSeason),
                "",
                true
            )
            val seasonView = SeasonsView(this.context)
            seasonView.setSeason(tour.season)
            seasonView.setTitleVisible(false)
            LayoutHelper.addViewWithSize(
                container, seasonView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // This divider is added whether or not a season block was shown.
        LayoutHelper.addDividerView(requireContext(), container)

        // Elevation profile
        run {
            // getDimension returns a float, and toInt truncates it to whole pixels for the
            // profile's side insets.
            val sidePadding =
                requireContext().resources.getDimension(R.dimen.activity_horizontal_margin)
                    .toInt()

            val elevationProfileView = ElevationProfileWayTypeView(
                requireContext(), sidePadding, sidePadding
            )
            // The profile view is attached before setData, so it is already in the hierarchy when
            // it receives the tour.
            LayoutHelper.addViewWithSize(
                container,
                elevationProfileView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            elevationProfileView.setData(tour)
        }

        // Exposition
        if (tour.exposition?.isNotEmpty() == true) {
            LayoutHelper.addHeaderTextDescription(
                super.requireContext(),
                container,
                resources.getString(R.string.exposition),
                "",
                true
            )
            val expositionView = ExpositionView(requireContext())
            expositionView.setExpositionsVisible(tour.exposition.toSet(), true)
            LayoutHelper.addViewWithSize(
                container, expositionView, LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(requireContext(), 80f)
            )
        }

        // Safety
        tour.texts?.let { texts ->
            LayoutHelper.addHeaderDescriptionNoBackground(
                super.requireContext(),
                container,
                R.string.safetyGuidelines,
                texts.safetyGuidelines,
                true
            )
            LayoutHelper.addHeaderDescriptionNoBackground(
                super.requireContext(),
                container,
                R.string.equipment,
                texts.equipment,
                true
            )
            LayoutHelper.addHeaderDescriptionNoBackground(
                super.requireContext(),
                container,
                R.string.additionalInformation,
                texts.additionalInformation,
                true
            )
        }

        //MountaineeringInfo
        tour.mountaineeringInfo?.let { info ->

            LayoutHelper.addDividerView(requireContext(), container)

            // A zero value means no data here, so zero wall height, climbing length or descent
            // adds no row.
            if (info.wallHeight != 0) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.wallHeight,
                    altitudeFormatter.format(info.wallHeight).text(),
                    0
                )
            }
            // Climbing length and descent each add a second row with their duration, formatted by
            // the time formatter and drawn with the clock icon.
            if (info.climbingLengthMeter != 0) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.climbingLength,
                    altitudeFormatter.format(info.climbingLengthMeter).text(),
                    0
                )

                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.duration,
                    timeFormatter.format(info.climbingLengthDuration.toDouble()).text(),
                    R.drawable.ic_clock_16dp,
                    timeFormatter.format(info.climbingLengthDuration.toDouble()).text()
                )
            }
            if (info.descentMeter != 0) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.descent,
                    altitudeFormatter.format(info.descentMeter).text(),
                    0
                )

                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.duration,
                    timeFormatter.format(info.descentDuration.toDouble()).text(),
                    R.drawable.ic_clock_16dp,
                    timeFormatter.format(info.descentDuration.toDouble()).text()
                )
            }
            // Rope length and long extender are shown through toString, without unit formatting,
            // whenever they are non-null.
            if (info.ropeLength != null) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.ropeLength,
                    info.ropeLength.toString(),
                    0
                )
            }
            if (info.longExtender != null) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.longExtender,
                    info.longExtender.toString(),
                    0
                )
            }
            if (info.firstAscent != null) {
                LayoutHelper.addKeyValueResource(
                    super.requireContext(),
                    container,
                    R.string.firstAscent,
                    info.firstAscent,
                    0
                )
            }

            // BelayStations
            if (info.hasProtectionInfo(ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING) || info.hasProtectionInfo(
                    ProtectionInfo.BELAY_STATION_DRILLING_BOLT
                ) || info.hasProtectionInfo(
                    ProtectionInfo.BELAY_STATION_NORMAL_BOLT
                ) || info.hasProtectionInfo(
                    ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT
                )
            ) {
                val belayStationArray = ArrayList<String>()

                if (info.hasProtectionInfo(
                        ProtectionInfo.BELAY_STATION_REDIRECTION_ROPING
                    )
                ) belayStationArray.add(getString(R.string.belay_withTurnAroundForAbseiling))

                if (info.hasProtectionInfo(
                        ProtectionInfo.BELAY_STATION_DRILLING_BOLT
                    )
                ) belayStationArray.add(getString(R.string.belay_withBolts))

                if (info.hasProtectionInfo(
                        ProtectionInfo.BELAY_STATION_NORMAL_BOLT
                    )
                ) belayStationArray.add(getString(R.string.belay_pegs))

                if (info.hasProtectionInfo(
                        ProtectionInfo.BELAY_STATION_MOBILE_SAFETY_AGENT
                    )
                ) belayStationArray.add(getString(R.string.belay_mobileSecuringMeans))

                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(),
                    container,
                    R.string.belay_belayStations,
                    TextUtils.join(", ", belayStationArray),
                    false
                )
            }

            // IntermediateBelay
            if (info.hasProtectionInfo(ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT) || info.hasProtectionInfo(
                    ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT
                ) || info.hasProtectionInfo(
                    ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT
                ) || info.hasProtectionInfo(
                    ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT
                )
            ) {
                val intermediateBelayArray = ArrayList<String>()

                if (info.hasProtectionInfo(
                        ProtectionInfo.INTERMEDIATE_BELAY_SPORADIC_BOLT
                    )
                ) intermediateBelayArray.add(getString(R.string.belay_sporadicBolts))

                if (info.hasProtectionInfo(
                        ProtectionInfo.INTERMEDIATE_BELAY_DRILLING_BOLT
                    )
                ) intermediateBelayArray.add(getString(R.string.belay_withBolts))

                if (info.hasProtectionInfo(
                        ProtectionInfo.INTERMEDIATE_BELAY_NORMAL_BOLT
                    )
                ) intermediateBelayArray.add(getString(R.string.belay_pegs))

                if (info.hasProtectionInfo(
                        ProtectionInfo.INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT
                    )
                ) intermediateBelayArray.add(getString(R.string.belay_mobileSecuringMeans))

                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(),
                    container,
                    R.string.belay_intermediateBelay,
                    TextUtils.join(", ", intermediateBelayArray),
                    false
                )
            }
        }

        // WinterTours Info
        tour.winterInfo?.crossCountrySkiingTechniques?.let {
            if (it.isNotEmpty()) {
                val difficultyItemWinter = DifficultyItem
                val winterProperties =
                    difficultyItemWinter.fromSkiingTechniques(requireContext(), tour.winterInfo.crossCountrySkiingTechniques)
                addPropertyViews(winterProperties)
            }
        }

        // Adds the last grooming date as a key-value row with no icon, since the icon argument is
        // 0.
        tour.winterInfo?.lastGrooming?.let {
            LayoutHelper.addKeyValue(
                super.requireContext(),
                container,
                getString(R.string.ccsLastGrooming),
                textFormatter.dateFormatter().forDate(tour.winterInfo.lastGrooming).format(20),
                0
            )
        }
    }

    /**
     * Renders a ski resort in this order: lift and slope ratios, snow height, top and base
     * altitude, family facilities, divider, weather, infogram ratings, and the ski and nordic
     * texts. Lift and slope rows show "open out of total" through a string template, with a
     * separate accessibility phrasing of the same numbers.
     */
    override fun handle(skiResort: SkiResort) {
        val textFormatter =
            TextFormatter.create(
                OAX(requireContext()).context)
        val distanceFormatter = textFormatter.distanceFormatter()
        val altitudeFormatter = textFormatter.altitudeFormatter()

        val liftsInfo = skiResort.liftsInfo
        if (liftsInfo != null) {
            liftsInfo.let {
                // The same open and total counts fill two templates, a short visual ratio and a
                // spoken "x out of y" form passed as the row's accessibility text.
                val text = StringTemplate
                    .from(requireContext(), R.string.rate_first_second)
                    .withFirst(it.open.toString())
                    .withSecond(it.total.toString()).format()
                val accessibilityText = StringTemplate
                    .from(requireContext(), R.string.accessibility_x_outof_y)
                    .withFirst(it.open.toString())
                    .withSecond(it.total.toString()).format()
                val context = requireContext()
                LayoutHelper.addKeyValueResource(
                    context,
                    container,
                    R.string.liftsOpened,
                    text,
                    R.drawable.ic_chairlift,
                    accessibilityText
                )
            }
        }

        val slopesInfo = skiResort.slopesInfo
        if (slopesInfo != null) {
            slopesInfo.let {
                // Slope lengths go through the distance formatter before filling the template, so
                // the ratio shows formatted lengths rather than raw numbers.
                val text = StringTemplate
                    .from(requireContext(), R.string.rate_first_second)
                    .withFirst(distanceFormatter.format(it.lengthOpen))
                    .withSecond(distanceFormatter.format(it.lengthTotal)).format()
                val accessibilityText = StringTemplate
                    .from(requireContext(), R.string.accessibility_x_outof_y)
                    .withFirst(distanceFormatter.format(it.lengthOpen))
                    .withSecond(distanceFormatter.format(it.lengthTotal)).format()
                val context = requireContext()
                LayoutHelper.addKeyValueResource(
                    context,
                    container,
                    R.string.skiruns,
                    text,
                    R.drawable.ic_ski_freerider,
                    accessibilityText
                )
            }
        }

        skiResort.snowInfo?.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.snowHeight_top,
                altitudeFormatter.format(it.snowfallTotalTop).text(),
                R.drawable.ic_snowflake
            )
        }

        // let is called without ?., so the highest and lowest altitude rows are always added,
        // whatever the values are.
        skiResort.altitudeTop.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.tour_point_highest,
                altitudeFormatter.format(it).text(),
                R.drawable.ic_highest_point
            )
        }

        skiResort.altitudeBase.let {
            val context = requireContext()
            LayoutHelper.addKeyValueResource(
                context,
                container,
                R.string.tour_point_lowest,
                altitudeFormatter.format(it).text(),
                R.drawable.ic_lowest_point
            )
        }

        // Zielgruppe
        val hasFamiliyContent = skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA)
            || skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT)
            || skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT)
            || skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL)
            || skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN)
            || skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)
        if (hasFamiliyContent) {
            val context = requireContext()
            LayoutHelper.addDividerView(context, container)

            // One PropertyView label is added per flag that is set, in a fixed order. An unset
            // flag adds nothing.
            val familyTagCloudView = createTagCloud()

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_AREA)) {
                val context = requireContext()
                val propertyHasChildLearningArea =
                    PropertyView(context)
                propertyHasChildLearningArea.setLabel(
                    R.string.family_hasChildLearningArea
                )
                familyTagCloudView.addView(propertyHasChildLearningArea)
            }

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_LEARNING_LIFT)) {
                val context = requireContext()
                val propertyHasChildLearningLift =
                    PropertyView(context)
                propertyHasChildLearningLift.setLabel(
                    R.string.family_hasChildLearningLift
                )
                familyTagCloudView.addView(propertyHasChildLearningLift)
            }

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_RESTAURANT)) {
                val context = requireContext()
                val propertyHasChildRestaurant =
                    PropertyView(context)
                propertyHasChildRestaurant.setLabel(
                    R.string.family_hasChildRestaurant
                )
                familyTagCloudView.addView(propertyHasChildRestaurant)
            }

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_CHILD_SKI_SCHOOL)) {
                val context = requireContext()
                val propertyHasChildSkiSchool =
                    PropertyView(context)
                propertyHasChildSkiSchool.setLabel(
                    R.string.family_hasChildsSkiSchool
                )
                familyTagCloudView.addView(propertyHasChildSkiSchool)
            }

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_KINDERGARTEN)) {
                val context = requireContext()
                val propertyHasKindergarden =
                    PropertyView(context)
                propertyHasKindergarden.setLabel(R.string.family_hasKindergarden)
                familyTagCloudView.addView(propertyHasKindergarden)
            }

            if (skiResort.hasFamilyInfo(FamilyInfo.HAS_SKI_KINDERGARTEN)) {
                val context = requireContext()
                val propertyHasSkiKindergarden =
                    PropertyView(context)
                propertyHasSkiKindergarden.setLabel(R.string.family_hasSkiKindergarden)
                familyTagCloudView.addView(propertyHasSkiKindergarden)
            }
        }

        // Always added, so the weather section is separated even when no family block was shown.
        val context = requireContext()
        LayoutHelper.addDividerView(context, container)

        // Weather and Trail Info
        LayoutHelper.addWeatherAndTrailInfo(this, container, skiResort)

        // Rating
        skiResort.infogramInfo?.let { ratingInfo ->
            if (ratingInfo.ski > 0) {
                addRatingView(R.string.infogram_ski, null, ratingInfo.ski)
            }

            if (ratingInfo.hiking > 0) {
                addRatingView(R.string.infogram_hiking, null, ratingInfo.hiking)
            }

            if (ratingInfo.snowPark > 0) {
                addRatingView(R.string.infogram_snowpark, null, ratingInfo.snowPark)
            }

            if (ratingInfo.family > 0) {
                addRatingView(R.string.infogram_family, null, ratingInfo.family)
            }

            if (ratingInfo.nordic > 0) {
                addRatingView(R.string.infogram_nordic, null, ratingInfo.nordic)
            }

            if (ratingInfo.apresSki > 0) {
                addRatingView(R.string.infogram_apresSki, null, ratingInfo.apresSki)
            }
        }

        // Infotext
        skiResort.texts?.skiText?.let {
            val context = requireContext()
            LayoutHelper.addDividerView(context, container)

            LayoutHelper.addHeaderDescriptionDefault(
                requireContext(), container, R.string.skiSnowboard, it
            )
        }

        skiResort.texts?.nordicText?.let {
            val context = requireContext()
            LayoutHelper.addDividerView(context, container)

            LayoutHelper.addHeaderDescriptionDefault(
                requireContext(), container, R.string.nordicWinterhiking, it
            )
        }
    }

    /**
     * Everything, including the property chips and weather info, sits inside texts?.let, so a POI
     * without texts shows nothing from this handler. Properties are added without the trailing
     * divider.
     */
    override fun handle(poi: Poi) {
        poi.texts?.let { texts ->
            val difficultyItem = DifficultyItem
            val properties = difficultyItem.fromTags(poi.properties)
            addPropertyViews(properties, false)

            // Weather and Trail Info
            if (poi.hasWeatherAndTrailInfo()) {
                LayoutHelper.addWeatherAndTrailInfo(this, container, poi)
            }

            // Fee
            texts.fee?.let {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(), container, R.string.fee, it, false
                )
            }
        }
    }

    /**
     * Same structure as the POI handler. A null texts object suppresses the properties, the
     * weather and the fee.
     */
    override fun handle(gastronomy: Gastronomy) {
        gastronomy.texts?.let { texts ->
            val difficultyItem = DifficultyItem
            val properties = difficultyItem.fromTags(gastronomy.properties)
            addPropertyViews(properties, false)

            // Weather and Trail Info
            if (gastronomy.hasWeatherAndTrailInfo()) {
                LayoutHelper.addWeatherAndTrailInfo(this, container, gastronomy)
            }

            // Fee
            texts.fee?.let {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(), container, R.string.fee, it, false
                )
            }
        }
    }

    /**
     * Renders a hut: business-hour seasons, availability (loaded asynchronously), beds,
     * classification, price, properties, seals with a headline, weather, seminar, winter room, key
     * info and tag groups. The availability layout is added at once and filled in later, so its
     * place on screen is fixed even though its rows arrive after the rest.
     */
    override fun handle(hut: Hut) {
        hut.season?.let {
            // A title-only info row serves as the heading of the season view that follows.
            addInfoRow(R.string.businessHours, null, null)

            val seasonView = SeasonsView(context)
            seasonView.setSeason(hut.season)
            LayoutHelper.addViewWithSize(
                container, seasonView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        hut.texts?.let {
            // Availabilities
            val layout = layoutInflater.inflate(
                R.layout.detailed_details_availability_container, null
            )
            LayoutHelper.addViewWithSize(
                container,
                layout,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val availabilityContainer = layout.findViewById<LinearLayout>(R.id.availability_container)
            val availabilityAdditionalContainer =
                layout.findViewById<LinearLayout>(R.id.availability_additional_container)
            val showMoreAvailabilityButton =
                layout.findViewById<StandardButton>(R.id.availability_show_more_button)
            val bookableAvailability =
                layout.findViewById<ButtonWithCenteredIcon>(R.id.availability_check)

            // Showing the overflow list also hides the button, so it works only once.
            showMoreAvailabilityButton.setOnClickListener {
                availabilityAdditionalContainer.visibility = View.VISIBLE
                showMoreAvailabilityButton.visibility = View.GONE
            }

            // The result is delivered through a callback that runs once. isAdded guards the code
            // below, because requireContext and layoutInflater would fail if the fragment were
            // detached by then.
            viewModel.availabilityFor(hut.id, OoiType.HUT).observeForeverOnce { response ->
                if (!isAdded) return@observeForeverOnce
                // A null or empty result hides the whole availability block, button included.
                if (response.isNullOrEmpty()) {
                    layout.visibility = View.GONE
                } else {
                    layout.visibility = View.VISIBLE
                    // With 6 entries, indices 0 to 3 go to the visible list and 4 to 5 to the
                    // hidden one, and the button shows. With 4 or fewer, the button stays hidden
                    // and nothing goes to the overflow list.
                    showMoreAvailabilityButton.visibility =
                        if (response.size > 4) View.VISIBLE else View.GONE

                    // the first four rows are shown, the rest only after "show more"
                    response.forEachIndexed { index, availability ->
                        val rowContainer =
                            if (index < 4) availabilityContainer else availabilityAdditionalContainer
                        addAvailabilityRow(rowContainer, availability)
                    }

                    detailed?.let { ooi ->
                        val context = requireContext()

                        // setupBooking configures the button for the detailed object and returns
                        // whether booking applies. That result alone decides visibility. If
                        // detailed is null, the button's visibility is left untouched.
                        bookableAvailability.visibility =
                            if (OoiDetailedInquireAndBookingButtonView.setupBooking(
                                    context,
                                    ooi,
                                    bookableAvailability,
                                    null
                                ) { dispatchAction(OoiAction.OPEN_BOOKING) }
                            ) View.VISIBLE else View.GONE
                    }
                }
            }

            // Beds
            hut.bedCountInfo?.let { bedCountInfo ->
                val comunalBunks = bedCountInfo.communalBunks
                val room = bedCountInfo.rooms
                val twinRoom = bedCountInfo.twinRooms
                val winterRoom = bedCountInfo.winterRooms


                // Builds one line per positive count, each ending in "<br>". For example, 12 bunks
                // and 3 rooms give "12 " plus the beds label, then "3 " plus the rooms label. When
                // all four counts are zero or less, the "none" string is used.
                val bedInfo = if (comunalBunks + room + twinRoom + winterRoom > 0) {
                    var bedText = ""

                    if (comunalBunks > 0) {
                        bedText += comunalBunks.toString() + " " + getString(R.string.beds) + "<br>"
                    }

                    if (room > 0) {
                        bedText += room.toString() + " " + getString(
                            R.string.hut_bedCountRooms
                        ) + "<br>"
                    }

                    if (twinRoom > 0) {
                        bedText += twinRoom.toString() + " " + getString(
                            R.string.hut_bedCountTwinrooms
                        ) + "<br>"
                    }

                    if (winterRoom > 0) {
                        bedText += winterRoom.toString() + " " + getString(
                            R.string.hut_bedCountWinterroom
                        ) + "<br>"
                    }

                    bedText
                } else {
                    getString(R.string.bedCount_none)
                }
                // The text is checked before the header is added, so an empty resolved string adds
                // nothing.
                if (bedInfo.isNotEmpty()) {
                    val context = requireContext()
                    LayoutHelper.addHeaderDescriptionNoBackground(
                        context, container, R.string.hut_sleepingBerths, bedInfo, true
                    )
                }
            }

            // Membership Headline
            hut.classificationLabel?.let {
                val context = requireContext()
                // The classification label is shown through a template that pairs the
                // classification caption with the label's value.
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context,
                    container,
                    R.string.common,
                    StringTemplate
                        .from(requireContext(), R.string.payment_membership_status)
                        .withFirst(getString(R.string.hut_classification))
                        .withSecond(it).format(),
                    true
                )
            }


            val context = requireContext()
            LayoutHelper.addDividerView(context, container)
        }

        // Price
        hut.priceInfo?.let {
            it.priceText?.let { text ->
                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(),
                    container,
                    R.string.price,
                    StringTemplate
                        .from(requireContext(), R.string.snippet_from_price).withValue(text).format(),
                    false
                )
            }
        }

        // Properties
        val difficultyItem = DifficultyItem
        val properties = difficultyItem.fromTags(hut.properties)
        addPropertyViews(properties)

        // Seals
        val seals: List<Tag> = hut.seals
        // Unlike tours and lodgings, huts pass a headline, so addSeals draws a header above the
        // seals when there is at least one seal.
        val sealheadline = getString(R.string.classification_awardsAndAccessability)
        addSeals(seals, sealheadline)

        // Weather and Trail Info
        if (hut.hasWeatherAndTrailInfo()) {
            LayoutHelper.addWeatherAndTrailInfo(this, container, hut)
        }

        // Seminar, winter room and key info all need texts to be present. The flag-based headers
        // inside are skipped along with them when texts is null.
        hut.texts?.let {
            val basePadding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

            // Seminar
            if (hut.hasHutInfo(HutInfo.IS_SEMINAR_SUITABLE)) {
                val isSeminarSuitable = getString(R.string.hut_isSeminarSuitable)
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.seminar, isSeminarSuitable, true
                )

                it.seminarDesc?.let { seminarDesc ->
                    val text = TextView(this.context)
                    text.text = seminarDesc
                    text.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    text.gravity = Gravity.START
                    text.setPaddingRelative(basePadding, 0, basePadding, 0)
                    LayoutHelper.addViewWithSize(
                        container, text, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }

            // Winterzimmer / WinterRoom
            if (hut.hasHutInfo(HutInfo.HAS_WINTER_ROOM)) {
                val hasWinterRoom = getString(R.string.hut_hasWinterRoom)
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.hut_bedCountWinterroom, hasWinterRoom, true
                )

                it.winterRoomDesc?.let { winterRoomDesc ->
                    val text = TextView(this.context)
                    text.text = winterRoomDesc
                    text.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    text.gravity = Gravity.START
                    text.setPaddingRelative(basePadding, 0, basePadding, 0)
                    LayoutHelper.addViewWithSize(
                        container, text, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }

            // KeyInformation
            it.keyDesc?.let { keyDesc ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.key, keyDesc, true
                )
            }
        }

        // Categories/WayMarkings/POIFeatures
        addTagGroups(hut.classifications)
    }

    /**
     * Adds the location, fee, pricing and organizer headers in that order. Each header's last
     * argument is true only when the header before it was added, since each let result is null
     * when its source text is null. The divider and weather section are added even without texts.
     */
    override fun handle(event: Event) {
        event.texts?.let {

            // Location
            val descHeader = it.locationDescription?.let { text ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.oaevent_nameOfLocation, text, false
                )
            }

            // Fee
            val costHeader = it.fee?.let { text ->
                val context = requireContext()
                // descHeader is null when there is no location text, so a fee without a location
                // gets false here.
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.fee, text, descHeader != null
                )
            }

            // Pricing
            val pricingHeader = it.pricing?.let { text ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.additional_info_pricing, text, costHeader != null
                )
            }

            event.organizer?.let { organizer ->
                val context = requireContext()
                // The organizer header depends on pricingHeader only, so it gets false when
                // pricing is missing, even if fee or location were shown.
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.organiser, organizer.name, pricingHeader != null
                )
            }
        }

        // Weather and Trail Info
        val context = requireContext()
        LayoutHelper.addDividerView(context, container)
        LayoutHelper.addWeatherAndTrailInfo(this, container, event)
    }

    /**
     * Adds fee and location, with one divider after them when either exists. Then come properties,
     * seals, weather, the services text and tag groups. Texts are read twice, before and after the
     * properties, which sets the order on screen.
     */
    override fun handle(lodging: Lodging) {
        lodging.texts?.let {
            var hasDivider = false

            // Fee
            it.fee?.let { text ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.fee, text, true
                )
                // Marks that a fee header was added, so a closing divider is still added below
                // when there is no location.
                hasDivider = true
            }

            // Location
            val locationDescription = it.locationDescription
            if (locationDescription != null) {
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.poi_Location, locationDescription, true
                )

                // With a location, the divider is added here. The else branch adds one only after
                // a fee, so no divider appears when both are missing.
                LayoutHelper.addDividerView(requireContext(), container)
            } else if (hasDivider) {
                LayoutHelper.addDividerView(requireContext(), container)
            }
        }

        // Properties
        val difficultyItem = DifficultyItem
        val properties = difficultyItem.fromTags(lodging.properties)
        addPropertyViews(properties)

        // Seals
        val seals: List<Tag> = lodging.seals
        addSeals(seals)

        // Weather and Trail Info
        if (lodging.hasWeatherAndTrailInfo()) {
            LayoutHelper.addWeatherAndTrailInfo(this, container, lodging)
        }

        // Services
        lodging.texts?.let { texts ->
            val servicesText = texts.services

            servicesText?.let {
                LayoutHelper.addHeaderDescriptionNoBackground(
                    super.requireContext(), container, R.string.services, it, true
                )
            }
        }

        // Categories/WayMarkings/POIFeatures
        addTagGroups(lodging.classifications)
    }

    /**
     * Shows terms and then services. The services header's last argument is true only when a terms
     * header came before it. Nothing is added without texts.
     */
    override fun handle(offer: Offer) {
        offer.texts?.let {
            // Terms
            var hasTerms = false
            it.terms?.let { text ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.terms, text, false
                )
                hasTerms = true
            }

            // Services
            it.services?.let { text ->
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionNoBackground(
                    context, container, R.string.services, text, hasTerms
                )
            }
        }
    }

    /**
     * Rebuilds the challenge layout from scratch. The container is emptied first, so a repeated
     * call does not pile up duplicate sections. Then it adds description, quick facts, rules,
     * prizes, region images, activity chips, terms, weather and, when allowed, a sign-up button.
     */
    override fun handle(challenge: Challenge) {
        container?.removeAllViews()

        // Description
        challenge.texts?.let { texts ->
            texts.short?.let {
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionDefault(
                    context, container, R.string.description, it
                )
            }
        }

        // Quick facts
        OoiQuickFactsView(requireContext()).also {
            // Quick facts get their own image loader bound to the view and a fresh TextFormatter,
            // then are added full-width.
            it.bind(OAX(requireContext()),
                OAGlide.with(it),
                TextFormatter.create(requireContext()),
                challenge
            )
            LayoutHelper.addViewWithParams(
                container,
                it,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        // Rules
        challenge.texts?.let { texts ->
            texts.rules?.let {
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionDefault(
                    context, container, R.string.challenge_challengeRulesText, it
                )
            }
        }

        // Prizes
        challenge.texts?.let { texts ->
            texts.prizes?.let {
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionDefault(
                    context, container, R.string.prizes, it
                )
            }
        }

        // Region
        if (!challenge.regions.isNullOrEmpty()) {
            // Headline
            val context = requireContext()
            LayoutHelper.addHeaderResource(
                context, container, R.string.challenges_validRegions
            )

            // Each region gets its own image view, loaded by the region id without a logo and
            // stacked full-width in list order.
            challenge.regions.forEach {
                PrimaryImageView(requireContext()).also { primaryImageView ->
                    primaryImageView.bindImagesWithoutLogo(
                        OAGlide.with(primaryImageView),
                        it.id,
                        null,
                        null,
                        null
                    )
                    LayoutHelper.addViewWithParams(
                        container,
                        primaryImageView,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                }
            }
        }

        // Activities
        val activities = challenge.activities
        if (activities.isNotEmpty()) {

            // Headline
            val context = requireContext()
            LayoutHelper.addHeaderResource(
                context, container, R.string.challenges_activities
            )

            // The shared tag cloud helper is reused, but its padding is replaced by a 20dp gutter
            // with no bottom padding, and the chips are centered.
            val tagCloudView = createTagCloud()
            val gutter =
                DensityUtils.dpToPx(requireContext(), 20f)
            tagCloudView.setPadding(gutter, gutter, gutter, 0)
            tagCloudView.setGravity(Gravity.CENTER)
            activities.map { category ->
                val chipView = ChipView(requireContext())
                chipView.setText(category.title)
                chipView.setTextColorRes(R.color.oa_white)

                val icon: Icon = category.icon
                // Parses the icon's color string with the accent color as the fallback. A null
                // color also uses the accent color.
                @ColorInt val chipColor: Int = icon.color?.let {
                    ColorUtils.parseColor(it, ContextCompat.getColor(chipView.context, R.color.colorAccent))
                } ?: ContextCompat.getColor(chipView.context, R.color.colorAccent)

                // Fetch image
                if (icon.id != null) {
                    // The icon loads asynchronously at low priority. The chip is colored and added
                    // at once and gets its icon only when ChipImageTarget receives the drawable.
                    OAGlide.with(chipView)
                        .load(OAImage.builder(icon.id).build())
                        .priority(Priority.LOW)
                        .into(ChipImageTarget(chipView))
                }

                chipView.setColor(chipColor)
                chipView
            }
                .forEach { chipView ->
                    tagCloudView.addView(chipView)
                }

            // Always true when activities is non-empty, since every activity maps to a chip. The
            // divider then closes the activity block.
            if (tagCloudView.childCount > 0) {
                val context = requireContext()
                LayoutHelper.addDividerView(context, container)
            }
        }

        // Terms
        challenge.texts?.let { texts ->
            texts.terms?.let {
                val context = requireContext()
                LayoutHelper.addHeaderDescriptionDefault(
                    context,
                    container,
                    R.string.challenge_challengeTerms,
                    it
                )
            }
        }

        // Weather and Trail Info
        LayoutHelper.addWeatherAndTrailInfo(this, container, challenge)

        // Sign up
        if (challenge.challengeParticipant == null &&
            !challenge.isFinished &&
            resources.getBoolean(R.bool.challenges__enabled)
        ) {
            // Wrapping the context in a theme styles the button. Its text color is set to black
            // explicitly afterwards.
            val context = ContextThemeWrapper(this.context, R.style.AppTheme_Base_GroupBButton)
            val signUpButton = StandardButton(context, null, R.style.Widget_AppCompat_Button_Colored)
            signUpButton.text = signUpButton.context.getString(R.string.challenge_signUp)
            signUpButton.setTextColor(
                ContextCompat.getColor(signUpButton.context, R.color.oa_black))
            // Tapping does not sign up directly. It goes through confirmChallengeSignup, which
            // checks user presence and terms first.
            signUpButton.setOnClickListener {
                confirmChallengeSignup(challenge)
            }

            LayoutHelper.addViewWithParams(
                container,
                signUpButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    marginStart = resources.getDimension(R.dimen.text_margin).roundToInt()
                    marginEnd = resources.getDimension(R.dimen.text_margin).roundToInt()
                }
            )
        }
    }

    /**
     * Receives the loaded chip icon from the image loader and sets it on the chip at 24dp. Only
     * onResourceReady is overridden, so a failed load leaves the chip without an icon.
     */
    class ChipImageTarget(private val view: ChipView) : SimpleTarget<Drawable>() {
        override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?
        ) {
            view.setIcon(
                resource,
                DensityUtils.dpToPx(view.context, 24f)
            )
        }
    }

    companion object {

        /**
         * A detail is shown only when DistanceHelper reports it available and it is not a
         * premium-labelled tour the user lacks access to. Non-tour types skip the premium check. A
         * null premium access flag counts as no access.
         */
        @JvmStatic
        fun canShowDetail(detailed: OoiDetailed): Boolean {
            var disableDetail = false
            if (detailed.type == OoiType.TOUR) {
                // The cast relies on the type check above. An object typed TOUR is assumed to be a
                // Tour instance.
                val tour = detailed as Tour
                val isUserPremiumMember =
                    tour.meta?.premium?.isUserAccess == true
                disableDetail = tour.hasLabel(Label.PREMIUM) && !isUserPremiumMember
            }

            return DistanceHelper.isDetailAvailable(detailed) &&
                !disableDetail
        }

        /**
         * Builds the fragment with a "module_title_id" argument holding the details title
         * resource, which code reading that key uses as the module title.
         */
        @JvmStatic
        fun create(): DetailsFragment {
            val args = Bundle()
            args.putInt(
                "module_title_id", R.string.details
            )
            DetailsFragment().also { fragment ->
                fragment.arguments = args
                // Returns from inside the also block, so the fragment with its arguments already
                // set is the result.
                return fragment
            }
        }
    }
}

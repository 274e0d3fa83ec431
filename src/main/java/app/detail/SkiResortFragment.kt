/*
 * Builds the current-conditions part of a ski resort detail screen by appending views, one after
 * another, to the container from OoiDetailFragment. handle reads the resort's report time,
 * business hours, snow, lift and slope data. For each section that has nonzero or non-empty
 * values, it adds a header and then rows, which addSnowRow, addLiftRow and addSlopeRow build.
 * handle stores the distance formatter in lengthUnits before it adds any slope row, because
 * addSlopeRow reads that field. The companion checks whether a resort has anything to show and
 * creates the fragment with its title argument.
 */
package app.detail

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import colors.ColorResolver
import formatting.DistanceFormatter
import formatting.TextFormatter as FormatterSet
import app.snippet.LayoutHelper
import formatting.TextFormatter
import app.extensions.ViewGroupUtils
import app.widget.DifficultyBarView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

class SkiResortFragment : OoiDetailFragment() {

    /**
     * Set from the formatter set in handle and null until then. While it is null, addSlopeRow adds
     * the bar but binds no lengths to it.
     */
    @JvmField
    var lengthUnits: DistanceFormatter? = null

    /**
     * Views are appended in call order, so the screen shows report date, business hours, top snow,
     * base snow, lifts and slopes in that order. requireView() throws if the fragment has no view
     * yet, so this method may only run once the view exists. Each section checks its own data and
     * is skipped when it has nothing to show.
     */
    override fun handle(skiResort: SkiResort) {
        // FormatterSet and TextFormatter name the same class. The alias is used here for create,
        // and the plain name is used for the of builders below.
        val formatterSet = FormatterSet.create(requireView().context)
        lengthUnits = formatterSet.distanceFormatter
        val altitudeFormatter = formatterSet.altitudeFormatter
        val dateFormatter = formatterSet.dateFormatter
        // Both margins are read once and reused as padding for every header view in this method.
        // Slope rows take their padding from a different dimension in addSlopeRow.
        val sideMargin = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
        val topMargin = resources.getDimensionPixelSize(AppR.dimen.activity_vertical_margin)

        val transmissionTime = skiResort.transmissionTime
        if (transmissionTime != null) {
            // The flags request a numeric date with the year and no time. The last snowfall date
            // below uses the same flags.
            val valueString = dateFormatter.format(transmissionTime).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
            val transmissionTimeView = TextView(context).apply {
                ViewGroupUtils.disableClipChildren(this)
                setPadding(sideMargin, topMargin, sideMargin, 0)
                // The formatted report date is the single argument of the snow_report_from string.
                text = TextFormatter.of(requireContext(), R.string.snow_report_from).arg(valueString).build()
            }
            // Full width, with the height wrapping the text, like every other view this class
            // adds.
            addViewToContainer(transmissionTimeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Business hours
        skiResort.texts?.businessHours?.let {
            // Skipped when texts or its businessHours is null.
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, R.string.businessHours, it, false)
        }

        // Snow

        if (null != skiResort.snowInfo) {
            // The top section opens if any of total snow, fresh snow or quality is present. For
            // example, snowfallTotalTop 120 with snowfallTop 0 and no quality still opens it, and
            // its fresh snow row then shows the dash string.
            if (skiResort.snowInfo.snowfallTotalTop > 0 || skiResort.snowInfo.snowfallTop > 0 || !skiResort.snowInfo.snowQualityTop.isNullOrEmpty()) {
                LayoutHelper.addDividerView(requireContext(), container)

                // Plain text header for the top section, padded like the other headers in this
                // method.
                val topSnowView = TextView(context).apply {
                    ViewGroupUtils.disableClipChildren(this)
                    text = resources.getString(R.string.top)
                    setPadding(sideMargin, topMargin * 1, sideMargin, 0)
                }
                addViewToContainer(topSnowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // The snow height row is added even when snowfallTotalTop is 0, as long as fresh
                // snow or quality opened the section, so it can show a formatted zero.
                this.addSnowRow(resources.getString(R.string.snowHeight), altitudeFormatter.format(skiResort.snowInfo.snowfallTotalTop))
                // Fresh snow always gets a row here. A value of 0 or less shows the dash string
                // instead of a formatted altitude.
                if (skiResort.snowInfo.snowfallTop > 0) {
                    this.addSnowRow(resources.getString(R.string.freshSnow), altitudeFormatter.format(skiResort.snowInfo.snowfallTop))
                } else {
                    this.addSnowRow(resources.getString(R.string.freshSnow), resources.getString(R.string.text_dash))
                }
                // A null quality adds no row. An empty quality string adds a row with an empty
                // value, but only if another condition opened the section.
                skiResort.snowInfo?.snowQualityTop?.let {
                    this.addSnowRow(resources.getString(R.string.snowQuality), it)
                }
                // Added only when a last snowfall time exists. It is formatted as a numeric date
                // with the year, the same as the report date.
                skiResort.snowInfo?.lastSnowfall?.let {
                    val valueString = dateFormatter.format(it).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
                    this.addSnowRow(resources.getString(R.string.lastSnowfall), valueString)
                }
            }
            // The base section follows the same rules as the top one, using the base values, but
            // it has no last snowfall row.
            if (skiResort.snowInfo.snowfallTotalBase > 0 || skiResort.snowInfo.snowfallBase > 0 || !skiResort.snowInfo.snowQualityBase.isNullOrEmpty()) {
                LayoutHelper.addDividerView(requireContext(), container)

                val bottomSnowView = TextView(context).apply {
                    ViewGroupUtils.disableClipChildren(this)
                    text = resources.getString(R.string.bottom)
                    setPadding(sideMargin, topMargin * 1, sideMargin, 0)
                }
                addViewToContainer(bottomSnowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                this.addSnowRow(resources.getString(R.string.snowHeight), altitudeFormatter.format(skiResort.snowInfo.snowfallTotalBase))
                if (skiResort.snowInfo.snowfallBase > 0) {
                    this.addSnowRow(resources.getString(R.string.freshSnow), altitudeFormatter.format(skiResort.snowInfo.snowfallBase))
                } else {
                    this.addSnowRow(resources.getString(R.string.freshSnow), resources.getString(R.string.text_dash))
                }
                skiResort.snowInfo?.snowQualityBase?.let {
                    this.addSnowRow(resources.getString(R.string.snowQuality), it)
                }
            }
        }

        // Lifts
        if (null != skiResort.liftsInfo && (skiResort.liftsInfo.gondolaTotal > 0 || skiResort.liftsInfo.cabinTotal > 0 || skiResort.liftsInfo.chairTotal > 0 || skiResort.liftsInfo.dragTotal > 0 || skiResort.liftsInfo.conveyorBeltTotal > 0 || skiResort.liftsInfo.railwayTotal > 0)) {
            // Reached only when liftsInfo exists and at least one lift type has a positive total.
            // If every total is 0, no lift header is shown.
            LayoutHelper.addDividerView(requireContext(), container)
            val liftsView = TextView(context).apply {
                ViewGroupUtils.disableClipChildren(this)
                text = resources.getString(R.string.lifts)
                setPadding(sideMargin, topMargin * 1, sideMargin, 0)
            }
            addViewToContainer(liftsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Every lift type below follows the same steps. The open and total counts fill
            // rate_first_second for the visible value and accessibility_x_outof_y for the
            // description, and each result is wrapped in snippet_open_percent. For example,
            // gondolaOpen 3 and gondolaTotal 5 pass "3" and "5" to both builders. A type with a
            // total of 0 gets no row, even if its open count is nonzero.
            if (skiResort.liftsInfo.gondolaTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                        .first(skiResort.liftsInfo.gondolaOpen.toString()).second(skiResort.liftsInfo.gondolaTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                        .arg(openPart)
                        .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                        .first(skiResort.liftsInfo.gondolaOpen.toString()).second(skiResort.liftsInfo.gondolaTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                        .arg(openDescPart)
                        .build()
                // The icon resource marks the lift type. The description is handed to the button
                // separately from the visible value.
                this.addLiftRow(resources.getString(R.string.lifts_gondola), openString, AppR.drawable.ic_gondola, openDescString)
            }
            // Same steps as the gondola block, using the cabin counts, label and icon.
            if (skiResort.liftsInfo.cabinTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                    .first(skiResort.liftsInfo.cabinOpen.toString()).second(skiResort.liftsInfo.cabinTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openPart)
                    .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                    .first(skiResort.liftsInfo.cabinOpen.toString()).second(skiResort.liftsInfo.cabinTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openDescPart)
                    .build()
                this.addLiftRow(resources.getString(R.string.lifts_cabin), openString, AppR.drawable.ic_aerial_tram, openDescString)
            }
            // Same steps, using the chair counts, label and icon.
            if (skiResort.liftsInfo.chairTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                    .first(skiResort.liftsInfo.chairOpen.toString()).second(skiResort.liftsInfo.chairTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openPart)
                    .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                    .first(skiResort.liftsInfo.chairOpen.toString()).second(skiResort.liftsInfo.chairTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openDescPart)
                    .build()
                this.addLiftRow(resources.getString(R.string.lifts_chair), openString, AppR.drawable.ic_chairlift, openDescString)
            }
            // Same steps, using the drag lift counts, label and icon.
            if (skiResort.liftsInfo.dragTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                    .first(skiResort.liftsInfo.dragOpen.toString()).second(skiResort.liftsInfo.dragTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openPart)
                    .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                    .first(skiResort.liftsInfo.dragOpen.toString()).second(skiResort.liftsInfo.dragTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openDescPart)
                    .build()
                this.addLiftRow(resources.getString(R.string.lifts_drag), openString, AppR.drawable.ic_tbar, openDescString)
            }
            // Same steps, using the conveyor belt counts, label and icon.
            if (skiResort.liftsInfo.conveyorBeltTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                    .first(skiResort.liftsInfo.conveyorBeltOpen.toString()).second(skiResort.liftsInfo.conveyorBeltTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openPart)
                    .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                    .first(skiResort.liftsInfo.conveyorBeltOpen.toString()).second(skiResort.liftsInfo.conveyorBeltTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openDescPart)
                    .build()
                this.addLiftRow(resources.getString(R.string.lifts_conveyorBelt), openString, AppR.drawable.ic_conveyor_belt, openDescString)
            }
            // Same steps, using the railway counts, label and icon.
            if (skiResort.liftsInfo.railwayTotal > 0) {
                val openPart = TextFormatter.of(requireContext(), R.string.rate_first_second)
                    .first(skiResort.liftsInfo.railwayOpen.toString()).second(skiResort.liftsInfo.railwayTotal.toString()).build()
                val openString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openPart)
                    .build()
                val openDescPart = TextFormatter.of(requireContext(), R.string.accessibility_x_outof_y)
                    .first(skiResort.liftsInfo.railwayOpen.toString()).second(skiResort.liftsInfo.railwayTotal.toString()).build()
                val openDescString = TextFormatter.of(requireContext(), R.string.snippet_open_percent)
                    .arg(openDescPart)
                    .build()
                this.addLiftRow(resources.getString(R.string.lifts_railway), openString, AppR.drawable.ic_funicular, openDescString)
            }
        }

        // Slopes
        if (null != skiResort.slopesInfo && (skiResort.slopesInfo.blueLengthTotal > 0 || skiResort.slopesInfo.redLengthTotal > 0 || skiResort.slopesInfo.blackLengthTotal > 0 || skiResort.slopesInfo.lengthTotal > 0)) {
            // Reached only when slopesInfo exists and at least one of the blue, red, black or
            // overall length totals is positive.
            LayoutHelper.addDividerView(requireContext(), container)
            val skirunsView = TextView(context).apply {
                ViewGroupUtils.disableClipChildren(this)
                text = resources.getString(R.string.skiruns)
                setPadding(sideMargin, topMargin * 1, sideMargin, 0)
            }
            addViewToContainer(skirunsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Each colour maps to a DifficultyLabel: blue to EASY, red to MODERATE and black to
            // DIFFICULT. Each row passes that colour's open length and total length, and a colour
            // whose total is 0 is left out.
            if (skiResort.slopesInfo.blueLengthTotal > 0) {
                this.addSlopeRow(DifficultyLabel.EASY, skiResort.slopesInfo.blueLengthOpen, skiResort.slopesInfo.blueLengthTotal)
            }
            if (skiResort.slopesInfo.redLengthTotal > 0) {
                this.addSlopeRow(DifficultyLabel.MODERATE, skiResort.slopesInfo.redLengthOpen, skiResort.slopesInfo.redLengthTotal)
            }
            if (skiResort.slopesInfo.blackLengthTotal > 0) {
                this.addSlopeRow(DifficultyLabel.DIFFICULT, skiResort.slopesInfo.blackLengthOpen, skiResort.slopesInfo.blackLengthTotal)
            }
            if (skiResort.slopesInfo.lengthTotal > 0) {
                this.addSlopeRow(DifficultyLabel.UNKNOWN, skiResort.slopesInfo.snowmakingLengthTotal, skiResort.slopesInfo.lengthTotal)
            }
        }
    }

    /**
     * Adds a non-clickable label and value row with text size 16. The divider is set to the
     * resolved transparent colour only while the fragment still has a context; otherwise
     * setDividerColor is not called.
     */
    private fun addSnowRow(label: String, value: CharSequence) {
        val selectionButton = SelectionButton(requireContext()).apply {
            setNotClickable()
            setTextSize(16f)
            setText(label)
            setValue(value)
        }
        context?.let { selectionButton.setDividerColor(ColorDrawable(ColorResolver.resolve(it, R.color.oa_transparent))) }
        addViewToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Works like addSnowRow, but it also sets a start icon from the drawable resource and passes
     * the accessibility description, which may be null, along with the value.
     */
    fun addLiftRow(label: String, value: String, @DrawableRes startImage: Int, accesibilityDesc: String?) {
        val selectionButton = SelectionButton(requireContext()).apply {
            setNotClickable()
            setTextSize(16f)
            setText(label)
            setStartImage(startImage)
            setValue(value, accesibilityDesc)
        }
        context?.let { selectionButton.setDividerColor(ColorDrawable(ColorResolver.resolve(it, R.color.oa_transparent))) }
        addViewToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Builds a DifficultyBarView for one difficulty and binds the open and total lengths through
     * lengthUnits. If lengthUnits is still null, the bar is added with only its difficulty set.
     */
    fun addSlopeRow(difficulty: DifficultyLabel, openLength: Double, totalLength: Double) {
        val view = DifficultyBarView(requireContext())
        view.setDifficulty(difficulty)
        lengthUnits?.let {
            view.bind(openLength, totalLength, it)
        }
        // Slope bars use text_margin as horizontal padding and have no vertical padding, unlike
        // the headers built in handle.
        val sideMargin = resources.getDimensionPixelSize(AppR.dimen.text_margin)
        view.setPadding(sideMargin, 0, sideMargin, 0)

        addViewToContainer(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {

        @JvmStatic
        fun isDisplayable(detailed: OoiDetailed): Boolean {
            if (detailed !is SkiResort) {
                return false
            }
            // Shown as soon as any of the ski resort sections has data
            return !(detailed.transmissionTime == null && detailed.texts?.businessHours == null
                    && detailed.slopesInfo == null && detailed.liftsInfo == null && detailed.snowInfo == null)
        }

        @JvmStatic
        fun create(): SkiResortFragment {
            // Puts the title string resource id into the arguments under the key module_title_id.
            // The arguments are attached to the new fragment before it is returned.
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.currentInfos)
            val fragment = SkiResortFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}

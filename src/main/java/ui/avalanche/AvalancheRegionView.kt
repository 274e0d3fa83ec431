/*
 * Shows one region's avalanche report as a card that can be opened and closed. initViews inflates
 * the layout, caches its child views and creates the date formatter, and then callers pass a
 * report to bind. bind fills in the current report through bindReport and, when there is history,
 * adds a strip of five day entries chosen from the current and past reports. The expanded flag
 * controls whether the details are visible and which way the header arrow points; header taps,
 * setExpanded and showDetails change it. Taps on days, the source link and the legend button go to
 * every registered AvalancheRegionListener.
 */
package ui.avalanche

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.avalanche.AvalancheDangerFormatter
import app.extensions.findHighestRiskDanger
import app.gallery.ImageHelper
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import formatting.TextFormatter
import formatting.DateFormatter
import formatting.TextFormatter as FormatterFactory
import app.snippet.TextViewHelper
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class AvalancheRegionView : LinearLayout {

    private var header: TextView? = null
    private var details: LinearLayout? = null
    /**
     * Whether the details section is shown; toggleDetails flips it on header taps.
     */
    private var expanded = false

    private var dangerLevelContainer: LinearLayout? = null
    private var firstDanger: ConstraintLayout? = null
    private var firstDangerIcon: ImageView? = null
    private var firstDangerExposition: ExpositionView? = null
    private var secondDanger: ConstraintLayout? = null
    private var secondDangerIcon: ImageView? = null
    private var secondDangerExposition: ExpositionView? = null
    private var updatedAt: TextView? = null
    private var source: TextView? = null
    private var sourceLink: TextView? = null

    private var overallDangerLevelText: TextView? = null

    private var highlightsText: TextView? = null
    private var dangerLabel: TextView? = null
    private var dangerText: TextView? = null
    private var snowpackLabel: TextView? = null
    private var snowpackStructure: TextView? = null
    private var weatherLabel: TextView? = null
    private var weatherText: TextView? = null
    private var trendLabel: TextView? = null
    private var trendText: TextView? = null
    private var legendButton: StandardButton? = null

    /**
     * Assigned at the end of initViews; bind, bindReport and formatTime all read it, so they
     * depend on the constructor having run initViews.
     */
    private lateinit var dateFormatter: DateFormatter

    private var report: AvalancheReport? = null

    /**
     * Property initializers, including listeners below, run before this body, so the click
     * handlers wired in initViews can already reach the list.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private var listeners = ArrayList<AvalancheRegionListener>()

    fun addListener(newListener: AvalancheRegionListener) {
        listeners.add(newListener)
    }

    /**
     * Opens the details for good: the header is hidden and its tap handler removed, so
     * toggleDetails can no longer close the card.
     */
    fun showDetails() {
        header?.setOnClickListener(null)
        header?.visibility = View.GONE
        expanded = true
        details?.visibility = View.VISIBLE
        header?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(AppR.drawable.ic_arrowhead_up_16dp), null)
    }

    fun bind(avalancheReport: AvalancheReport) {
        report = avalancheReport
        bindReport(avalancheReport.report, avalancheReport.title, avalancheReport.meta.source)
        // The day strip is built only when the history list has a last entry, that is, when the
        // list is non-empty and its last element is not null.
        if (avalancheReport.history.lastOrNull() != null) {
            findViewById<View>(AppR.id.avalanche_region_overall_danger_level_divider)?.visibility = View.VISIBLE
            findViewById<View>(AppR.id.avalanche_region_overall_danger_level)?.visibility = View.VISIBLE
            overallDangerLevelText?.visibility = View.VISIBLE
            dangerLevelContainer?.visibility = View.VISIBLE
            // The current report comes first, so index 0 is the current one and history entries
            // follow in their own order; notifyDayClicked relies on this when it subtracts one.
            val allReports = ArrayList<Report>()
            allReports.add(avalancheReport.report)
            allReports.addAll(avalancheReport.history)
            // Today with the hour set to 1 and the minutes and seconds left at their current
            // values; each day's stamp is matched against the reports' validity windows.
            var currentLoop = Calendar.getInstance().also { it[Calendar.HOUR_OF_DAY] = 1 }.timeInMillis
            val end = Date(currentLoop).time
            // start is the same time of day four days earlier, so the five stamps run start, start
            // plus one day, and so on up to end.
            val start = end - TimeUnit.DAYS.toMillis(4)
            currentLoop = start
            // One entry per day, from four days ago up to today
            for (counter in 0 until 5) {
                val view = DayView(context)
                // The first report in list order whose validFrom is at or before the stamp and
                // whose validTo is at or after it wins; an unparsable validFrom becomes
                // Long.MAX_VALUE and an unparsable validTo becomes Long.MIN_VALUE, so either one
                // means that report never matches.
                allReports.firstOrNull {
                    (dateFormatter.parse(it.valid.validFrom).millis ?: Long.MAX_VALUE) <= currentLoop
                            && (dateFormatter.parse(it.valid.validTo).millis ?: Long.MIN_VALUE) >= currentLoop
                }?.let { report ->
                    val highestDanger = report.findHighestRiskDanger()
                    // The level shown is the larger of the bottom and top levels of the report's
                    // highest-risk danger, or -1 when findHighestRiskDanger returns null; for
                    // example, bottom 2 and top 3 give 3.
                    view.setData(false,
                        highestDanger?.let { maxOf(it.dangerLevels.bottom, it.dangerLevels.top) } ?: -1,
                        formatTime(currentLoop)
                    )

                    // A day is clickable only when it matched a report and the outer report has an
                    // id.
                    avalancheReport?.id?.let { currentId ->
                        view.setOnClickListener { notifyDayClicked(currentId, allReports, report, it) }
                    }
                } ?: run {
                    // Days that no report covers get level 0 and no click handler.
                    view.setData(false, 0, formatTime(currentLoop))
                }

                // The last pass keeps the stamp at end and titles the entry with the today string;
                // earlier passes move the stamp forward by one day.
                if (counter == 4) {
                    view.setTitle(context.resources.getString(R.string.today))
                } else {
                    currentLoop += TimeUnit.DAYS.toMillis(1)
                }
                dangerLevelContainer?.addView(view)
            }

            // Stops here when the layout has no range text; the day entries are already added by
            // this point.
            overallDangerLevelText ?: return
            // A from-to string, with start shown as a date and end as a date with year, is nested
            // inside the review_from_to string.
            overallDangerLevelText!!.text = TextFormatter.builder(context, R.string.review_from_to).withArg(
                TextFormatter.builder(context, R.string.payment_date_from_to)
                    .withFrom(dateFormatter.date(start).format(DateUtils.FORMAT_SHOW_DATE)).withTo(
                        dateFormatter.date(end).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
                    ).build()
            ).build()
        }
    }

    /**
     * Fills the header, source line, update time, danger slots, text sections and source link from
     * one report; bind also calls it for the current report.
     */
    fun bindReport(report: Report, reportTitle: String, source: Source) {

        header?.text = reportTitle
        this.source?.text = TextFormatter.builder(context, R.string.source_with_placeholder).withArg(source.name).build()

        val formatted =
            dateFormatter.parse(report.valid.createdAt).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        updatedAt?.text = TextFormatter.builder(context, R.string.last_modified_with_placeholder).withArg(formatted)
            .build()

        // Only the first danger for each daytime is used; the forenoon danger goes to the first
        // slot and the afternoon danger to the second.
        val forenoonDanger = report.dangers.find { danger -> danger.daytime == Daytime.FORENOON }
        if (forenoonDanger != null) {
            firstDanger?.visibility = View.VISIBLE
            if (firstDangerIcon != null) {
                // The content description carries the danger level text so that screen readers can
                // describe the icon.
                firstDangerIcon!!.contentDescription = AvalancheDangerFormatter
                    .getDangerLevelText(context, forenoonDanger.dangerLevels)

                // The icon is requested from the danger's bottom level, top level and altitude,
                // then loaded into the slot's image view.
                ImageHelper.avalancheIconRequest(
                    context,
                    OAGlide.with(this),
                    forenoonDanger.dangerLevels.bottom,
                    forenoonDanger.dangerLevels.top,
                    forenoonDanger.dangerLevels.altitude
                ).into(firstDangerIcon!!)
            }

        } else {
            firstDanger?.visibility = View.GONE
        }
        val firstExpositions = forenoonDanger?.exposition
        if (firstExpositions != null) {
            // All expositions are hidden first, then only this danger's are made visible.
            firstDangerExposition?.hideAll()
            firstDangerExposition?.setExpositionsVisible(firstExpositions, true)
        }

        val afternoonDanger = report.dangers.find { danger -> danger.daytime == Daytime.AFTERNOON }
        if (afternoonDanger != null) {
            secondDanger?.visibility = View.VISIBLE
            if (secondDangerIcon != null) {
                secondDangerIcon!!.contentDescription = AvalancheDangerFormatter
                    .getDangerLevelText(context, afternoonDanger.dangerLevels)

                ImageHelper.avalancheIconRequest(
                    context,
                    OAGlide.with(this),
                    afternoonDanger.dangerLevels.bottom,
                    afternoonDanger.dangerLevels.top,
                    afternoonDanger.dangerLevels.altitude
                ).into(secondDangerIcon!!)
            }

        } else {
            secondDanger?.visibility = View.GONE
        }
        val secondExpositions = afternoonDanger?.exposition
        if (secondExpositions != null) {
            secondDangerExposition?.hideAll()
            secondDangerExposition?.setExpositionsVisible(secondExpositions, true)
        }

        // An all-day danger is used only when there is neither a forenoon nor an afternoon danger;
        // it takes the first slot, whose title becomes the fullTime string.
        if (forenoonDanger == null && afternoonDanger == null) {
            val alldayDanger = report.dangers.find { danger -> danger.daytime == Daytime.ALLDAY }
            if (alldayDanger != null) {
                firstDanger?.visibility = View.VISIBLE

                findViewById<TextView>(AppR.id.avalanche_region_first_danger_title)?.text =
                    context.getString(R.string.fullTime)

                if (firstDangerIcon != null) {
                    firstDangerIcon!!.contentDescription = AvalancheDangerFormatter
                        .getDangerLevelText(context, alldayDanger.dangerLevels)

                    ImageHelper.avalancheIconRequest(
                        context,
                        OAGlide.with(this),
                        alldayDanger.dangerLevels.bottom,
                        alldayDanger.dangerLevels.top,
                        alldayDanger.dangerLevels.altitude
                    ).into(firstDangerIcon!!)
                }

            } else {
                firstDanger?.visibility = View.GONE
            }
            val allDayExpositions = alldayDanger?.exposition
            if (allDayExpositions != null) {
                firstDangerExposition?.hideAll()
                firstDangerExposition?.setExpositionsVisible(allDayExpositions, true)
            }
        }

        // Each text section shows its label and body only when its text is non-empty; highlights
        // have no label.
        if (report.texts != null) {
            bindText(report.texts!!.highlights, null, highlightsText)
            bindText(report.texts!!.avalancheDanger, dangerLabel, dangerText)
            bindText(report.texts!!.snowpackStructure, snowpackLabel, snowpackStructure)
            bindText(report.texts!!.weatherDescription, weatherLabel, weatherText)
            bindText(report.texts!!.trend, trendLabel, trendText)
        } else {
            dangerLabel?.visibility = View.GONE
            snowpackLabel?.visibility = View.GONE
            weatherLabel?.visibility = View.GONE

            trendText?.visibility = View.GONE
        }

        // The link appears only when the source has both a non-blank name and a non-blank URL, and
        // a tap on it passes that URL to listeners.
        if (source.name.isNullOrBlank() || source.url.isNullOrBlank()) {
            sourceLink?.visibility = View.GONE
        } else {
            sourceLink?.visibility = View.VISIBLE
            sourceLink?.text = source.name
            sourceLink?.setOnClickListener { notifySourceClicked(source, it) }
        }
    }

    /**
     * Formats a stamp as an abbreviated weekday for a day entry's label.
     */
    private fun formatTime(millis: Long) =
        dateFormatter.date(millis).format(DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)


    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        // The layout is inflated with this view as parent, so the findViewById calls below find
        // its children; any id missing from the layout stays null, and the safe calls elsewhere
        // skip it.
        View.inflate(context, AppR.layout.view_avalanche_region, this)

        header = findViewById(AppR.id.avalanche_region_header)
        details = findViewById(AppR.id.avalanche_region_details)
        firstDanger = findViewById(AppR.id.avalanche_region_first_danger)
        firstDangerIcon = findViewById(AppR.id.avalanche_region_first_danger_icon)
        firstDangerExposition = findViewById(AppR.id.avalanche_region_first_danger_exposition)
        secondDanger = findViewById(AppR.id.avalanche_region_second_danger)
        secondDangerIcon = findViewById(AppR.id.avalanche_region_second_danger_icon)
        secondDangerExposition = findViewById(AppR.id.avalanche_region_second_danger_exposition)
        source = findViewById(AppR.id.avalanche_region_source)
        updatedAt = findViewById(AppR.id.avalanche_region_updated_at)
        legendButton = findViewById(AppR.id.avalanche_region_legend_btn)

        highlightsText = findViewById(AppR.id.avalanche_region_text_avalanche_highlights)
        dangerLabel = findViewById(AppR.id.avalanche_region_text_avalanche_danger_label)
        dangerText = findViewById(AppR.id.avalanche_region_text_avalanche_danger)
        snowpackLabel = findViewById(AppR.id.avalanche_region_text_snowpack_structure_label)
        snowpackStructure = findViewById(AppR.id.avalanche_region_text_snowpack_structure)
        weatherLabel = findViewById(AppR.id.avalanche_region_text_weather_label)
        weatherText = findViewById(AppR.id.avalanche_region_text_weather)
        trendLabel = findViewById(AppR.id.avalanche_region_text_trend_label)
        trendText = findViewById(AppR.id.avalanche_region_text_trend)
        sourceLink = findViewById(AppR.id.avalanche_region_source_link)

        overallDangerLevelText = findViewById(AppR.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer = findViewById(AppR.id.avalanche_region_danger_level_container)

        legendButton?.setOnClickListener { notifyLegendClicked(it) }
        header?.setOnClickListener { toggleDetails(it) }

        dateFormatter = FormatterFactory.create(context).dateFormatter()
    }

    /**
     * Sets expanded and matches the details' visibility and the header arrow to it: arrow up when
     * open, down when closed.
     */
    fun setExpanded(expand: Boolean) {
        expanded = expand
        if (expanded) {
            details?.visibility = View.VISIBLE
            header?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(AppR.drawable.ic_arrowhead_up_16dp), null)
        } else {
            details?.visibility = View.GONE
            header?.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(AppR.drawable.ic_arrowhead_down_16dp), null)
        }
    }

    /**
     * Hides both views for null or empty text; otherwise shows them and renders the text as HTML
     * into the body view.
     */
    private fun bindText(text: String?, labelView: TextView?, textView: TextView?) {
        if (text.isNullOrEmpty()) {
            labelView?.visibility = View.GONE
            textView?.visibility = View.GONE
        } else {
            labelView?.visibility = View.VISIBLE
            textView?.visibility = View.VISIBLE
            TextViewHelper.setHtmlText(textView, text, false)
        }
    }

    /**
     * Index example: the current report at list index 0 gives -1, and the first history report at
     * index 1 gives 0; indexOf compares with equals and returns the first match.
     */
    private fun notifyDayClicked(id: String, allReports: ArrayList<Report>, report: Report, view: View) {
        for (listener in listeners) listener.onDayClick(id, allReports.indexOf(report) - 1)
    }

    private fun notifySourceClicked(source: Source, view: View) {
        for (listener in listeners) listener.onSourceClick(source.url)
    }

    private fun notifyLegendClicked(view: View) {
        for (listener in listeners) listener.onLegendClick()
    }

    private fun toggleDetails(view: View) {
        setExpanded(!expanded)
    }

    /**
     * Receives this view's taps: a day with its report id and index, the source URL, and the
     * legend button.
     */
    interface AvalancheRegionListener {
        fun onDayClick(avalancheReportId: String, index: Int)

        fun onSourceClick(url: String)

        fun onLegendClick()
    }
}

/*
 * Shows a recorded track's statistics in a detail screen: an elevation profile plus rows for
 * elevation extremes, distances, start and end times, durations, speeds and heart rate. The
 * constructor inflates the layout, looks up every child view once and hides the whole module. bind
 * must run before anything appears. It stores the text formatter and the date formatter derived
 * from it, then passes this view to detailed.apply. Of the handle overloads, only the Track one
 * has a body. It makes the module visible and fills or hides each row from track.metrics and
 * track.times.
 */
package com.zendelix.showcase.content.verbose.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.avalanche.ResultCallback
import ui.avalanche.DetailModule
import app.extensions.timeZoneId
import math.MathUtils
import colors.ColorResolver
import text.LocaleHolder
import formatting.DateFormatter
import formatting.TextFormatter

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
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

import com.zendelix.navigation.R as NavigationR
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Suppresses the lint check on setText, which the speed and tracking-time labels trigger by
 * joining two string resources with a newline.
 */
@SuppressLint("SetTextI18n")
class TrackStatisticsView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), DetailModule, OoiDetailedAction {

    /**
     * Set through setResultCallback, which also hands the same callback to the elevation profile
     * view.
     */
    private var verboseActionListener: ResultCallback? = null

    /**
     * Every lateinit view field is assigned in initViews from the init block, so all of them are
     * set before bind, setResultCallback or any handle overload can read them.
     */
    private lateinit var highestPointTextView: TextView
    private lateinit var totalDistanceTextView: TextView
    private lateinit var trackDistanceTextView: TextView
    /**
     * handle(Track) only ever makes this row visible, and only when a track distance exists; its
     * starting visibility comes from the inflated layout.
     */
    private lateinit var trackDistanceLayout: ViewGroup
    private lateinit var lowestPointTextView: TextView
    private lateinit var ascentTextView: TextView
    private lateinit var descentTextView: TextView
    private lateinit var sectionUphillTextView: TextView
    private lateinit var sectionDownhillTextView: TextView
    private lateinit var sectionFlatTextView: TextView
    /**
     * Each of these section rows is hidden when its distance is missing, zero or negative, but
     * only inside the block that runs when a total distance exists.
     */
    private lateinit var sectionUphillLayout: ViewGroup
    private lateinit var sectionDownhillLayout: ViewGroup
    private lateinit var sectionFlatLayout: ViewGroup
    private lateinit var averageSpeedLayout: ViewGroup
    private lateinit var averageSpeedLabelTextView: TextView
    private lateinit var maximumSpeedLayout: ViewGroup
    private lateinit var averageSpeedUphillLayout: ViewGroup
    private lateinit var averageSpeedDownhillLayout: ViewGroup
    private lateinit var averageSpeedFlatLayout: ViewGroup
    private lateinit var averageSpeedTextView: TextView
    private lateinit var maximumSpeedTextView: TextView
    private lateinit var averageSpeedUphillTextView: TextView
    private lateinit var averageSpeedDownhillTextView: TextView
    private lateinit var averageSpeedFlatTextView: TextView
    /**
     * Heading of the times group; handle(Track) hides it when all five duration values are null.
     */
    private lateinit var timeTextview: TextView
    private lateinit var startTimeLayout: ViewGroup
    private lateinit var endTimeLayout: ViewGroup
    private lateinit var movingTimeLayout: ViewGroup
    private lateinit var trackingTimeLayout: ViewGroup
    private lateinit var upHillTimeLayout: ViewGroup
    private lateinit var downHillTimeLayout: ViewGroup
    private lateinit var flatTimeLayout: ViewGroup
    private lateinit var startTimeTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var movingTimeTextView: TextView
    private lateinit var trackingTimeTextView: TextView
    /**
     * Its text is replaced with a label plus an explanation line only when a positive minimal
     * duration is shown.
     */
    private lateinit var trackingTimeLabelTextView: TextView
    private lateinit var upHillTimeTextView: TextView
    private lateinit var downHillTimeTextView: TextView
    private lateinit var flatTimeTextView: TextView
    /**
     * Heading of the heart rate group; it is shown only when at least one of the six heart rate
     * values is positive.
     */
    private lateinit var heartrateSection: TextView
    private lateinit var averageHeartrateLayout: ViewGroup
    private lateinit var averageHeartrateTextView: TextView
    private lateinit var maxHeartrateLayout: ViewGroup
    private lateinit var maxHeartrateTextView: TextView
    private lateinit var minHeartrateLayout: ViewGroup
    private lateinit var minHeartrateTextView: TextView
    private lateinit var averageUphillHeartrateLayout: ViewGroup
    private lateinit var averageUphillHeartrateTextView: TextView
    private lateinit var averageDownhillHeartrateLayout: ViewGroup
    private lateinit var averageDownhillHeartrateTextView: TextView
    private lateinit var averageFlatHeartrateLayout: ViewGroup
    private lateinit var averageFlatHeartrateTextView: TextView
    private lateinit var stepsSection: TextView
    private lateinit var flatStepsLayout: ViewGroup
    private lateinit var flatStepsTextView: TextView
    private lateinit var uphillStepsLayout: ViewGroup
    private lateinit var uphillStepsTextView: TextView
    private lateinit var downhillStepsLayout: ViewGroup
    private lateinit var downhillStepsTextView: TextView

    /**
     * Receives the whole Track in handle(Track) and the result callback in setResultCallback.
     */
    private lateinit var elevationProfileView: ElevationProfileView

    /**
     * Assigned in bind together with formatter, so once handle(Track) has passed its formatter
     * null check, this field is initialised too.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Stays null until bind runs; while it is null, handle(Track) returns at once and the module
     * stays hidden.
     */
    private var formatter: TextFormatter? = null

    /**
     * Runs after the ConstraintLayout constructor, so the layout can be inflated straight into
     * this view.
     */
    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing this as the root attaches the inflated children to this ConstraintLayout, which
        // is why the findViewById calls below can find them.
        View.inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

        elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)
        // The transparent background lets the container's own background show through behind the
        // profile graph.
        elevationProfileView.setBackgroundColor(
            ColorResolver.getColor(context, NavigationR.color.oa_transparent)
        )

        sectionUphillLayout = findViewById(R.id.section_uphill_layout)
        sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
        sectionFlatLayout = findViewById(R.id.section_flat_layout)

        highestPointTextView = findViewById(R.id.track_statistics_highest_point)
        totalDistanceTextView = findViewById(R.id.total_distance)
        trackDistanceTextView = findViewById(R.id.track_distance)
        trackDistanceLayout = findViewById(R.id.layout_track_distance)
        lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
        ascentTextView = findViewById(R.id.track_statistics_ascent)
        descentTextView = findViewById(R.id.track_statistics_descent)
        sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
        sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
        sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)

        averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
        averageSpeedLabelTextView = findViewById(R.id.track_average_speed_label)
        maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
        averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
        averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
        averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)
        averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
        maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
        averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
        averageSpeedDownhillTextView =
            findViewById(R.id.track_statistics_average_speed_downhill)
        averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)

        timeTextview = findViewById(R.id.times)
        startTimeLayout = findViewById(R.id.start_time_layout)
        endTimeLayout = findViewById(R.id.end_time_layout)
        movingTimeLayout = findViewById(R.id.moving_time_layout)
        trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
        upHillTimeLayout = findViewById(R.id.uphill_time_layout)
        downHillTimeLayout = findViewById(R.id.downhill_time_layout)
        flatTimeLayout = findViewById(R.id.flat_time_layout)
        startTimeTextView = findViewById(R.id.track_start_time)
        endTimeTextView = findViewById(R.id.track_end_time)
        movingTimeTextView = findViewById(R.id.track_moving_time)
        trackingTimeTextView = findViewById(R.id.track_tracking_time)
        trackingTimeLabelTextView = findViewById(R.id.track_tracking_time_label)
        upHillTimeTextView = findViewById(R.id.track_time_upHill)
        downHillTimeTextView = findViewById(R.id.track_time_downHill)
        flatTimeTextView = findViewById(R.id.track_time_flat)

        heartrateSection = findViewById(R.id.heart_rate_section)
        averageHeartrateLayout = findViewById(R.id.average_heart_rate_layout)
        averageHeartrateTextView =
            findViewById(R.id.track_statistics_average_heart_rate)
        maxHeartrateLayout = findViewById(R.id.max_heart_rate_layout)
        maxHeartrateTextView = findViewById(R.id.track_statistics_max_heart_rate)
        minHeartrateLayout = findViewById(R.id.min_heart_rate_layout)
        minHeartrateTextView = findViewById(R.id.track_statistics_min_heart_rate)
        averageUphillHeartrateLayout =
            findViewById(R.id.average_heart_rate_uphill_layout)
        averageUphillHeartrateTextView =
            findViewById(R.id.track_statistics_average_heart_rate_uphill)
        averageDownhillHeartrateLayout =
            findViewById(R.id.average_heart_rate_downhill_layout)
        averageDownhillHeartrateTextView =
            findViewById(R.id.track_statistics_average_heart_rate_downhill)
        averageFlatHeartrateLayout =
            findViewById(R.id.average_heart_rate_flat_layout)
        averageFlatHeartrateTextView =
            findViewById(R.id.track_statistics_average_heart_rate_flat)
        stepsSection = findViewById(R.id.steps_section)
        flatStepsLayout = findViewById(R.id.flat_steps_layout)
        flatStepsTextView = findViewById(R.id.track_statistics_flat_steps)
        uphillStepsLayout = findViewById(R.id.uphill_steps_layout)
        uphillStepsTextView = findViewById(R.id.track_statistics_uphill_steps)
        downhillStepsLayout = findViewById(R.id.downhill_steps_layout)
        downhillStepsTextView = findViewById(R.id.track_statistics_downhill_steps)

        // Stays hidden until a Track is handled, so objects of other types get no empty statistics
        // block.
        visibility = GONE
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        detailed: OoiDetailed,
    ) {
        // Must be stored before apply below, because handle(Track) reads this field and returns
        // early while it is null.
        this.formatter = formatter
        // Derived from the same formatter, so both formatters always come from the latest bind.
        dateFormatter = formatter.dateFormatter()

        // The object receives this view. Every handle overload except the Track one has an empty
        // body.
        detailed.apply(this)
    }

    /**
     * Can be called any time after construction, because elevationProfileView is assigned in the
     * init block.
     */
    override fun setResultCallback(listener: ResultCallback) {
        verboseActionListener = listener
        elevationProfileView.setVerboseActionListener(listener)
    }

    /**
     * This overload and the others down to WinterHikingTrack are empty, so those object types
     * leave the view as it is.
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

    override fun handle(user: User) {
    }

    override fun handle(webcam: Webcam) {
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
    }

    override fun handle(track: Track) {
        // Copying the field to a local gives a non-null formatter for the rest of the method.
        // Returning before the visibility change keeps the module hidden if bind has not run.
        val formatter = this.formatter ?: return
        visibility = VISIBLE

        // The profile view gets the whole track rather than single metrics.
        elevationProfileView.setData(track)

        // Only the four elevation rows fall back to this dash; the other rows are hidden when
        // their value is missing.
        val dashText = context.getString(NavigationR.string.text_dash)

        // The let block ends in an assignment and so yields Unit. The run branch therefore fires
        // only when metrics, elevation or maxAltitude is null. The same pattern is used for the
        // other three elevation rows.
        track.metrics?.elevation?.maxAltitude?.let {
            highestPointTextView.text = String.format(formatter.elevationFormatter().format(it).text())
        } ?: run {
            highestPointTextView.text = dashText
        }

        track.metrics?.elevation?.minAltitude?.let {
            lowestPointTextView.text = String.format(formatter.elevationFormatter().format(it).text())
        } ?: run {
            lowestPointTextView.text = dashText
        }

        track.metrics?.elevation?.ascent?.let {
            ascentTextView.text = String.format(formatter.elevationFormatter().format(it).text())
        } ?: run {
            ascentTextView.text = dashText
        }

        track.metrics?.elevation?.descent?.let {
            descentTextView.text = String.format(formatter.elevationFormatter().format(it).text())
        } ?: run {
            descentTextView.text = dashText
        }

        // Prefers distance.total and falls back to metrics.length. For example, a null distance
        // with a length of 12500 gives 12500.0. If both are null, this whole block is skipped,
        // including the three section rows.
        val totalDistance = (track.metrics?.distance?.total ?: track.metrics?.length)?.toDouble()
        totalDistance?.let {
            totalDistanceTextView.text =
                String.format(formatter.distanceFormatter().format(it).text(), LocaleHolder.current())

            // The track distance is converted to Int before formatting, and the row is made
            // visible only when it exists.
            track.metrics?.distance?.track?.toInt()?.let { trackDistance ->
                trackDistanceLayout.visibility = VISIBLE
                trackDistanceTextView.text =
                    String.format(
                        formatter.distanceFormatter().format(trackDistance).text(),
                        LocaleHolder.current()
                    )
            }

            // This let has no safe call, so the lambda also runs for null. The else branch then
            // hides the row for null, zero or negative values; an upHill of 0, for example, hides
            // the uphill section row.
            track.metrics?.distance?.upHill.let { upHillDistance ->
                if (upHillDistance != null && upHillDistance > 0) {
                    sectionUphillTextView.text = String.format(
                        formatter.distanceFormatter().format(upHillDistance.toDouble()).text(),
                        LocaleHolder.current()
                    )
                } else {
                    sectionUphillLayout.visibility = GONE
                }
            }

            track.metrics?.distance?.downHill.let { downHillDistance ->
                if (downHillDistance != null && downHillDistance > 0) {
                    sectionDownhillTextView.text = String.format(
                        formatter.distanceFormatter().format(downHillDistance.toDouble()).text(),
                        LocaleHolder.current()
                    )
                } else {
                    sectionDownhillLayout.visibility = GONE
                }
            }

            track.metrics?.distance?.flat.let { flatDistance ->
                if (flatDistance != null && flatDistance > 0) {
                    sectionFlatTextView.text = String.format(
                        formatter.distanceFormatter().format(flatDistance.toDouble()).text(),
                        LocaleHolder.current()
                    )
                } else {
                    sectionFlatLayout.visibility = GONE
                }
            }
        }

        // DateUtils flags for date and time with a numeric date
        track.times?.startTime?.let {
            // The date is shown in track.times.timezone when one is set, otherwise in the zone
            // that timeZoneId gives for track.point. The raw value is first converted by
            // dateFormatter.parse.
            startTimeTextView.text =
                dateFormatter.parse(it).format(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE,
                    track.times?.timezone ?: track.point.timeZoneId()
                )
        } ?: run {
            // Reached when times or startTime is null, and hides only the start row.
            startTimeLayout.visibility = GONE
        }

        track.times?.endTime?.let {
            endTimeTextView.text =
                dateFormatter.parse(it).format(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE,
                    track.times?.timezone ?: track.point.timeZoneId()
                )
        } ?: run {
            // Reached when times or endTime is null; the end row is hidden independently of the
            // start row.
            endTimeLayout.visibility = GONE
        }


        // As with the distances, the lambda runs for null too, and the row is shown only for a
        // positive moving duration.
        track.metrics?.duration?.moving.let {
            if (it != null && it > 0) {
                movingTimeTextView.text = formatter.durationFormatter().format(it).text()
            } else {
                movingTimeLayout.visibility = GONE
            }
        }

        track.metrics?.duration?.minimal.let {
            if (it != null && it > 0) {
                // The label gets a second, explanatory line, and only when the minimal duration
                // row is shown.
                trackingTimeLabelTextView.text =
                    context.getString(NavigationR.string.track_minTimeCalcLabel) + "\n" + context.getString(
                        NavigationR.string.track_minTimeCalcExplanation
                    )
                trackingTimeTextView.text = formatter.durationFormatter().format(it).text()
            } else {
                trackingTimeLayout.visibility = GONE
            }
        }

        // The uphill, downhill and flat duration rows below follow the same positive-value rule,
        // each hiding only its own layout.
        track.metrics?.duration?.upHill.let {
            if (it != null && it > 0) {
                upHillTimeTextView.text = formatter.durationFormatter().format(it).text()
            } else {
                upHillTimeLayout.visibility = GONE
            }
        }

        track.metrics?.duration?.downHill.let {
            if (it != null && it > 0) {
                downHillTimeTextView.text = formatter.durationFormatter().format(it).text()
            } else {
                downHillTimeLayout.visibility = GONE
            }
        }

        track.metrics?.duration?.flat.let {
            if (it != null && it > 0) {
                flatTimeTextView.text = formatter.durationFormatter().format(it).text()
            } else {
                flatTimeLayout.visibility = GONE
            }
        }

        // The heading is hidden only when every one of the five duration values is null, which
        // also happens when metrics or duration itself is null.
        if (track.metrics?.duration?.moving == null && track.metrics?.duration?.minimal == null && track.metrics?.duration?.upHill == null && track.metrics?.duration?.downHill == null && track.metrics?.duration?.flat == null) {
            timeTextview.visibility = GONE
        }

        // The speed rows use the same rule: shown for a positive value, hidden for null, zero or
        // negative.
        track.metrics?.speed?.average.let {
            if (it != null && it > 0) {
                averageSpeedTextView.text = formatter.speedFormatter().format(it).text()
                // As with the tracking time, an explanation line is added to the label only when
                // the average speed row is shown.
                averageSpeedLabelTextView.text =
                    context.getString(NavigationR.string.track_speedAverageLabel) + "\n" + context.getString(
                        NavigationR.string.track_speedAverageExplanation
                    )
            } else {
                averageSpeedLayout.visibility = GONE
            }
        }

        track.metrics?.speed?.max.let {
            if (it != null && it > 0) {
                maximumSpeedTextView.text = formatter.speedFormatter().format(it).text()
            } else {
                maximumSpeedLayout.visibility = GONE
            }
        }

        track.metrics?.speed?.upHill.let {
            if (it != null && it > 0) {
                averageSpeedUphillTextView.text = formatter.speedFormatter().format(it).text()
            } else {
                averageSpeedUphillLayout.visibility = GONE
            }
        }

        track.metrics?.speed?.downHill.let {
            if (it != null && it > 0) {
                averageSpeedDownhillTextView.text = formatter.speedFormatter().format(it).text()
            } else {
                averageSpeedDownhillLayout.visibility = GONE
            }
        }

        track.metrics?.speed?.flat.let {
            if (it != null && it > 0) {
                averageSpeedFlatTextView.text = formatter.speedFormatter().format(it).text()
            } else {
                averageSpeedFlatLayout.visibility = GONE
            }
        }

        // Set by any positive heart rate reading among the six below and read once at the end to
        // decide whether the heading shows.
        var hasHeartRate = false
        track.metrics?.heartrate?.average.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                // Heart rate is shown as a bare integer string from MathUtils.roundToInt, with no
                // text formatter or unit applied.
                averageHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                averageHeartrateLayout.visibility = GONE
            }
        }

        track.metrics?.heartrate?.max.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                maxHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                maxHeartrateLayout.visibility = GONE
            }
        }

        track.metrics?.heartrate?.min.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                minHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                minHeartrateLayout.visibility = GONE
            }
        }

        track.metrics?.heartrate?.upHill.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                averageUphillHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                averageUphillHeartrateLayout.visibility = GONE
            }
        }

        track.metrics?.heartrate?.downHill.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                averageDownhillHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                averageDownhillHeartrateLayout.visibility = GONE
            }
        }

        track.metrics?.heartrate?.flat.let {
            if (it != null && it > 0) {
                hasHeartRate = true
                averageFlatHeartrateTextView.text = MathUtils.roundToInt(it).toString()
            } else {
                averageFlatHeartrateLayout.visibility = GONE
            }
        }

        // For example, a track with only max = 142 shows the heading and the maximum row, while
        // the other five heart rate rows are hidden.
        heartrateSection.visibility = if (hasHeartRate) VISIBLE else GONE
        // Step statistics are always hidden
        stepsSection.visibility = GONE
        stepsSection.visibility = GONE
        // Each step row and its text view are hidden separately.
        flatStepsLayout.visibility = GONE
        flatStepsTextView.visibility = GONE
        uphillStepsLayout.visibility = GONE
        uphillStepsTextView.visibility = GONE
        downhillStepsLayout.visibility = GONE
        downhillStepsTextView.visibility = GONE
    }

}

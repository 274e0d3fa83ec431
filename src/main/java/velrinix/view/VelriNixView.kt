/*
 * Builds a horizontal dashboard panel of up to four cells in two columns, each cell holding one
 * view chosen by CellType. The constructor inflates the container layout, collects the four cell
 * frames and the dividers, then places any requested cell views. Every placement goes through
 * placeCellView, which swaps the cell's content and recomputes divider visibility and layout
 * weights. Data arrives through two separate calls: bindDataCollector passes tracking data to cell
 * children that accept it, and bind passes route data to those that accept that.
 * CellType.createView builds each metric's view and the lambda that turns incoming data into text
 * and accessibility descriptions.
 */
package velrinix.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.navigation3.CallbackVelriNixView
import app.navigation3.VelriNixBinder
import app.navigation3.VelriNixCrossingView
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import com.zendelix.navigation.R as NavigationR
import com.zendelix.skyline.R as SkylineR

class VelriNixView : LinearLayout, VelriNixBinder, DataCollectorBindable {

    /**
     * updateVisibility treats cells 0 and 1 as the start column and cells 2 and 3 as the end
     * column. The array is assigned once, in initViews.
     */
    private lateinit var cells: Array<FrameLayout>

    /**
     * updateVisibility shows dividerVertical only while both columns have content, and each
     * horizontal divider only while both cells of its column do.
     */
    private lateinit var dividerVertical: View
    private lateinit var dividerHorizontalStart: View
    private lateinit var dividerHorizontalEnd: View
    private lateinit var startCellLayout: LinearLayout
    private lateinit var endCellLayout: LinearLayout

    /**
     * initViews runs here, so every lateinit field is set before any other method can be called.
     */
    constructor(context: Context, views: List<CellType?>?) : super(context) {
        initViews(context, views)
    }

    override fun bindDataCollector(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        dataCollectorBundle: DataCollectorBundle
    ) {
        // Only children implementing DataCollectorBindable get the data. Empty cells and other
        // view types are skipped, so calling this before any cell is placed does nothing.
        for (cell in cells) {
            cell.children
                .mapNotNull { it as? DataCollectorBindable }
                .forEach { it.bindDataCollector(oa, glideRequests, formatter, dataCollectorBundle) }
        }
    }

    /**
     * Mirrors bindDataCollector but forwards route data. A cell view may implement either
     * interface, both or neither, and receives only the matching call.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, velriNix: VelriNix) {
        for (cell in cells) {
            cell.children
                .mapNotNull { it as? VelriNixBinder }
                .forEach { it.bind(oa, glideRequests, formatter, velriNix) }
        }
    }

    fun initViews(context: Context, views: List<CellType?>?) {
        // The layout is inflated with this view as its root, so the findViewById calls below
        // search it.
        inflate(context, R.layout.view_route_course_view_container, this)

        setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_white))

        // Two columns share the width; updateVisibility lowers weightSum to 1 once a column is
        // empty.
        orientation = HORIZONTAL
        weightSum = 2f

        startCellLayout = findViewById(R.id.start_cell_layout)
        endCellLayout = findViewById(R.id.end_cell_layout)

        val cellOne = findViewById<FrameLayout>(R.id.cell_one)
        val cellTwo = findViewById<FrameLayout>(R.id.cell_two)
        val cellThree = findViewById<FrameLayout>(R.id.cell_three)
        val cellFour = findViewById<FrameLayout>(R.id.cell_four)
        // This order fixes the indexes used by placeCellView and setCells: index 0 is cell_one,
        // through index 3 for cell_four.
        cells = arrayOf(cellOne, cellTwo, cellThree, cellFour)

        dividerVertical = findViewById(R.id.divider_vertical)
        dividerHorizontalStart = findViewById(R.id.divider_horizontal_start)
        dividerHorizontalEnd = findViewById(R.id.divider_horizontal_end)

        // This runs only after every cell, divider and column layout has been found, because
        // placeCellView calls updateVisibility, which reads them all. A null list, a null entry or
        // a short list leaves those cells empty, and getOrNull keeps the loop from reading past
        // the end of the list.
        if (views != null) {
            for (i in 0..4) {
                val it = views.getOrNull(i)
                it?.let { placeCellView(i, it) }
            }
        }
    }

    fun updateVisibility() {
        // A cell is shown exactly when it has at least one child, so emptiness is decided by
        // content and not by the CellType that was placed.
        cells.forEach { it.visibility = if (it.childCount == 0) View.GONE else View.VISIBLE }

        val cellOneGone = cells.getOrNull(0)?.visibility != View.VISIBLE
        val cellTwoGone = cells.getOrNull(1)?.visibility != View.VISIBLE
        val cellThreeGone = cells.getOrNull(2)?.visibility != View.VISIBLE
        val cellFourGone = cells.getOrNull(3)?.visibility != View.VISIBLE

        // Example: with cells 0, 1 and 2 filled, the start divider shows and the end divider
        // hides, because cell 3 is empty.
        dividerHorizontalStart.visibility = if (!cellOneGone && !cellTwoGone) View.VISIBLE else View.GONE
        dividerHorizontalEnd.visibility = if (!cellThreeGone && !cellFourGone) View.VISIBLE else View.GONE
        // The column divider hides once either column is fully empty. Cells 0 and 1 filled with 2
        // and 3 empty hide it, while cells 0 and 3 alone keep it.
        dividerVertical.visibility = if ((cellOneGone && cellTwoGone) || (cellThreeGone && cellFourGone)) View.GONE else View.VISIBLE

        // A column only splits its space when both of its cells are shown
        startCellLayout.weightSum = if (!cellOneGone && !cellTwoGone) 2f else 1f
        endCellLayout.weightSum = if (!cellThreeGone && !cellFourGone) 2f else 1f
        // Example: with only cells 0 and 2 filled, both columns get weightSum 1 and the row keeps
        // 2. With only cells 0 and 1 filled, the row drops to 1.
        this.weightSum = if ((cellOneGone && cellTwoGone) || (cellThreeGone && cellFourGone)) 1f else 2f
    }

    /**
     * A fresh view is created on each call and replaces whatever the cell held. An index outside 0
     * to 3, negatives included, makes getOrNull return null, and the call throws
     * IllegalArgumentException without touching any cell.
     */
    fun placeCellView(atIndex: Int, cellType: VelriNixView.CellType) {
        val view = cellType.createView(context)
        val parent = cells.getOrNull(atIndex)

        parent
            ?.apply {
                removeAllViews()
                addView(
                    view, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                )
                // Visibility is recomputed after every single placement, so the layout is
                // consistent after each step of a sequence.
                updateVisibility()
            }
            ?: throw IllegalArgumentException("Cell index must be in [0,3]")
    }

    fun setCells(cells: List<CellType>) {
        // Entries are placed by position. A fifth entry throws only after the first four are
        // placed, and a shorter list leaves the later cells with their current content rather than
        // clearing them.
        cells.forEachIndexed { i, cell -> placeCellView(i, cell) }
    }

    /**
     * Speed, time and altitude cells fill their text from a DataCollectorBundle.
     * Remaining-distance and remaining-time cells fill it from a VelriNix. createView returns a
     * new view on every call.
     */
    enum class CellType {
        CURRENT_SPEED_VIEW, AVERAGE_SPEED_VIEW, MOVING_TIME_VIEW, RECORDING_TIME_VIEW, CURRENT_ALTITUDE_VIEW,
        CROSSING_VIEW, REMAINING_DISTANCE_VIEW, REMAINING_TIME_VIEW;

        fun createView(context: Context): View {
            return when (this) {
                CURRENT_SPEED_VIEW -> {
                    // The lambda receives a text view, a DataCollectorBundle and a formatter. It
                    // writes the formatted speed first, then builds the accessibility text from
                    // that value.
                    IconTextCellView(context, NavigationR.string.nav_dashboard_label_currentspeed,
                        R.drawable.ic_speedometer_16dp, { textView, dataCollectorBundle, formatter ->
                            textView.text = formatter.speedFormatter()
                                .format(dataCollectorBundle.currentSpeed).text()

                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_current_speed) + " " + textView.text
                        })
                }
                AVERAGE_SPEED_VIEW -> {
                    IconTextCellView(context, NavigationR.string.nav_dashboard_label_avrgspeed,
                        R.drawable.ic_average_16dp, { textView, dataCollectorBundle, formatter ->
                            textView.text = formatter.speedFormatter()
                                .format(dataCollectorBundle.averageSpeed).text()

                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_average_speed) + " " + textView.text
                        })
                }
                MOVING_TIME_VIEW -> {
                    IconTextCellView(context, NavigationR.string.nav_dashboard_label_movtime,
                        R.drawable.ic_clock_16dp, { textView, dataCollectorBundle, formatter ->
                            textView.text = formatter.timeFormatter().formatMillis(dataCollectorBundle.movedMilliseconds).text()
                            // The description formats the moved time a second time instead of
                            // reading textView.text. For the same bundle, both calls give the same
                            // string.
                            textView.contentDescription =
                                context.getString(NavigationR.string.nav_dashboard_label_movtime) +
                                    " " + formatter.timeFormatter().formatMillis(dataCollectorBundle.movedMilliseconds).text()

                            // Make the moving time blink if we're not actually moving
                            if (dataCollectorBundle.isMoving) {
                                textView.clearAnimation()
                            } else {
                                // The null check keeps repeated non-moving updates from restarting
                                // the blink. clearAnimation in the moving branch resets the
                                // animation to null, so the blink starts again the next time
                                // movement stops. Alpha runs from 1 to 0.5 over 1000 ms and back
                                // again, without end.
                                if (textView.animation == null) {
                                    val anim = AlphaAnimation(1f, 0.5f)
                                    anim.repeatCount = Animation.INFINITE
                                    anim.repeatMode = Animation.REVERSE
                                    anim.duration = 1000
                                    textView.startAnimation(anim)
                                }
                            }
                        })
                }
                RECORDING_TIME_VIEW -> {
                    IconTextCellView(context, NavigationR.string.tracking_panel_total_time,
                        R.drawable.ic_clock_16dp, { textView, dataCollectorBundle, formatter ->
                            textView.text = formatter.timeFormatter().formatMillis(dataCollectorBundle.trackedMilliseconds).text()
                            // The spoken label comes from the tacho_recording_time resource, not
                            // from the tracking_panel_total_time label passed to the view.
                            textView.contentDescription =
                                context.getString(NavigationR.string.tacho_recording_time) + " " + formatter.timeFormatter().formatMillis(dataCollectorBundle.trackedMilliseconds).text()
                        })
                }
                CURRENT_ALTITUDE_VIEW -> {
                    IconTextCellView(context, NavigationR.string.nav_dashboard_label_currentaltitude,
                        R.drawable.ic_highest_point, { textView, dataCollectorBundle, formatter ->
                            val text = String.format(formatter.altitudeFormatter().format(dataCollectorBundle.currentAltitude).text())

                            // The description reuses the text just set, prefixed with the same
                            // label resource the cell shows.
                            textView.text = text
                            textView.contentDescription =
                                context.getString(NavigationR.string.nav_dashboard_label_currentaltitude) + " " + textView.text
                        })
                }
                // Unlike the other types, this view is built from the context alone, with no
                // label, icon or callback supplied here.
                CROSSING_VIEW -> VelriNixCrossingView(context)
                // Route cells show a value only while velriNix.onRoute is true. Otherwise they
                // show the text_dash string and describe the value as unknown.
                REMAINING_DISTANCE_VIEW -> CallbackVelriNixView(context,
                    NavigationR.string.nav_dashboard_label_distancetogo, R.drawable.ic_arrow_left_right_16dp,
                    { textView, velriNix, formatter ->
                        if (velriNix.onRoute) {
                            // NavigationUtils.formatDistance receives the formatter and the
                            // remaining distance. The description then appends its result to the
                            // spoken label.
                            textView.text = NavigationUtils.formatDistance(
                                formatter, velriNix.remainingDistance
                            )
                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_remaining_distance) + " " + textView.text
                        } else {
                            textView.text = context.getString(NavigationR.string.text_dash)
                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_remaining_distance) + " " + context.getString(
                                    SkylineR.string.unknown
                                )
                        }
                    })
                REMAINING_TIME_VIEW -> CallbackVelriNixView(context,
                    NavigationR.string.nav_dashboard_label_timetogo, R.drawable.ic_clock_16dp,
                    { textView, velriNix, formatter ->
                        val remainingTime = velriNix.remainingTimeMillis
                        // Remaining time can be null even on route, so both conditions must hold.
                        // For example, onRoute true with a null time still shows the dash.
                        if (velriNix.onRoute && remainingTime != null) {
                            textView.text = formatter.timeFormatter().formatMillis(remainingTime).text()
                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_remaining_time) + " " + formatter.timeFormatter().formatMillis(remainingTime).text()
                        } else {
                            // The fallback matches the distance cell: the visible dash plus an
                            // unknown value in the description.
                            textView.text = context.getString(NavigationR.string.text_dash)
                            textView.contentDescription =
                                context.getString(NavigationR.string.accessibility_remaining_time) + " " + context.getString(
                                    SkylineR.string.unknown
                                )
                        }
                    })
            }
        }
    }
}

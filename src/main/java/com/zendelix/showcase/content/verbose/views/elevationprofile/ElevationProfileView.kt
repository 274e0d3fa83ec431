/*
 * Renders a route's elevation profile as a custom ViewGroup that draws everything itself and lays
 * out no children. Geometry enters through setData, setGeoJson or setGeoJsonWithLength, which
 * reduce or densify the coordinates and store the altitude extremes in minDistance and maxDistance
 * along with per-point distances. setPois and setWaypoints must come after that, because they snap
 * markers to the stored locations. onMeasure turns the stored values into grid and axis geometry
 * and the view height; onDraw reads that shared state to draw the grid, labels, way-type-colored
 * curve, highlight range, user-position fill, markers and touch cursor. Touches only update
 * touchPosition and call requestLayout, so each cursor move runs onMeasure and onDraw again, and
 * onDraw reports the selected location to listeners.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import app.avalanche.OoiAction
import app.avalanche.ResultCallback
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import bitmaps.ImageUtilsEx
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.LegendEntry
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.GeoJsonSimplification
import com.zendelix.showcase.OAApplication
import units.UnitConverter
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import display.ScreenMetrics
import formatting.AltitudeFormatter
import formatting.DistanceFormatter
import formatting.TextFormatter
import statistics.MetricsCalculator
import app.snippet.ColorUtils
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import units.DistanceUnit
import units.UnitSystem
import app.midalor.PathUpdater
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shows elevation profile including curve, axes, touch inspection, way type segments, POIs and
 * user position marker.
 */
public class ElevationProfileView : ViewGroup {
    /**
     * Gates the listener calls made from touch handling and from onDraw. The
     * notifyLocationSelected(null, null) in setGeoJsonWithLength ignores it.
     */
    public var hasMapEnabled: Boolean = true

    /**
     * Defines how the user can interact with the profile.
     */
    public enum class InteractionMode(private val value: Int) {
        /**
         * Each value is the integer matched by fromValue against style attribute index 2. NONE
         * makes onTouchEvent return false. OPEN_EXTENDED_ELEVATION_PROFILE turns a tap into a
         * verbose listener callback. TOUCH_DOT accepts a down press only within 10dp horizontally
         * of the current cursor. TOUCH_EVERYWHERE moves the cursor to any touch.
         */
        NONE(0x01),
        TOUCH_EVERYWHERE(0x02),
        TOUCH_DOT(0x03),
        OPEN_EXTENDED_ELEVATION_PROFILE(0x04);

        public companion object {

            /**
             * Linear scan over the enum values. It returns null for an unmatched value, such as
             * the -1 the constructor passes when the attribute is absent, and the constructor then
             * keeps its current mode.
             */
            @JvmStatic
            public fun fromValue(value: Int): InteractionMode? {
                for (mode in InteractionMode.values()) {
                    if (mode.value == value) return mode
                }
                return null
            }
        }
    }

    /**
     * onTouchStart fires on ACTION_DOWN and onTouchEnd on ACTION_UP. onLocationSelected fires from
     * every onDraw that shows the cursor, carrying the location at or before the cursor and the
     * info text. It also fires with two nulls when geometry with fewer than two coordinates is
     * set.
     */
    public interface ElevationListener {
        public fun onTouchStart()
        public fun onTouchEnd()
        public fun onLocationSelected(location: ApiLocation?, markerTitle: String?)
    }

    /**
     * Receives OoiAction.EXTENDED_ELEVATION_PROFILE when a tap completes in
     * OPEN_EXTENDED_ELEVATION_PROFILE mode; it stays null until setVerboseActionListener is
     * called.
     */
    private var verboseListener: ResultCallback? = null
    /**
     * Only read by updateGridScale in landscape extended mode, where it is subtracted from the
     * graph height.
     */
    public var legendHeight: Int = 0
        set(value) {
            // Zeroing graphHeight lets onDraw grow it again from the new grid. Zeroing
            // lastMeasuredWidth forces onMeasure to recompute the scales even when isStatic is
            // set.
            field = value
            graphHeight = 0f
            lastMeasuredWidth = 0
            requestLayout()
        }
    /**
     * Scratch rectangle shared by every text measurement. In onDraw it is also overwritten with
     * the info box bounds before that box is drawn, so callers must measure again before reading
     * its height.
     */
    private var textBounds: Rect = Rect()
    private var wayTypeInfo: WayTypeInfo? = null
    /**
     * Created by the userDistance setter for each valid value and recycled when the value is
     * cleared. onDraw draws it centered on the last curve point before the user's position.
     */
    private var userPositionBitmap: Bitmap? = null
    /**
     * Turns on per-segment line coloring from wayTypeInfo and the way-type padding in
     * setGeoJsonWithLength.
     */
    public var withWayInfo: Boolean = false
        set(value) {
            field = value
            // Only enabling the flag changes the stroke, to 1.5dp. Clearing it leaves the wider
            // stroke in place.
            if (value) {
                linePaint.strokeWidth = DensityUtils.dpToPxInt(context, 1.5f).toFloat()
            }
        }

    /**
     * If true, the POIs will be displayed in the elevation profile.
     */
    public var withPois: Boolean = false
        set(value) {
            // Enabling POIs (or waypoints, below) replaces the constructor's white background with
            // transparency. Disabling them does not restore the white background.
            field = value
            if (value) {
                this.setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_transparent))
            }
        }
    /**
     * setWaypoints only builds markers while this is true, and drawPois draws waypoint markers
     * whenever it is true.
     */
    public var withWaypoints: Boolean = false
        set(value) {
            field = value
            if (value) {
                this.setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_transparent))
            }
        }
    /**
     * Selects the taller graph heights and the larger altitude label counts (9 in portrait, 6 in
     * landscape) in updateGridScale.
     */
    public var isExtendedElevationProfile: Boolean = false
    /**
     * Set by setPois after its first successful run, which makes later setPois calls no-ops.
     * drawPois only draws POIs once it is set.
     */
    private var poisLoaded = false
    /**
     * Dot drawn where the cursor meets the curve.
     */
    private lateinit var touchBitmap: Bitmap
    /**
     * X where the axes start. In right-to-left layouts this is the right edge and the graph
     * extends leftwards to graphEndX. setMargins sets it, but onMeasure overwrites it whenever it
     * recomputes scales.
     */
    private var graphLeft: Int = 0
    /**
     * X of the far end of the distance axis, computed by updateAltitudeScale from graphLeft and
     * the label spacing.
     */
    private var graphEndX: Double = 0.0
    /**
     * Pixel distance from topPadding to the lowest grid line drawn. onDraw only ever enlarges it;
     * only the legendHeight setter resets it.
     */
    private var graphHeight: Float = 0f
    /**
     * Pixel width of the distance axis once onMeasure has subtracted label space and spaceEnd.
     */
    private var graphWidth: Int = 0

    /**
     * Pixels between neighboring horizontal grid lines; updateGridScale sets it.
     */
    private var verticalStep: Float = 0f
    private var gridLineCount: Int = 0

    /**
     * Lowest altitude value on the axis.
     */
    private var minAltitude: Float = 0f

    /**
     * Highest altitude value on the axis.
     */
    private var maxAltitude: Float = 0f

    /**
     * Altitude between grid lines, in the display unit. Ticks run down from maxAltitude in these
     * steps.
     */
    private var altitudeStep: Float = 0f

    /**
     * The distance axis spans labelCount - 1 + labelFraction label intervals. The fraction covers
     * a partial last interval.
     */
    private var labelFraction: Double = 0.0
    private var labelCount: Int = 0
    /**
     * Distance between labels in the formatter's scaled unit. updateAltitudeScale doubles or
     * halves it until the label count fits.
     */
    private var labelStep: Float = 0f
    /**
     * Pixel width of one labelStep on the x axis.
     */
    private var distanceStepPx: Float = 0f
    /**
     * Total length in the short distance unit. onDraw divides each point's distance by it to
     * compare against userDistance.
     */
    private var totalShortDistance: Double = 0.0
    /**
     * Despite the name, updateGeoJson fills this and maxDistance with the track's lowest and
     * highest altitude, converted for imperial units. The grid scale is built from them.
     */
    private var minDistance: Double = 0.0
    private var maxDistance: Double = 0.0
    /**
     * Starts in meters in updateGeoJson and is then replaced by the number in the formatter's
     * scaled distance unit. The default of 100 applies before any geometry is set.
     */
    private var totalDistance: Double = 100.0
    public var userDistance = Double.NaN
        set(value) {
            // A value in 0..100 is stored and gets a fresh marker bitmap. NaN or an out-of-range
            // value recycles the marker and resets to NaN. If the value was already NaN, nothing
            // happens, not even a relayout.
            if (value.isNaN() || value > 100 || value < 0) {
                if (field.isNaN()) {
                    return
                }
                if (this.userPositionBitmap != null && !userPositionBitmap!!.isRecycled) {
                    userPositionBitmap?.recycle()
                }
                field = Double.NaN
            } else {
                field = value
                userPositionBitmap = ImageUtilsEx.createPositionMarker(context, R.color.oa_map_position_color)
            }
            this@ElevationProfileView.requestLayout()
        }
    /**
     * Fractions of the distance axis between 0 and 1. NaN means no highlight. Only
     * setHighlightRange sets them, after validating start < end.
     */
    private var highlightStartPercent = Double.NaN
    private var highlightEndPercent = Double.NaN
    private var startMarkerBitmap: Bitmap? = null
    private var endMarkerBitmap: Bitmap? = null

    /**
     * From style attribute 6. When false, no axis labels are drawn, the distance axis uses six
     * fixed intervals, and onMeasure derives spaceEnd from graphLeft.
     */
    private var showLabels: Boolean = true
    /**
     * Read from a boolean resource. Every x computation branches on it to mirror the axis.
     */
    private var rightToLeft: Boolean = false
    /**
     * From style attribute 7. It allows updateGeoJson to simplify lines with more than 1000
     * coordinates.
     */
    public var simplificationEnabled: Boolean = true

    /**
     * Legend entries keyed by title, used to look up segment colors while drawing.
     * setGeoJsonWithLength adds to it but nothing in this class removes entries, so titles from
     * earlier geometry stay.
     */
    public val elementMap: MutableMap<String, LegendEntry> = LinkedHashMap()

    /**
     * POI markers keyed by the index of the nearest entry in locations. Two POIs nearest to the
     * same index leave only the later one.
     */
    private var pois: MutableMap<Int, PoiMarker> = LinkedHashMap()
    private var waypointMarkers: MutableMap<Int, PoiMarker> = LinkedHashMap()
    // Timestamps matched to the simplified coordinates.
    private val timestamps: MutableList<Long> = ArrayList()
    /**
     * The simplified or densified coordinates that are actually drawn. distances is indexed in
     * parallel by onDraw, so it must have at least as many entries as this list.
     */
    private var locations: List<ApiLocation> = ArrayList()
    private var distances: List<Double> = ArrayList()
    /**
     * addListener keeps this free of duplicates; each notify method calls the listeners in
     * insertion order.
     */
    private var listeners: MutableList<ElevationListener> = ArrayList()
    public var interactionMode = InteractionMode.TOUCH_EVERYWHERE
    /**
     * From style attribute 3. When true, onMeasure reuses the previous scales as long as the
     * measured width is unchanged.
     */
    public var isStatic: Boolean = false

    /**
     * Both paddings are first set in the constructor. setGeoJsonWithLength resets them depending
     * on withWayInfo. topPadding reserves room above the grid for the info box.
     */
    private var bottomPadding: Int = 0
    private var topPadding: Int = 0
    /**
     * Gap after the end of the graph. onMeasure subtracts it from graphWidth.
     */
    private var spaceEnd: Int = 0
    /**
     * Cursor position in view pixels. An x of 0 counts as unset, and onMeasure then puts the
     * cursor 10% into the graph.
     */
    private var touchPosition: FloatArray = floatArrayOf(0f, 0f)
    /**
     * Inset around the info box text and the legend bitmap.
     */
    private var legendPadding: Int = 0
    /**
     * Last vertex added to elevationPath. When the line color changes, the path is flushed and
     * restarted here so the colored segments join.
     */
    private val lastPoint = FloatArray(2)

    private var gridColor: Int = 0
    private var lineColor: Int = 0
    /**
     * From style attribute 0 and applied to gridPaint.
     */
    private var gridAlpha = 255
    private var gridPaint: Paint = Paint()
    private var cursorPaint: Paint = Paint()
    private var textPaint: Paint = Paint()
    private var linePaint: Paint = Paint()
    private var highlightPaint: Paint = Paint()

    private var userPositionPaint: Paint = Paint()
    /**
     * Width used by the last full scale computation. 0 forces the next onMeasure to recompute.
     */
    private var lastMeasuredWidth: Int = 0
    /**
     * These three paths are reset and rebuilt on every onDraw.
     */
    private val userPath: Path = Path()
    private val elevationPath: Path = Path()
    private val highlightPath: Path = Path()
    private lateinit var unitSystem: UnitSystem
    /**
     * Chooses feet-based formatting for the altitude labels and UnitConverter output for the
     * cursor values.
     */
    private var imperial = false

    private lateinit var distanceFormatter: DistanceFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    /**
     * At most two fraction digits, used for the distance labels after the first.
     */
    private lateinit var decimalFormat: DecimalFormat

    /**
     * In OPEN_EXTENDED_ELEVATION_PROFILE mode, holds the previous action so an ACTION_UP can be
     * recognized as ending a gesture.
     */
    private var pendingAction: Int? = null

    /**
     * A marker for a POI or waypoint on the elevation profile.
     */
    public class PoiMarker {
        /**
         * Only one of snippet or waypoint is set, depending on the constructor. point stays null
         * until onDraw computes the circle's top-left corner from the curve, and drawPoi skips
         * markers without one.
         */
        constructor(point: Point?, snippet: OoiSnippet?) {
            this.point = point
            this.snippet = snippet
        }

        constructor(point: Point?, waypoint: Waypoint?) {
            this.point = point
            this.waypoint = waypoint
        }

        var point: Point? = null
        var snippet: OoiSnippet? = null
        var waypoint: Waypoint? = null
    }

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Starts from the two gray colors and the field defaults, then overrides them with style
     * attributes read by raw index. The styled array is recycled right after use.
     */
    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gridColor = ContextCompat.getColor(context, R.color.oa_gray_d7)
        lineColor = ContextCompat.getColor(context, R.color.oa_gray_3f)
        if (attrs != null) {
            val appearance = context.obtainStyledAttributes(attrs, R.styleable.ElevationProfileView)
            gridColor = appearance.getColor(4, gridColor)
            lineColor = appearance.getColor(1, lineColor)
            isStatic = appearance.getBoolean(3, isStatic)
            simplificationEnabled = appearance.getBoolean(7, simplificationEnabled)
            hasMapEnabled = appearance.getBoolean(5, hasMapEnabled)
            showLabels = appearance.getBoolean(6, showLabels)
            gridAlpha = appearance.getInt(0, gridAlpha)
            // An absent or unknown mode value maps to null, which keeps the default
            // TOUCH_EVERYWHERE.
            interactionMode = InteractionMode.fromValue(appearance.getInt(2, -1)) ?: interactionMode
            appearance.recycle()
        }

        // White is the default. Enabling withPois or withWaypoints later makes it transparent.
        setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_white))
        spaceEnd = DensityUtils.dpToPxInt(context, 20f)
        // Each dp value is rounded to whole pixels separately before the two are summed.
        topPadding = DensityUtils.dpToPxInt(context, 22.5f) + DensityUtils.dpToPxInt(context, 11.25f)
        val textFormatter = TextFormatter.create(context)
        distanceFormatter = textFormatter.distanceFormatter()
        altitudeFormatter = textFormatter.altitudeFormatter()
        unitSystem = textFormatter.unitSystem()
        imperial = unitSystem == UnitSystem.IMPERIAL

        gridPaint.color = gridColor
        gridPaint.strokeWidth = DensityUtils.dpToPxInt(context, 1f).toFloat()
        gridPaint.alpha = gridAlpha
        textPaint.color = Color.GRAY
        textPaint.textSize = DensityUtils.dpToPxFloat(context, 13f)
        textPaint.isAntiAlias = true
        // Right alignment suits labels that end left of the graph. onDraw switches alignment for
        // right-to-left layouts and for the distance labels.
        textPaint.textAlign = Paint.Align.RIGHT
        decimalFormat = DecimalFormat("#.##")
        linePaint.color = lineColor
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = DensityUtils.dpToPxInt(context, 1f).toFloat()
        linePaint.style = Paint.Style.STROKE
        linePaint.isDither = true
        cursorPaint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        cursorPaint.isAntiAlias = true
        cursorPaint.style = Paint.Style.FILL_AND_STROKE
        cursorPaint.strokeWidth = DensityUtils.dpToPxInt(context, 1f).toFloat()
        highlightPaint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
        highlightPaint.isAntiAlias = true
        highlightPaint.alpha = 76
        highlightPaint.strokeWidth = DensityUtils.dpToPxInt(context, 1.5f).toFloat()
        userPositionPaint.color = ContextCompat.getColor(context, R.color.oa_map_position_color)
        userPositionPaint.isAntiAlias = true
        userPositionPaint.alpha = 76
        userPositionPaint.strokeWidth = DensityUtils.dpToPxInt(context, 1.5f).toFloat()
        touchBitmap = ImageUtilsEx.createTouchMarker(getContext())
        // The height of a capital letter serves as the text height for all padding calculations.
        textPaint.getTextBounds("T", 0, 1, textBounds)
        // Sums the text height and three dp gaps. setGeoJsonWithLength replaces this value once
        // geometry is set.
        bottomPadding = textBounds.height() + DensityUtils.dpToPxInt(context, 6f) +
                DensityUtils.dpToPxInt(context, 24f) + DensityUtils.dpToPxInt(context, 11.25f)
        legendPadding = DensityUtils.dpToPxInt(context, 2f)
        rightToLeft = resources.getBoolean(NavigationR.bool.is_right_to_left)
    }

    /**
     * Listeners are compared with contains, so adding an equal listener a second time has no
     * effect.
     */
    public fun addListener(listener: ElevationListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Only the second loop returns a value. Starting from base2 = preferred, it returns the first
     * of 2, 5 and 10 for which base2 times the candidate times preferred reaches min, and it
     * multiplies base2 by 10 after each pass. With the calls in this class (preferred 50 or 250,
     * min 5) the first candidate already passes, because 50 * 2 * 50 = 5000 >= 5. The result is
     * then 2, and the callers' doubling loops pick the final step.
     */
    public fun calculateNiceStep(preferred: Float, min: Float, max: Float): Float {
        val niceSteps = floatArrayOf(2f, 5f, 10f)
        var base = 1f
        var i: Int

        outer@ while (true) {
            i = 0
            while (i < niceSteps.size) {
                if (!(base / niceSteps[i] * preferred > max)) {
                    break@outer
                }
                i++
            }
            base /= 10f
        }

        var base2 = preferred

        while (true) {
            i = 0
            while (i < niceSteps.size) {
                if (!(base2 * niceSteps[i] * preferred < min)) {
                    return niceSteps[i]
                }
                i++
            }
            base2 *= 10f
        }
    }

    /**
     * Builds the altitude grid from minDistance and maxDistance: a padded range, the number of
     * grid lines, the rounded top and bottom altitudes, and the pixel step. For altitudes 200..800
     * in portrait non-extended mode: range 660 and offsetTop 30; the step starts at 2 and doubles
     * until ceil(660 / step) <= 6, giving 128 with 6 lines; maxAltitude is ceil(830 / 128) * 128 =
     * 896 and minAltitude is 896 - 768 = 128.
     */
    public fun updateGridScale() {
        val offsetTop: Double
        val offsetBottom: Double

        val labels: Int
        val height: Double

        val padding = 1.1
        // The range gets 10% headroom and is never below 50.
        var range = Math.max(padding * (maxDistance - minDistance), 50.0)

        // No top offset when the minimum range applies.
        if (range == 50.0) {
            offsetTop = 0.0
        } else {
            // Half of the 10% headroom, so it is added above the highest altitude and subtracted
            // below the lowest.
            offsetTop = (padding * (maxDistance - minDistance) - (maxDistance - minDistance)) / 2
        }

        val context = context
        if (!context.isLandscape) {
            // Extended portrait uses two thirds of the screen width minus both paddings as height.
            // Compact modes use a fixed 100dp.
            if (isExtendedElevationProfile) {
                height = (ScreenMetrics.from(context).screenWidth / 3 * 2 -
                        topPadding - bottomPadding).toDouble()
                labels = 9
            } else {
                height = DensityUtils.dpToPx(context, 100f).toDouble()
                labels = 6
            }
        } else {
            if (!isExtendedElevationProfile) {
                height = DensityUtils.dpToPx(context, 100f).toDouble()
                labels = 4
            } else {
                height = ScreenMetrics.from(context).screenHeight * 0.75 -
                        topPadding - bottomPadding - legendHeight
                labels = 6
            }
        }
        // Total pixel span that verticalStep divides among the grid lines.
        offsetBottom = height + Math.abs(topPadding - bottomPadding)

        val topScaleThreshold = 50.0f
        // The step per label is capped at 50.
        var optimal = Math.min(range.toFloat() / labels, topScaleThreshold)
        val minAltitudeRange = 10
        if (optimal < 1.0) {
            minDistance = (minDistance - minDistance % minAltitudeRange.toDouble()).toFloat().toDouble()
            maxDistance = minAltitudeRange + minDistance
            range = maxDistance - minDistance
            optimal = range.toFloat() / 6f
        }

        if (optimal != 0f) {
            altitudeStep = calculateNiceStep(topScaleThreshold, 5f, optimal)
            gridLineCount = Math.ceil(range / altitudeStep).toInt()
            // Doubling keeps the step a power-of-two multiple of the start value and stops as soon
            // as the lines fit the label budget.
            while (gridLineCount > labels) {
                altitudeStep *= 2f
                gridLineCount = Math.ceil(range / altitudeStep.toDouble()).toInt()
            }
            // Very flat ranges still get at least three grid intervals.
            if (gridLineCount <= 2) {
                gridLineCount = 3
            }
            // The top is rounded up to a whole step above the padded maximum, and the bottom is
            // then counted down gridLineCount steps from it.
            maxAltitude =
                    (Math.ceil((maxDistance + offsetTop) / altitudeStep).toFloat() * altitudeStep)
            minAltitude = maxAltitude - gridLineCount.toFloat() * altitudeStep
            // If the lowest altitude falls below the grid bottom, the bottom is moved to a step
            // boundary under the padded minimum and one more line is added.
            if (minDistance < minAltitude) {
                val distance = minDistance - offsetTop
                minAltitude = (Math.floor(distance / altitudeStep).toFloat() * altitudeStep)
                gridLineCount++
            }
        } else {
            maxDistance = minDistance + minAltitudeRange * 6
            gridLineCount = 4
            minAltitude = (minDistance - minDistance % 5).toFloat()
            maxAltitude = minAltitude + minAltitudeRange * 6
            altitudeStep = minAltitudeRange * 2f
        }

        verticalStep = (offsetBottom / gridLineCount.toFloat()).toFloat()
    }

    /**
     * Lays out the distance axis: label step, label count, a fractional last interval, the pixel
     * spacing and graphEndX. It needs graphWidth and graphLeft from onMeasure. For a total of 12.3
     * scaled units, the step doubles from 2 to 4 and gives 4 labels. labelFraction is (12.3 - 12)
     * / 4 = 0.075. With a 615px graph, distanceStepPx is 615 / 3.075 = 200.
     */
    public fun updateAltitudeScale() {
        val distanceScaleDivisor = 6
        val totalDistance = totalDistance
        val graphWidth = graphWidth.toDouble()

        if (showLabels) {
            val topScaleThreshold = 250.0f
            val optimal = totalDistance.toFloat() / distanceScaleDivisor
            if (optimal == 0f) {
                labelCount = 1
            } else {
                labelStep = calculateNiceStep(topScaleThreshold, 5f, optimal)
                labelCount = Math.ceil(totalDistance / labelStep.toDouble()).toInt()
                // Doubling caps the labels at six. The halving loop below guarantees more than
                // two, e.g. a total of 0.5 halves the step down to 0.125 for 4 labels.
                while (labelCount > distanceScaleDivisor) {
                    labelStep *= 2f
                    labelCount = Math.ceil(totalDistance / labelStep.toDouble()).toInt()
                }
                labelCount = Math.ceil(totalDistance / labelStep.toDouble()).toInt()
                while (labelCount <= 2) {
                    labelStep /= 2f
                    labelCount = Math.ceil(totalDistance / labelStep.toDouble()).toInt()
                }

                labelFraction =
                        (totalDistance - (labelCount - 1).toFloat() * labelStep) * 100 / labelStep /
                                100
                // A whole-number fraction means the total lands exactly on a label. That label is
                // counted in full: a total of 12 with step 2 becomes 7 labels, 0..12, with no
                // fraction.
                if (Math.abs(Math.floor(labelFraction) - labelFraction) == 0.0) {
                    labelCount += labelFraction.toInt()
                    labelFraction = 0.0
                }
                distanceStepPx = (graphWidth / ((labelCount - 1).toFloat() + labelFraction)).toFloat()
                // In right-to-left layouts the axis end is the same pixel span to the left of
                // graphLeft.
                graphEndX =
                    if (rightToLeft) graphLeft -
                            (distanceStepPx * (labelCount - 1 + labelFraction)) else graphLeft +
                            (distanceStepPx * (labelCount - 1 + labelFraction))
            }
        } else {
            // Without labels the axis is split into five equal pixel intervals, and labelStep is a
            // sixth of the total.
            labelCount = distanceScaleDivisor
            labelFraction = 0.0
            distanceStepPx = (graphWidth.toFloat() / (labelCount - 1))
            labelStep = totalDistance.toFloat() / distanceScaleDivisor
            graphEndX = if (rightToLeft) (graphLeft - distanceStepPx * (labelCount - 1)).toDouble() else (graphLeft + distanceStepPx * (labelCount - 1)).toDouble()
        }
    }

    /**
     * Passing length 0 makes updateGeoJson measure the length from the geometry.
     */
    public fun setGeoJson(geoJson: GeoJson?, wayTypeInfo: WayTypeInfo?) {
        setGeoJsonWithLength(geoJson, wayTypeInfo, 0)
    }

    /**
     * Null geometry is ignored. Geometry with fewer than two coordinates clears the listeners'
     * selection but is still loaded. When no way type info is given, one is created from the
     * geometry. The paddings and a forced re-measure follow, so scales always reflect the new
     * data.
     */
    public fun setGeoJsonWithLength(geoJson: GeoJson?, wayTypeInfo: WayTypeInfo?, length: Int) {
        if (geoJson == null) return

        val coordinateSize = geoJson.joinedCoordinates().size
        if (coordinateSize < 2) {
            notifyLocationSelected(null, null)
        }

        updateGeoJson(geoJson, length)
        val safeWayTypeInfo = wayTypeInfo ?: PathUpdater.createWayTypeInfo(
                this.context, geoJson)

        // The way type info is only replaced if it differs from the current one.
        val currentElements = this.wayTypeInfo?.elements
        // The element and legend lists are compared, so only an equal info keeps the current one.
        val isUnchanged = currentElements != null && currentElements.size != 0 &&
                currentElements == safeWayTypeInfo.elements &&
                this.wayTypeInfo?.legend == safeWayTypeInfo.legend

        if (withWayInfo && !isUnchanged) {
            // Legend entries are added to elementMap by title, overwriting entries with the same
            // title.
            this.wayTypeInfo = safeWayTypeInfo
            for (legend in safeWayTypeInfo.legend) {
                elementMap[legend.title] = legend
            }
            if (showLabels) {
                // With labels, 45dp at the top leaves room for the info box. The bottom keeps
                // space for the distance labels.
                topPadding = DensityUtils.dpToPxInt(context, 45f)
                textPaint.getTextBounds("T", 0, 1, textBounds)
            }
            bottomPadding = textBounds.height() + DensityUtils.dpToPxInt(context, 6f) +
                    DensityUtils.dpToPxInt(context, 16f)
            // Zeroing the width cache makes even static views recompute scales for the new
            // geometry.
            lastMeasuredWidth = 0
            this@ElevationProfileView.requestLayout()
            return
        }

        // Without way info the bottom margin shrinks to 10dp. The top also shrinks when no touch
        // info box can appear.
        if (!withWayInfo) {
            bottomPadding = DensityUtils.dpToPxInt(context, 10f)
            if (interactionMode === InteractionMode.NONE) {
                topPadding = DensityUtils.dpToPxInt(context, 6f)
            }
        }
        lastMeasuredWidth = 0

        this@ElevationProfileView.requestLayout()
    }

    /**
     * Stores the drawable coordinates, the altitude extremes, the per-point distances and the
     * total length, in display units. When the app reports an extended profile, it also aligns
     * timestamps with the drawn coordinates.
     */
    public fun updateGeoJson(geoJson: GeoJson, lengthInMeters: Int) {
        var metersFromGeoJson = lengthInMeters
        if (metersFromGeoJson <= 0) {
            metersFromGeoJson = GeoJsonUtils.length(geoJson).roundToInt()
        }

        val fullLocationList = geoJson.joinedCoordinates()

        val simplifiedLocations: List<ApiLocation>
        // Long lines are simplified with a tolerance derived from meters per screen pixel divided
        // by 12, and never below 1. For example, 24000 m over a 1000px span gives 24 / 12 = 2.
        if (simplificationEnabled && fullLocationList.size > 1000) {
            val meters = 12.0
            val singlePixelDistance =
                    metersFromGeoJson.toDouble() /
                            (ScreenMetrics.from(context).screenWidth - spaceEnd - graphLeft) / meters

            val epsilon = Math.max(singlePixelDistance, 1.0)
            simplifiedLocations = GeoJsonSimplification.simplify(fullLocationList, epsilon)
        } else if (2 <= fullLocationList.size &&
                fullLocationList.size < 400) {
            val maxPoints = 400
            val singleMeterDistance =
                    (metersFromGeoJson.toDouble() /
                            (ScreenMetrics.from(context).screenWidth - spaceEnd - graphLeft)).roundToInt()

            simplifiedLocations = MetricsCalculator.densify(fullLocationList, maxPoints, singleMeterDistance)
        } else {
            simplifiedLocations = fullLocationList
        }

        this.locations = simplifiedLocations

        // Metrics are derived from both the full and the reduced lists. The distances taken from
        // them are indexed like the drawn locations.
        val calculatedMetrics = MetricsCalculator.calculate(fullLocationList, simplifiedLocations)

        // Missing altitude extremes fall back to 0 and 80. Equal extremes are spread by 10 so the
        // grid range is not zero.
        minDistance = if (calculatedMetrics.hasMinAltitude()) calculatedMetrics.minAltitude else 0.0
        maxDistance = if (calculatedMetrics.hasMaxAltitude()) calculatedMetrics.maxAltitude else 80.0
        if (minDistance == maxDistance) {
            maxDistance += 10.0
        }
        totalDistance =
            if (calculatedMetrics.hasLength()) calculatedMetrics.length else metersFromGeoJson.toDouble()
        // A zero or negative length falls back to 100 m so the axis scale never divides by zero.
        if (totalDistance <= 0) {
            totalDistance = 100.0
        }
        distances = calculatedMetrics.distanceCalculation

        totalShortDistance =
                distanceFormatter.fromMeters(totalDistance).withUnit(DistanceUnit.SHORT_DISTANCE)
                        .number()

        // From here on the field holds a number in the scaled unit, not meters.
        // updateAltitudeScale and onDraw rely on that.
        totalDistance = distanceFormatter.fromMeters(totalDistance).withUnit(
                DistanceUnit.SCALED_DISTANCE).number()

        // Altitudes are converted when the resolved unit system for the default locale is
        // imperial. This check differs from the imperial flag set in the constructor.
        if (unitSystem.resolve(Locale.getDefault()) == UnitSystem.IMPERIAL) {
            minDistance = altitudeFormatter.convert(minDistance).value()
            maxDistance = altitudeFormatter.convert(maxDistance).value()
        }
        // The earlier timestamps are cleared first, so geometry without timestamps leaves the list
        // empty after the return below.
        val appServices = OAApplication.getAppServices(context)
        if (appServices != null && appServices.isExtendedElevationProfile()) {
            timestamps.clear()
            val joinedTimestamps = geoJson.joinedTimestamps()

            if (joinedTimestamps.isEmpty()) return
            val allTimestamps = ArrayList<Long>()
            var simplifiedLine = 0
            allTimestamps.add(joinedTimestamps[0])

            var distance = 0.0
            var simplificationDistance = 0.0
            // For each drawn point, the walk advances through the full coordinates until their
            // summed length reaches the drawn point's summed length, then takes that coordinate's
            // timestamp. Steps that add no distance add no entry, so this list can be shorter than
            // locations.
            for (i in 1 until simplifiedLocations.size) {
                distance += simplifiedLocations[i - 1].distanceTo(simplifiedLocations[i]).toDouble()

                if (distance <= 0) {
                    continue
                }

                // Advances on the full coordinates until the simplified distance is reached.
                while (simplificationDistance < distance &&
                        simplifiedLine < fullLocationList.size - 1) {
                    val from = fullLocationList[simplifiedLine++]
                    val to = fullLocationList[simplifiedLine]
                    simplificationDistance = simplificationDistance + from.distanceTo(to).toDouble()
                }
                // Stops when the walk passes the end of the timestamp list.
                if (simplifiedLine >= joinedTimestamps.size) {
                    break
                }
                allTimestamps.add(joinedTimestamps[simplifiedLine])
            }
            timestamps.addAll(allTimestamps)
        }
    }

    /**
     * Does nothing until geometry is loaded, so it must follow setGeoJson or setData. Each call
     * replaces all waypoint markers. A waypoint snaps to the first index with the smallest
     * straight-line distance, e.g. distances 30, 10, 10 give index 1.
     */
    public fun setWaypoints(waypoints: List<Waypoint>) {
        if (!(withWaypoints && locations.isNotEmpty())) {
            return
        }

        waypointMarkers = HashMap()
        for (waypoint in waypoints) {
            // Searches the index of the nearest location.
            var index = 0
            var location = locations[0]
            var minDistance = Double.NaN
            for (i in 0 until this.locations.size) {
                val currentDistance = waypoint.point.distanceTo(locations[i]).toDouble()
                // The first location only seeds minDistance. index already starts at 0, so only
                // strictly closer later locations move it.
                if (minDistance.isNaN()) {
                    location = locations[i]
                    minDistance = currentDistance
                } else {
                    if (currentDistance < minDistance) {
                        index = i
                        minDistance = currentDistance
                    }
                    location = locations[i]
                }
            }
            // The pixel point is left null for onDraw to fill. A later waypoint nearest the same
            // index replaces an earlier one.
            waypointMarkers[index] = PoiMarker(null, waypoint)
        }
        this@ElevationProfileView.requestLayout()
    }

    /**
     * Sets the POIs to the elevation profile so they can be displayed.
     */
    public fun setPois(snippets: List<OoiSnippet>) {
        if (!(withPois && !poisLoaded && locations.isNotEmpty())) {
            return
        }

        this.pois = LinkedHashMap()
        for (poi in snippets) {
            // Searches the index of the nearest location.
            var index = 0
            var location = locations[0]
            var minDistance = Double.NaN
            for (i in 0 until this.locations.size) {
                val currentDistance = poi.point.distanceTo(locations[i]).toDouble()
                if (minDistance.isNaN()) {
                    location = locations[i]
                    minDistance = currentDistance
                } else {
                    if (currentDistance < minDistance) {
                        index = i
                        minDistance = currentDistance
                    }
                    location = locations[i]
                }
            }
            this.pois[index] = PoiMarker(null, poi)
        }
        poisLoaded = true
        this@ElevationProfileView.requestLayout()
    }

    /**
     * An x of 0 makes the next onMeasure place the cursor back at its default, 10% into the graph.
     */
    public fun resetTouchPosition() {
        touchPosition = floatArrayOf(0f, 0f)
        requestLayout()
    }

    /**
     * The view has no children to place.
     */
    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    /**
     * Sets the space at the end of the graph and the x position where the graph lines start.
     */
    public fun setMargins(spaceEnd: Int, startGraphLinesX: Int) {
        this.spaceEnd = spaceEnd
        this.graphLeft = startGraphLinesX
    }

    /**
     * Scales are recomputed unless the view is static and its width is unchanged. The altitude
     * grid comes first, because its label widths decide graphLeft. The distance axis comes next,
     * because it needs graphLeft and graphWidth. The height is then derived from the visible grid
     * rows.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measuredWidth = measuredWidth
        if (!(lastMeasuredWidth == measuredWidth && isStatic)) {
            lastMeasuredWidth = measuredWidth
            graphWidth = measuredWidth - paddingLeft - paddingRight

            updateGridScale()

            var maxLabelWidth = 0f
            if (showLabels) {
                for (i in 0 until gridLineCount) {
                    // Measures the same values onDraw will print, so the widest label reserves
                    // enough room beside the axis.
                    val altitude = (maxAltitude - altitudeStep * i).toInt()
                    val numberFormatter =
                            if (imperial) distanceFormatter.fromFeet(altitude.toDouble()) else distanceFormatter.fromMeters(
                                    altitude.toDouble())
                    val heightText = numberFormatter.withUnit(DistanceUnit.SHORT_DISTANCE).formatWithoutUnit()
                    textPaint.getTextBounds(heightText, 0, heightText.length, textBounds)
                    maxLabelWidth = Math.max(maxLabelWidth, textBounds.width().toFloat())
                }
            }
            if (rightToLeft) {
                // In right-to-left layouts graphLeft is measured from the screen width, not the
                // view width, leaving the labels and a 14dp gap on the right.
                graphLeft = (ScreenMetrics.from(context).screenWidth - maxLabelWidth - DensityUtils.dpToPxInt(
                        context, 14f)).toInt()
                spaceEnd = if (showLabels) spaceEnd else measuredWidth - graphLeft
                graphWidth = graphWidth - (measuredWidth - graphLeft) - spaceEnd
            } else {
                // Labels plus a 14dp gap, e.g. a 40px label at 3x density gives 40 + 42 = 82.
                graphLeft = maxLabelWidth.toInt() + DensityUtils.dpToPxInt(context, 14f)
                spaceEnd = if (showLabels) spaceEnd else graphLeft
                graphWidth = graphWidth - graphLeft - spaceEnd
            }
            updateAltitudeScale()
            if (minAltitude > minDistance) {
                gridLineCount++
            }
        }
        // With labels one extra row is counted, to hold the distance labels below the grid.
        val yLabelCount: Int = if (showLabels) {
            gridLineCount + 1
        } else {
            gridLineCount
        }

        var yLabelCountVisible = 0
        // Counts rows down from maxAltitude until one falls below minAltitude. With max 896, step
        // 128, min 128, six lines and labels, it counts 896 down to 128 (7 rows) and stops at 0.
        for (i in 0..yLabelCount) {
            val altitude = maxAltitude - altitudeStep * i
            if (altitude < minAltitude && minAltitude <= minDistance) {
                break
            }
            yLabelCountVisible++
        }

        // Seeds the cursor 10% into the graph from graphLeft, mirrored for right-to-left layouts.
        if (touchPosition[0] == 0f) {
            touchPosition =
                floatArrayOf(if (rightToLeft) graphLeft.toFloat() - (graphWidth * 0.1).toFloat() else (graphWidth * 0.1).toFloat() + graphLeft, 0f)
        }

        // Height is topPadding plus the visible row spans plus bottomPadding, rounded.
        // setMeasuredDimension then adds paddingTop and bottomPadding once more.
        val heightCorrection = Math.rint(
                (topPadding + (yLabelCountVisible - 1) * verticalStep + bottomPadding).toDouble()).toInt()
        setMeasuredDimension(
                measuredWidth, paddingTop + heightCorrection + bottomPadding)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        if (interactionMode === InteractionMode.NONE) {
            return false
        } else if (interactionMode === InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
            if (event.action == MotionEvent.ACTION_UP) {
                if (((pendingAction != null) && (pendingAction == MotionEvent.ACTION_DOWN)) ||
                        ((pendingAction != null) && (pendingAction == MotionEvent.ACTION_MOVE)) ||
                        ((pendingAction != null) && (pendingAction == MotionEvent.ACTION_CANCEL))) {
                    pendingAction = null
                    verboseListener?.onResult(
                            OoiAction.EXTENDED_ELEVATION_PROFILE)
                } else {
                    pendingAction = event.action
                }
            } else {
                pendingAction = event.action
            }
            return true
        }
        val touchRadius = DensityUtils.dpToPxInt(context, 10f).toFloat()
        // In TOUCH_DOT mode a press more than 10dp left or right of the cursor is refused. Only x
        // is compared, and the rest of that gesture is then not delivered.
        if (interactionMode === InteractionMode.TOUCH_DOT &&
                MotionEvent.ACTION_DOWN == event.action &&
                touchPosition[0] != 0f && (touchPosition[0] - touchRadius > event.x ||
                touchPosition[0] + touchRadius < event.x)) {
            return false
        }

        // The position is stored for every action. ACTION_UP returns before any relayout, so its
        // position appears only on the next draw.
        touchPosition = floatArrayOf(event.x, event.y)
        if (event.action == MotionEvent.ACTION_UP) {
            if (hasMapEnabled) {
                notifyTouchEnd()
            }
            return true
        }
        if (event.action == MotionEvent.ACTION_DOWN && hasMapEnabled) {
            notifyTouchStart()
        }
        // Only touches inside the axis span trigger a relayout and redraw. requestLayout runs
        // onMeasure too, which recomputes scales unless the view is static.
        if (!rightToLeft && event.x >= graphLeft && event.x <= graphEndX) {
            this@ElevationProfileView.requestLayout()
        } else if (rightToLeft && event.x <= graphLeft && event.x >= graphEndX) {
            this@ElevationProfileView.requestLayout()
        }
        return true
    }

    public fun setVerboseActionListener(listener: ResultCallback) {
        this.verboseListener = listener
    }

    /**
     * Draws in layers: grid and altitude labels, distance ticks and labels, the way-type-colored
     * curve with highlight and user fill, and finally the markers and the touch cursor with its
     * info box. Curve placement relies on graphHeight and labelYLast from the grid pass, so the
     * order matters.
     */
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val xGraph: Int
        if (rightToLeft) {
            // Altitude labels sit 6dp outside the axis start, aligned away from the graph.
            xGraph = graphLeft + DensityUtils.dpToPxInt(context, 6f)
            textPaint.textAlign = Paint.Align.LEFT
        } else {
            xGraph = graphLeft - DensityUtils.dpToPxInt(context, 6f)
            textPaint.textAlign = Paint.Align.RIGHT
        }

        // Draws gridLineCount + 1 horizontal lines and labels all but the last. Only the top label
        // carries a unit. labelYLast ends as the altitude of the last drawn line, the baseline for
        // every y below. For example, with 896 down to 128 in steps of 128, it ends at 128.
        var labelYLast = 0
        if (gridLineCount >= 0) {
            var i = 0
            while (true) {
                val altitude = maxAltitude - altitudeStep * i
                if (altitude < minAltitude && minAltitude < minDistance) {
                    break
                }
                canvas.drawLine(graphLeft.toFloat(),
                        topPadding + verticalStep * i, graphEndX.toFloat(),
                        topPadding + verticalStep * i, gridPaint)
                // graphHeight tracks the lowest line drawn.
                if (graphHeight <= verticalStep * i) {
                    graphHeight = verticalStep * i
                }
                labelYLast = (maxAltitude - altitudeStep * i).toInt()
                if (i < gridLineCount && showLabels) {
                    val numberFormatter =
                            (if (imperial) distanceFormatter.fromFeet(labelYLast.toDouble()) else distanceFormatter.fromMeters(
                                    labelYLast.toDouble())).withUnit(DistanceUnit.SHORT_DISTANCE)
                    val labelDy =
                            (if (i == 0) numberFormatter.formatWithUnit() else numberFormatter.formatWithoutUnit())
                    textPaint.getTextBounds(labelDy, 0, labelDy.length, textBounds)
                    canvas.drawText(labelDy, xGraph.toFloat(),
                            topPadding + verticalStep * i + textBounds.height() / 2f, textPaint)
                }

                if (i == gridLineCount) {
                    break
                }

                i++
            }
        }

        val totalDistanceScale: Double
        var isFarDistance = false
        // The length of the last cumulative distance in the scaled unit sets the label scale, with
        // the stored total as fallback when it is zero or no distances exist. The long-distance
        // flag chooses the unit for the labels.
        if (distances.isNotEmpty()) {
            val distanceResult = distanceFormatter.fromMeters(distances[distances.size - 1])
                    .withUnit(DistanceUnit.SCALED_DISTANCE).result()
            totalDistanceScale =
                    (if (distanceResult.amount() == 0.0) this.totalDistance else distanceResult.amount())
            isFarDistance = distanceResult.isLongDistance()
        } else {
            totalDistanceScale = this.totalDistance
        }

        // Pixels per distance unit on the x axis.
        var distanceScale = (labelCount - 1 + labelFraction) * distanceStepPx / totalDistanceScale

        textPaint.getTextBounds("T", 0, 1, textBounds)
        // Baseline for the distance labels: one text height plus 6dp below the grid bottom.
        val labelAltitude = graphHeight + topPadding + textBounds.height() + DensityUtils.dpToPxInt(context, 6f)

        val unitLong = if (isFarDistance) DistanceUnit.LONG_DISTANCE else DistanceUnit.SHORT_DISTANCE
        textPaint.textAlign = Paint.Align.CENTER
        // Draws labelCount + 1 vertical ticks, the last one forced to graphEndX. At the first and
        // last tick a second segment runs from the curve's altitude at that end down to the
        // bottom.
        for (i in 0..labelCount) {
            val intervalLineX: Float = if (i == labelCount) {
                graphEndX.toFloat()
            } else if (rightToLeft) {
                graphLeft - distanceStepPx * i
            } else {
                graphLeft + distanceStepPx * i
            }
            val showMinMaxY = (i == 0 || i == labelCount) && locations.size > 0
            if (showMinMaxY) {
                // Despite the name, this is pixels per altitude unit, the same scale the curve
                // uses.
                val deltaX = graphHeight / (maxAltitude - labelYLast)
                val lastLocation = if (i == 0) {
                    0
                } else {
                    locations.size - 1
                }
                val yEnd = topPadding + graphHeight
                val lastTop = altitudeFormatter.convert(locations[lastLocation].altitude).value()

                canvas.drawLine(intervalLineX, topPadding.toFloat(), intervalLineX,
                        graphHeight + topPadding, gridPaint)
                canvas.drawLine(intervalLineX,
                        (yEnd - (lastTop - labelYLast) * deltaX).toFloat(), intervalLineX,
                        graphHeight + topPadding, gridPaint)
            } else {
                canvas.drawLine(intervalLineX, topPadding.toFloat(), intervalLineX,
                        graphHeight + topPadding, gridPaint)
            }

            if (showLabels && i < labelCount) {
                val labelDx: String
                // The first label shows the total distance with its unit, converted from the
                // scaled number back with *1000 for metric. Later labels show labelStep * i
                // without a unit, in miles or kilometers when the distance counts as long.
                if (i == 0) {
                    val numberFormatter =
                            if (imperial) distanceFormatter.fromFeet(this.totalDistance) else distanceFormatter.fromMeters(
                                    this.totalDistance * 1000)
                    labelDx = numberFormatter.withUnit(unitLong).formatWithUnit()
                } else {
                    val numberFormatter =
                            if (imperial) {
                                if (isFarDistance) {
                                    distanceFormatter.fromMiles((labelStep * i).toDouble())
                                } else {
                                    distanceFormatter.fromFeet((labelStep * i).toDouble())
                                }
                            } else {
                                if (isFarDistance) {
                                    distanceFormatter.fromKilometers((labelStep * i).toDouble())
                                } else {
                                    distanceFormatter.fromMeters((labelStep * i).toDouble())
                                }
                            }

                    labelDx = decimalFormat.format(
                            numberFormatter.withUnit(unitLong).number())
                }
                // Label x is labelStep * i * distanceScale from graphLeft. In the 12.3-unit
                // example distanceScale is 615 / 12.3 = 50, so label 1 lands 200px in, on its
                // tick.
                canvas.drawText(labelDx, (if (rightToLeft) graphLeft - labelStep * i * distanceScale else graphLeft + labelStep * i * distanceScale).toFloat(), labelAltitude,
                        textPaint)
            }
        }

        val xOffset = DensityUtils.dpToPxInt(context, 1f).toFloat()
        // Highlight fractions map onto graphLeft..graphEndX and are inset by 1dp. In right-to-left
        // layouts the span is negative, so the same formula runs leftwards. For example, 0.2 of a
        // 615px span from 82 gives 205.
        val positionDistancePxToPxHighlight =
                ((graphEndX - graphLeft) * highlightStartPercent).toFloat() + graphLeft
        val positionWidthPxToPxHighlight =
                ((graphEndX - graphLeft) * highlightEndPercent).toFloat() + graphLeft
        val markerXStart = positionDistancePxToPxHighlight + xOffset
        val markerXEnd = positionWidthPxToPxHighlight - xOffset

        elevationPath.reset()
        highlightPath.reset()
        userPath.reset()
        // The user fill starts at the bottom of the axis start and later gains vertices along the
        // curve.
        userPath.moveTo(graphLeft.toFloat(),
                graphHeight + topPadding)

        // For long distances the scale is recomputed per short unit, because point distances below
        // are in short units. For example, 615px over 12300 units gives 0.05px per unit.
        if (isFarDistance && distances.isNotEmpty()) {
            distanceScale =
                    (labelCount - 1 + labelFraction) * distanceStepPx / distanceFormatter.fromMeters(distances[distances.size - 1]).withUnit(
                            DistanceUnit.SHORT_DISTANCE).number()
        }

        // The circle is created only when withPois is on. Waypoint markers are therefore
        // positioned and drawn only when withPois is also on.
        var poiMap: Bitmap? = null
        if (withPois) {
            poiMap = ImageUtilsEx.createPoiCircle(context, DensityUtils.dpToPx(context, 10f))
        }

        // Length in short units, used to turn the way type elements' from/to fractions into
        // distances. It stays 0 without way info.
        var totalDistance = 0.0
        if (distances.isNotEmpty() && withWayInfo) {
            totalDistance = distanceFormatter.fromMeters(distances[distances.size - 1]).withUnit(DistanceUnit.SHORT_DISTANCE).number()
        }

        // Pixels per altitude unit between labelYLast and maxAltitude, e.g. 600px over 896 - 128 =
        // 768 gives about 0.78.
        val scaleYAltitude = graphHeight / (maxAltitude - labelYLast)

        if (this.totalDistance > 0) {
            // A quarter of the stored total, turned into pixels, gives the default cursor offset
            // in TOUCH_DOT mode.
            val distanceWayInfo = distanceFormatter.fromMeters(this.totalDistance).withUnit(DistanceUnit.SHORT_DISTANCE).number() * 0.25 * distanceScale
            var lastHeight = 0.0
            var markerAnchorXMap = Float.POSITIVE_INFINITY
            var markerAnchorYMap = Float.POSITIVE_INFINITY
            var markerYStart = Float.NaN
            var markerYEnd = Float.NaN
            var lastX = 0f
            var lastY = 0f
            var lastLegendEntryY = 0f
            var elementIndex = 0
            var hasElevation = true
            var legendEntry: LegendEntry? = null
            var touchIndex = -1
            var legendLocation: ApiLocation? = null
            // One pass over the drawn locations builds the curve and records the per-point state
            // read after the loop: the user anchor, highlight ends, the touch index and the legend
            // under the cursor.
            for (i in locations.indices) {
                val currentLocation = locations[i]
                var lastElevation = minAltitude.toDouble()
                // A point without altitude borrows the next known altitude, or failing that the
                // previous one. For example, [none, 500, none, none] draws every point at 500.
                if (currentLocation.hasAltitude()) {
                    lastElevation = altitudeFormatter.convert(currentLocation.altitude).value()
                } else if (hasElevation) {
                    // Takes the next known altitude, else the previous one.
                    hasElevation = false
                    for (j in i + 1 until locations.size) {
                        if (locations[j].hasAltitude()) {
                            lastElevation = altitudeFormatter.convert(
                                    locations[j].altitude).value()
                            hasElevation = true
                            break
                        }
                    }

                    if (!hasElevation && i > 0) {
                        for (j in i - 1 downTo 0) {
                            if (locations[j].hasAltitude()) {
                                lastElevation = altitudeFormatter.convert(
                                        locations[j].altitude).value()
                                hasElevation = true
                                break
                            }
                        }
                    }
                    // When a search finds nothing, hasElevation stays false, and every later point
                    // without altitude is drawn at 0 without searching again. The searches cover
                    // every other index.
                    if (!hasElevation) {
                        lastElevation = 0.0
                    }
                } else {
                    lastElevation = 0.0
                }

                // The x position comes from the point's cumulative distance in short units. The
                // last point is later snapped to graphEndX.
                val pointDistance = distanceFormatter.fromMeters(distances[i]).withUnit(DistanceUnit.SHORT_DISTANCE).number()

                var xPoint: Float
                val touchDefaultX: Float
                if (rightToLeft) {
                    xPoint = graphLeft.toFloat() - (distanceScale * pointDistance).toFloat()
                    touchDefaultX = graphLeft.toFloat() - distanceWayInfo.toFloat()
                } else {
                    xPoint = graphLeft.toFloat() + (distanceScale * pointDistance).toFloat()
                    touchDefaultX = graphLeft.toFloat() + distanceWayInfo.toFloat()
                }
                // y rises from the grid bottom by (altitude - labelYLast) * scale, e.g. 512 m
                // gives (512 - 128) * 0.78 = about 300px.
                val yPoint = (topPadding + graphHeight - (lastElevation - labelYLast) * scaleYAltitude).toFloat()

                // Points before the user's fraction of the route extend the user fill. The last
                // such non-zero point becomes the anchor for the position marker.
                if (!userDistance.isNaN() &&
                        userDistance > pointDistance / totalShortDistance) {
                    userPath.lineTo(xPoint, yPoint)
                    if (xPoint != 0f && yPoint != 0f) {
                        markerAnchorXMap = xPoint
                        markerAnchorYMap = yPoint
                    }
                }
                // While the cursor is unset in TOUCH_DOT mode, it takes the default x and the y of
                // points left of it. Both branches test touchDefaultX > xPoint.
                if (touchPosition[0] == 0f && touchPosition[1] == 0f &&
                        interactionMode === InteractionMode.TOUCH_DOT) {
                    if (rightToLeft && touchDefaultX > xPoint ||
                            !rightToLeft && touchDefaultX > xPoint) {
                        touchPosition[0] = touchDefaultX
                        touchPosition[1] = yPoint
                    }
                }
                // True for points at or before the cursor in drawing direction. The last such
                // point supplies the legend entry, location, y and touch index used after the
                // loop.
                val drawPoiOnDistance = !rightToLeft && touchPosition[0] >= xPoint ||
                        rightToLeft && touchPosition[0] <= xPoint
                val currentWayTypeInfo = wayTypeInfo
                // elementIndex persists across points, so segments are walked forward once as the
                // distance grows. When the covering segment's legend color differs, the path so
                // far is drawn in the old color and restarted at lastPoint. linePaint keeps the
                // last color into the next onDraw.
                if (currentWayTypeInfo != null && withWayInfo && elementIndex >= 0 &&
                        elementIndex < currentWayTypeInfo.elements.size) {
                    // Finds the way type element that covers the current distance.
                    var element = currentWayTypeInfo.elements[elementIndex]
                    val start = totalDistance * element.from
                    var end = element.to * totalDistance

                    while (true) {
                        if ((start <= pointDistance && end > pointDistance) ||
                                elementIndex >= (currentWayTypeInfo.elements.size - 1)) {
                            if (elementMap.containsKey(element.title)) {
                                val elementLegend = elementMap[element.title]
                                val legendEntryColor =
                                        ColorUtils.parseColor(elementLegend?.color, linePaint.color)
                                if (linePaint.color != legendEntryColor) {
                                    canvas.drawPath(elevationPath, linePaint)
                                    elevationPath.reset()
                                    elevationPath.moveTo(lastPoint[0], lastPoint[1])
                                    linePaint.color = legendEntryColor
                                }
                            }
                            if (drawPoiOnDistance) {
                                legendEntry = elementMap[element.title]
                            }
                            break
                        }
                        elementIndex++
                        if (elementIndex < currentWayTypeInfo.elements.size - 1) {
                            element = currentWayTypeInfo.elements[elementIndex]
                            end = element.to * totalDistance
                        }
                    }
                }

                // Stores the top-left corner that centers the circle on this curve point.
                if (withPois && pois.containsKey(i) && poiMap != null) {
                    pois[i]?.point =
                            Point(xPoint.toInt() - poiMap.width / 2, yPoint.toInt() - poiMap.height / 2)
                }
                if (withWaypoints && waypointMarkers.containsKey(i) && poiMap != null) {
                    waypointMarkers[i]?.point =
                            Point(xPoint.toInt() - poiMap.width / 2, yPoint.toInt() - poiMap.height / 2)
                }

                if (drawPoiOnDistance) {
                    lastLegendEntryY = yPoint
                    legendLocation = currentLocation
                }

                // Points between the highlight markers, within 1dp, form the highlight path. Its
                // first y anchors the start marker. The first point past the end, or the last
                // point when the end is 1.0, gives the end marker's y.
                if (!(highlightStartPercent.isNaN() || highlightEndPercent.isNaN())) {
                    if (!rightToLeft && xPoint >= markerXStart - xOffset && xPoint < markerXEnd + xOffset ||
                            rightToLeft && xPoint < markerXStart && xPoint >= markerXEnd) {
                        if (highlightPath.isEmpty) {
                            highlightPath.moveTo(xPoint, yPoint)
                            markerYStart = yPoint
                        } else {
                            highlightPath.lineTo(xPoint, yPoint)
                        }
                    }
                    if (markerYEnd.isNaN() &&
                            (!rightToLeft && xPoint > markerXEnd + xOffset ||
                                    rightToLeft && xPoint < markerXEnd)) {
                        markerYEnd = yPoint
                    }
                    if (i == locations.size - 1 && markerYEnd.isNaN() &&
                            java.lang.Double.compare(highlightEndPercent, 1.0) == 0) {
                        markerYEnd = yPoint
                    }
                }

                if (i == locations.size - 1) {
                    xPoint = graphEndX.toInt().toFloat()
                    // A single-location line becomes a zero-length path from moveTo and lineTo at
                    // the same point.
                    if (locations.size - 1 == 0) {
                        elevationPath.moveTo(xPoint, yPoint)
                    }
                    elevationPath.lineTo(xPoint, yPoint)
                } else {
                    if (i == 0) {
                        elevationPath.moveTo(xPoint, yPoint)
                    } else {
                        elevationPath.lineTo(xPoint, yPoint)
                    }
                    // The last point is never recorded as the touch index, so interpolation always
                    // has a following point.
                    if (drawPoiOnDistance) {
                        touchIndex = i
                        lastX = xPoint
                        lastY = yPoint
                        lastHeight = lastElevation
                    }
                }

                lastPoint[0] = xPoint
                lastPoint[1] = yPoint
            }

            // Draws the remaining segment in the current color.
            canvas.drawPath(elevationPath, linePaint)

            if (!highlightStartPercent.isNaN() && !highlightEndPercent.isNaN()) {
                if (!highlightPath.isEmpty) {
                    // The highlight is closed down to the baseline and filled with the 30%-alpha
                    // gray.
                    highlightPath.lineTo(markerXEnd, graphHeight + topPadding)
                    highlightPath.lineTo(markerXStart - xOffset, graphHeight + topPadding)
                    canvas.drawPath(highlightPath, highlightPaint)
                }
                if (startMarkerBitmap != null) {
                    canvas.drawBitmap(startMarkerBitmap!!,
                            markerXStart - (startMarkerBitmap!!.width).toFloat() / 2,
                            markerYStart - (startMarkerBitmap!!.height).toFloat() / 2,
                            null)
                }
                if (endMarkerBitmap != null) {
                    canvas.drawBitmap(endMarkerBitmap!!,
                            markerXEnd - (endMarkerBitmap!!.width).toFloat() / 2,
                            markerYEnd - (endMarkerBitmap!!.height).toFloat() / 2,
                            null)
                }
            }
            // The user fill is closed straight down from its anchor to the baseline. The marker is
            // drawn only if at least one point lay before the user's position.
            if (!userDistance.isNaN() && !markerAnchorXMap.isNaN() &&
                    !markerAnchorXMap.isInfinite()) {
                userPath.lineTo(markerAnchorXMap, graphHeight + topPadding)
                canvas.drawPath(userPath, userPositionPaint)
                if (userPositionBitmap != null) {
                    canvas.drawBitmap(userPositionBitmap!!,
                            markerAnchorXMap - userPositionBitmap!!.width / 2f, markerAnchorYMap -
                            userPositionBitmap!!.height / 2f, null)
                }
            }

            val isInsideTouch = !rightToLeft && touchPosition[0] >= graphLeft && touchPosition[0] <= graphEndX ||
                    rightToLeft && touchPosition[0] <= graphLeft && touchPosition[0] >= graphEndX
            // When the cursor is outside the axis, markers are drawn without the cursor, info box
            // or location notification.
            if (!isInsideTouch) {
                drawPois(poiMap, canvas)
                isClickable = false
                return
            }
            val mode = interactionMode
            // Modes NONE and OPEN_EXTENDED_ELEVATION_PROFILE never show the cursor. With no point
            // before the cursor, only the markers are drawn.
            if (touchIndex != -1 && locations.size > touchIndex &&
                    mode !== InteractionMode.NONE &&
                    mode !== InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
                // Interpolates the y position between the touched location and the next one.
                var offsetY = 0f
                // Interpolates linearly toward the next point. For example, last point (200, 300),
                // next (210, 280), cursor x 205 gives offsetY -10, so y 290.
                if ((!rightToLeft && touchPosition[0] > lastX ||
                                rightToLeft && touchPosition[0] < lastX) &&
                        touchIndex < locations.size - 1) {
                    val nextIndex = touchIndex + 1
                    val distance = distances[nextIndex]
                    val dx = (if (rightToLeft)
                        graphLeft.toFloat() - (distance * distanceScale).toFloat()
                    else graphLeft.toFloat() + (distance * distanceScale).toFloat()) - lastX
                    var elevation =
                            if (locations[nextIndex].hasAltitude()) locations[nextIndex].altitude else lastHeight
                    if (locations[nextIndex].hasAltitude()) {
                        elevation = altitudeFormatter.convert(elevation).value()
                    }
                    val nextY = ((topPadding + graphHeight).toDouble() - (elevation - labelYLast) * scaleYAltitude).toFloat()
                    offsetY = (touchPosition[0] - lastX) * ((nextY - lastY) / dx)
                }
                // Inverts the y and x mappings to get the altitude and distance under the cursor.
                var yHeight = ((graphHeight + topPadding - lastY - offsetY) / scaleYAltitude + labelYLast).toDouble()
                var xDistance = if (rightToLeft) {
                    (graphLeft - touchPosition[0]) / distanceScale
                } else {
                    (touchPosition[0] - graphLeft) / distanceScale
                }
                if (imperial) {
                    xDistance = UnitConverter.getInstance().convertValue(xDistance)
                    yHeight = UnitConverter.getInstance().convertValue(yHeight)
                }
                val touchInfo = getTouchInfo(touchIndex)
                val timestamps = touchInfo.first
                val gradient = touchInfo.second

                var pathText: String
                // Right-to-left text reads gradient / time / distance / altitude. Left-to-right
                // reads altitude / distance / time / gradient. Missing time or gradient parts are
                // left out.
                if (rightToLeft) {
                    pathText = distanceFormatter.formatDistance(xDistance).text() + " / " +
                            altitudeFormatter.formatAltitude(yHeight)
                    if (timestamps != null) {
                        pathText = "$timestamps Uhr / $pathText"
                    }
                    if (gradient != null) {
                        pathText = "$gradient % / $pathText"
                    }
                } else {
                    pathText = altitudeFormatter.formatAltitude(yHeight).text() + " / " +
                            distanceFormatter.formatDistance(xDistance)
                    if (timestamps != null) {
                        pathText = "$pathText / $timestamps Uhr"
                    }
                    if (gradient != null) {
                        pathText = "$pathText / $gradient %"
                    }
                }

                // The box is sized to the legend title when the title has at least as many
                // characters as the info text, otherwise to the text.
                if (legendEntry != null && legendEntry.title != null && pathText.length <= legendEntry.title.length) {
                    textPaint.getTextBounds(legendEntry.title, 0, legendEntry.title.length, textBounds)
                } else {
                    textPaint.getTextBounds(pathText, 0, pathText.length, textBounds)
                }

                // Centers the box on the cursor but clamps it 10px inside both edges. For example,
                // a 300px box at x 1000 in a 1080px view moves to center 920.
                var touchXMax = touchPosition[0].toInt()
                if (textBounds.width() / 2 + touchXMax + 10 > measuredWidth) {
                    touchXMax = measuredWidth - textBounds.width() / 2 - 10
                }
                var minTouchX = touchXMax - textBounds.width() / 2 - legendPadding
                var maxTouchX: Int

                if (minTouchX < 0) {
                    maxTouchX = textBounds.width() + 10 + legendPadding * 2
                    minTouchX = 10
                } else {
                    maxTouchX = touchXMax + textBounds.width() / 2 + legendPadding
                }

                if (maxTouchX > measuredWidth) {
                    maxTouchX = measuredWidth
                    minTouchX = maxTouchX - textBounds.width() - legendPadding * 2
                }

                drawPois(poiMap, canvas)
                val touchRectHeight: Int
                // With a legend, the text sits 10dp above the legend bitmap, which sits above
                // topPadding. Without one, the text hugs the top. Either way textBounds is
                // rewritten to the box rectangle drawn at the end.
                if (legendEntry != null) {
                    val bitmapArrow = ElevationProfileLegendView.createLegendBitmap(context, legendEntry,
                            (textBounds.width() + legendPadding * 2).toFloat())

                    val offset = legendPadding
                    val offset2 = 10

                    val user = topPadding - bitmapArrow.height - offset
                    val setTouchBoxTop = (user - DensityUtils.dpToPxInt(context, offset2.toFloat())).toFloat()
                    val touchBoxTop = setTouchBoxTop.toInt()
                    touchRectHeight = touchBoxTop - textBounds.height()

                    canvas.drawText(pathText, (maxTouchX - minTouchX) / 2f + minTouchX, setTouchBoxTop, textPaint)
                    canvas.drawBitmap(bitmapArrow, minTouchX.toFloat(),
                            setTouchBoxTop + legendPadding, null)
                    textBounds.bottom = touchBoxTop + legendPadding + bitmapArrow.height
                } else {
                    val touchOffsetHeight = 10
                    touchRectHeight =
                            ((topPadding - textBounds.height()) - legendPadding * 2 - touchOffsetHeight)
                    canvas.drawText(pathText, (minTouchX + (maxTouchX - minTouchX) / 2f), (legendPadding + touchRectHeight + textBounds.height()).toFloat(), textPaint)
                    textBounds.bottom = (legendPadding * 2 + touchRectHeight + textBounds.height())
                }

                textBounds.left = minTouchX
                textBounds.top = touchRectHeight
                textBounds.right = maxTouchX

                // The cursor line runs from the box bottom to the grid bottom.
                canvas.drawLine(touchPosition[0], textBounds.bottom.toFloat(),
                        touchPosition[0], (graphHeight + topPadding), cursorPaint)

                // No dot is drawn when no point lay before the cursor.
                if (lastLegendEntryY != 0f) {
                    canvas.drawBitmap(touchBitmap, touchPosition[0] -
                            touchBitmap.width / 2f, lastLegendEntryY +
                            offsetY - touchBitmap.height / 2f, null)
                }
                touchPosition[1] = (lastLegendEntryY + offsetY - touchBitmap.height / 2f)
                if (hasMapEnabled) {
                    // Runs on every draw with a cursor, so listeners hear about each relayout, not
                    // only touches.
                    notifyLocationSelected(legendLocation, pathText)
                }

                // cursorPaint stays in STROKE style for later draws.
                cursorPaint.style = Paint.Style.STROKE
                cursorPaint.color = ContextCompat.getColor(context, R.color.oa_gray_3f)
                canvas.drawRect(textBounds, cursorPaint)
            } else {
                drawPois(poiMap, canvas)
            }
        }
        isClickable = false
    }

    /**
     * Get the time and gradient for a location of the given index.
     */
    public fun getTouchInfo(locationIndex: Int): Pair<String?, String?> {
        val appServices = OAApplication.getAppServices(context)
        if (appServices == null || !appServices.isExtendedElevationProfile()) {
            return Pair(null, null)
        }

        val timestamp: String?
        val time = if (timestamps.isNotEmpty() && (timestamps.size - 1 > locationIndex))
            timestamps.getOrNull(locationIndex + 1) else null
        if (time != null) {
            timestamp = TextFormatter.create(context).timeFormatter().formatTime(time).asText()
        } else {
            timestamp = null
        }

        val gradientDistance = 80.0
        var length = 0.0
        var iterateLocationIndex = 0

        var startLocationIndex = locationIndex
        var endLocationIndex = locationIndex
        // Widens the window by one point on each side per pass until the measured length reaches
        // 80 or 31 passes have run. With points every 10 apart around index 50, it stops at 45..55
        // with length 90.
        while (length < gradientDistance && iterateLocationIndex <= 30) {
            iterateLocationIndex++
            startLocationIndex = Math.max(0, locationIndex - iterateLocationIndex)
            endLocationIndex = Math.min((locations.size - 1), locationIndex + iterateLocationIndex)
            length = MetricsCalculator.calculate(
                    locations.subList(startLocationIndex, endLocationIndex), null).length
        }

        // Each window end's altitude averages up to two neighboring points with altitude. With no
        // such point the average is NaN, and the gradient becomes null.
        var elevationLocations =
                locations.subList(Math.max(0, startLocationIndex - 1), Math.min((locations.size - 1), startLocationIndex + 1))
        elevationLocations = elevationLocations.filter { it.hasAltitude() }
        val elevationPosition =
                elevationLocations.sumOf { it.altitude } / elevationLocations.size
        elevationLocations =
                locations.subList(Math.max(0, endLocationIndex - 1), Math.min((locations.size - 1), endLocationIndex + 1))
        elevationLocations = elevationLocations.filter { it.hasAltitude() }
        var elevationDifference =
                elevationLocations.sumOf { it.altitude } / elevationLocations.size
        elevationDifference -= elevationPosition

        // Gradient in percent over the measured length.
        val gradient = if (length > 0) {
            val factor = elevationDifference * 100 / length
            if (factor.isNaN()) {
                null
            } else {
                factor.roundToInt().toString()
            }
        } else {
            null
        }

        // Blank strings are reported as null so callers can leave the part out.
        val correctTime = if (timestamp.isNullOrBlank()) {
            null
        } else {
            timestamp
        }
        val correctGradient = if (gradient.isNullOrBlank()) {
            null
        } else {
            gradient
        }
        return Pair(correctTime, correctGradient)
    }

    /**
     * Draws POIs once setPois has run and waypoints while withWaypoints is on. Nothing is drawn
     * without the circle bitmap.
     */
    public fun drawPois(poiCircle: Bitmap?, canvas: Canvas) {
        if (!(withPois && poisLoaded || withWaypoints)) {
            return
        }

        for (entry in pois) {
            drawPoi(entry, poiCircle, canvas)
        }
        for (entry in waypointMarkers) {
            drawPoi(entry, poiCircle, canvas)
        }
    }

    /**
     * Markers whose position onDraw has not set yet are skipped. The bitmap's top-left is placed
     * at the stored point.
     */
    public fun drawPoi(entry: Map.Entry<Int, PoiMarker>, poiCircle: Bitmap?, canvas: Canvas) {
        val poiMarker = entry.value
        val point = poiMarker.point ?: return
        if (poiCircle == null) {
            return
        }
        canvas.drawBitmap(poiCircle, point.x.toFloat(), point.y.toFloat(), linePaint)
    }

    /**
     * These three methods call every registered listener in insertion order.
     */
    public fun notifyLocationSelected(location: ApiLocation?, markerTitle: String?) {
        for (listener in listeners) {
            listener.onLocationSelected(location, markerTitle)
        }
    }

    public fun notifyTouchStart() {
        for (listener in listeners) {
            listener.onTouchStart()
        }
    }

    public fun notifyTouchEnd() {
        for (listener in listeners) {
            listener.onTouchEnd()
        }
    }

    /**
     * Highlights an area of the elevation profile with start and end markers. Disables POIs and
     * touch interaction.
     */
    public fun setHighlightRange(percentStart: Double, percentEnd: Double) {
        if (percentStart.isNaN() || percentEnd.isNaN() || percentStart >= 1 ||
                percentEnd > 1 || percentStart < 0 || percentEnd <= 0 || percentEnd <= percentStart) {
            return
        }
        this.highlightStartPercent = percentStart
        this.highlightEndPercent = percentEnd

        this.startMarkerBitmap =
                ImageUtilsEx.createHighlightMarker(context, true)
        this.endMarkerBitmap =
                ImageUtilsEx.createHighlightMarker(context)
        withPois = false
        this.interactionMode = InteractionMode.NONE
        requestLayout()
    }

    public fun setData(tour: Tour?) {
        if (tour?.geoJson != null) {
            // Premium tours load only when the user has access. A premium tour without meta or
            // premium info returns without loading. Non-premium tours skip the check.
            if (!tour.hasLabel(Label.PREMIUM)) {

            } else if (!(tour.meta?.premium ?: return).isUserAccess) {
                return
            }
            val metrics = tour.metrics
            // Geometry is set before waypoints because setWaypoints needs the stored locations. A
            // missing metrics length of 0 makes the length come from the geometry.
            setGeoJsonWithLength(
                    tour.geoJson,
                    tour.wayTypeInfo,
                    if (metrics != null) metrics.length else 0)
            if (withWaypoints && tour.waypoints != null) {
                setWaypoints(tour.waypoints)
            }
        }
    }

    public fun setData(track: Track?) {
        if (track?.geoJson != null) {
            val metrics = track.metrics
            // No way type info is passed, so setGeoJsonWithLength creates one from the geometry.
            // Tracks load no waypoints.
            setGeoJsonWithLength(track.geoJson, null, if (metrics != null) metrics.length else 0)
        }
    }
}

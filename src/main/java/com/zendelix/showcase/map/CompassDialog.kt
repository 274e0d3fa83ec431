/*
 * Shows a full-screen transparent dialog with a live compass and the device's current position.
 * Compass readings arrive through onCompassChanged while the sensor is registered between onStart
 * and onStop, and they rotate the needle layout, degree marks, red arc and direction label.
 * Location data comes from the LocationViewModel's LiveData, observed from onActivityCreated, and
 * updateLocation writes it into the altitude, accuracy, coordinate and address texts and sets up
 * the share button. The formatters and sensor are set in onCreate and the views are bound in
 * onCreateView, so both exist before either callback path runs.
 */
package com.zendelix.showcase.map

import android.graphics.DashPathEffect
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import compass.CompassSensor
import app.coordinates.CoordinateHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.BaseDialogFragment2
import app.extensions.formatOoiAddress
import formatting.AltitudeFormatter
import formatting.CoordinateFormatter
import formatter.DirectionFormatter
import formatting.DistanceFormatter
import formatting.TextFormatter
import java.util.Arrays
import java.util.Locale
import app.ui.MembershipGates
import permission.PermissionHelper
import app.formats.CoordinateFormat
import strings.StringTemplate as TextTemplate
import textformat.TextType
import app.viewmodel.LocationViewModel

class CompassDialog : BaseDialogFragment2(), CompassSensor.Listener {
    /**
     * Set once in onCreate; as lateinit fields, reading any of these before onCreate throws.
     */
    private lateinit var directionFormatter: DirectionFormatter
    private lateinit var coordinateFormatter: CoordinateFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var lengthFormatter: DistanceFormatter

    /**
     * Obtained per context in onCreate; this dialog registers as its listener only while started.
     */
    private lateinit var compassSensor: CompassSensor

    /**
     * Rotated opposite to the azimuth so the needle keeps pointing north while the device turns.
     */
    private var rotateLayout: ConstraintLayout? = null

    /**
     * Its arc runs from the fixed start angle to the current azimuth and is redrawn on every
     * compass update.
     */
    private var redCircle: CircleView? = null

    /**
     * Holds twelve views, the four cardinal letters and eight degree marks, all given the same
     * rotation in onCompassChanged.
     */
    private var degreeViews: java.util.ArrayList<View>? = null

    private var degreeLabel: TextView? = null

    private var altitudeView: TextView? = null
    private var addressView: TextView? = null
    private var accuracyView: TextView? = null
    private var coordinatesView: TextView? = null

    private var shareButton: StandardButton? = null
    private var closeButton: ImageButton? = null

    /**
     * Wall-clock millis of the last calibration toast. The starting value of 0 lets the first
     * low-accuracy reading show a toast at once.
     */
    private var lastToastTime: Long = 0

    private lateinit var viewModel: LocationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, AppR.style.AppTheme_Dialog_FullscreenTransparent)

        compassSensor = CompassSensor[requireContext()]

        val textFormatter = TextFormatter[requireContext()]
        directionFormatter = textFormatter.directionFormatter()
        altitudeFormatter = textFormatter.altitudeFormatter()
        lengthFormatter = textFormatter.distanceFormatter()
        // Unlike the other three formatters, this one is built with Locale.US rather than the
        // context's default locale.
        coordinateFormatter = TextFormatter[requireContext(), Locale.US].coordinateFormatter()

        // Scoped to this dialog fragment, so the view model lives as long as the dialog.
        viewModel = ViewModelProvider(this).get(LocationViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(AppR.layout.fragment_compass_dialog, inflater, container).apply {
            // rotating compass needle
            rotateLayout = findView(AppR.id.compass_rotate_layout)
            val needle: ImageView = findView(AppR.id.compass_needle)

            redCircle = findView(AppR.id.compass_circle_red)
            // All ring radii, strokes and dashes scale with the needle drawable's height. For
            // example, a height of 160 gives a dash of about 3.56, an outer radius of 164.8 and a
            // middle radius of 162.4.
            val height = needle.drawable.intrinsicHeight.toFloat()
            val dash = height / 45
            val greaterRadius = height * 1.03f

            val mediumRadius = height * 1.015f

            // The arc starts at 270 degrees, and onCompassChanged supplies its end angle.
            redCircle?.setColor(255, 255, 27, 27)
            redCircle?.setCircleRadius(greaterRadius)
            redCircle?.setCircleStart(270f)
            redCircle?.setStrokeWidth(height / 16)

            // dashed circle (small)
            val gap = ((greaterRadius * 2 * Math.PI / 40) - dash).toFloat()
            val slowMovingCircle: CircleView = findView(AppR.id.compass_circle_small)
            slowMovingCircle.setColor(255, 200, 200, 200)
            slowMovingCircle.setCircleRadius(greaterRadius)
            slowMovingCircle.setStrokeWidth(height / 16)
            slowMovingCircle.setDash(DashPathEffect(floatArrayOf(dash, gap), 0f))

            // dashed circle (medium)
            val middleGap = ((mediumRadius * 2 * Math.PI / 8) - dash).toFloat()
            val staticCircle: CircleView = findView(AppR.id.compass_circle_middle)
            staticCircle.setColor(255, 255, 255, 255)
            staticCircle.setCircleRadius(mediumRadius)
            staticCircle.setStrokeWidth(height / 11)
            staticCircle.setDash(DashPathEffect(floatArrayOf(dash, middleGap), 0f))

            // dashed circle (large)
            val largeGap = ((height * 2 * Math.PI / 4) - dash).toFloat()
            val fastMovingCircle: CircleView = findView(AppR.id.compass_circle_big)
            fastMovingCircle.setColor(255, 255, 255, 255)
            fastMovingCircle.setCircleRadius(height)
            fastMovingCircle.setStrokeWidth(height / 8)
            fastMovingCircle.setDash(DashPathEffect(floatArrayOf(dash, largeGap), 0f))

            degreeLabel = findView(AppR.id.compass_degree_label)
            altitudeView = findView(AppR.id.location_altitude)
            addressView = findView(AppR.id.location_address)
            accuracyView = findView(AppR.id.location_accuracy)
            coordinatesView = findView(AppR.id.location_coordinates)
            shareButton = findView(AppR.id.location_btn_share)

            // Order does not matter here, because every entry receives the identical rotation.
            degreeViews = ArrayList<View>(
                Arrays.asList<View>(
                    findView(AppR.id.compass_north), findView(AppR.id.compass_east),
                    findView(AppR.id.compass_south), findView(AppR.id.compass_west),
                    findView(AppR.id.compass_degree_0), findView(AppR.id.compass_degree_45),
                    findView(AppR.id.compass_degree_90), findView(AppR.id.compass_degree_135),
                    findView(AppR.id.compass_degree_180), findView(AppR.id.compass_degree_225),
                    findView(AppR.id.compass_degree_270), findView(AppR.id.compass_degree_315)
                )
            )

            // the touch guard swallows every touch
            findView<View>(AppR.id.view_touch_guard).setOnTouchListener(object : View.OnTouchListener {
                // Returning true marks each event as handled, so touches go no further than this
                // view.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // consume all touch events
                    return true
                }
            })

            // The close button is optional in the layout. The field and the dismiss listener are
            // set only when the view is found.
            findView<ImageButton>(AppR.id.button_close)?.run {
                closeButton = this
                setOnClickListener { dismiss() }
            }
        }.view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results are passed straight to PermissionHelper; this dialog takes no action
        // on them itself.
        PermissionHelper.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // start listening to compass updates
        compassSensor.register(this)
    }

    /**
     * Unregistering before super.onStop stops sensor callbacks from arriving while the dialog is
     * hidden.
     */
    override fun onStop() {
        // stop listening to compass updates
        compassSensor.unregister(this)

        super.onStop()
    }

    /**
     * A null emission is ignored, which leaves the texts from the previous location on screen.
     */
    private fun updateLocation(info: LocationViewModel.LocationInfo?) {
        if (info == null) {
            return
        }
        val location = info.location

        altitudeView?.run {
            // The altitude part becomes a dash when the fix carries no altitude, and it is then
            // placed into the "my position" template.
            text = TextTemplate.from(requireContext(), R.string.my_position).fill(
                if (location.hasAltitude()) TextTemplate.from(requireContext(), R.string.meter_above_sealevel)
                    .fill(altitudeFormatter.format(location.altitude)).build()
                else getString(R.string.text_dash)
            ).build()
        }

        accuracyView?.run {
            // Accuracy is shown only when the fix has both accuracy and altitude and the accuracy
            // is below 1000. For example, an accuracy of 1200 shows a dash.
            text = when {
                location.hasAccuracy() && location.hasAltitude() && location.accuracy < 1000 ->
                    TextTemplate.from(requireContext(), R.string.gps_accuracy_info)
                        .fill(String.format(lengthFormatter.format(location.accuracy).text())).build()

                else -> getString(R.string.text_dash)
            }
        }

        // Builds one "title value" line per coordinate entry, joined by newlines.
        var coordinatesString = info.coordinates.joinToString(separator = "\n") {
            "${it.title} ${it.value}"
        }

        // Everything below runs in the user callback. For pro users, the captured coordinate
        // string is replaced by the output of CoordinateHelper before it is displayed and shared.
        MembershipGates.observeUser(this) { user ->
            if (user?.membership?.isProUser == true) {
                coordinatesString = CoordinateHelper.buildCoordinateText(requireContext(), coordinatesString, location)
            }

            coordinatesView?.text = coordinatesString
            // The content description always uses the geographic format of the raw latitude and
            // longitude, whatever text is displayed.
            coordinatesView?.contentDescription = coordinateFormatter
                .fromLatLng(location.latitude, location.longitude)
                .convert(CoordinateFormat.GEOGRAPHIC)
                .format()

            // INVISIBLE keeps the view's space in the layout. The view becomes visible only when a
            // non-blank address was formatted.
            addressView?.visibility = View.INVISIBLE

            // The trailing newline puts the address above the coordinates in the shared text.
            val addressString = info.geoAddress
                ?.let { ooiAddress ->
                    ooiAddress.formatOoiAddress().let {
                        "$it\n"
                    }
                }

            if (!addressString.isNullOrBlank()) {
                addressView?.visibility = View.VISIBLE
                addressView?.text = addressString
            }

            // A search start is tracked each time this callback runs. The click handler tracks the
            // end and shares the address, or nothing when it is null, followed by the coordinates.
            Analytics.trackSearchStart()
            shareButton?.setOnClickListener {
                Analytics.trackSearchEnd()
                startActivity(
                    IntentFactory.createShareTextIntent(
                        requireContext(),
                        "${addressString ?: ""}$coordinatesString",
                        getString(com.zendelix.skyline.R.string.coordinates)
                    )
                )
            }
        }
    }

    /**
     * Each reading applies opposite rotations. For an azimuth of 90, the needle layout turns to
     * -90 while the degree marks turn to 90.
     */
    override fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        // needle counter rotation
        rotateLayout?.run { rotation = -azimuth.toFloat() }

        // degree marks alignment to compass orientation
        degreeViews?.forEach { it.rotation = azimuth.toFloat() }

        degreeLabel?.run {
            text = directionFormatter.format(azimuth).text()
            // The same azimuth is formatted twice: once for the visible text and once for the
            // accessibility label.
            contentDescription = directionFormatter.format(azimuth).textFor(TextType.ACCESSIBILITY_LABEL)
        }
        redCircle?.run {
            // invalidate forces the custom circle view to redraw with the new end angle.
            setCircleEnd(azimuth.toFloat())
            invalidate()
        }

        // Low accuracy or no contact asks the user to calibrate. The check limits the toast to
        // once per 120000 ms, that is 2·60·1000.
        if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ||
            accuracy == SensorManager.SENSOR_STATUS_NO_CONTACT) {
            // show toast at most every two minutes
            if (System.currentTimeMillis() - lastToastTime > 2 * 60 * 1000) {
                lastToastTime = System.currentTimeMillis()
                Toast.makeText(requireContext(), R.string.compass_calibrate_description, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * The view already exists here, so observing with viewLifecycleOwner ties location updates to
     * the view's lifetime.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The permission is requested before observing. The result comes back through
        // onRequestPermissionsResult.
        PermissionHelper.requestLocationPermission(this)

        viewModel.getLocationInfo().observe(viewLifecycleOwner) { info -> updateLocation(info) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CompassDialog {
            return CompassDialog()
        }
    }
}

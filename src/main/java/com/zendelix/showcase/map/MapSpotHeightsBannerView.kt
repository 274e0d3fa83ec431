/*
 * Shows details for a chosen map spot: its coordinates, its straight-line distance from the
 * device's last known location, its elevation, and the elevation difference with an up, down or
 * equal icon. The init block inflates the layout, caches the text and image views, takes three
 * formatters from one formatter set and initialises the shared elevation source. updateDistance is
 * the entry point. It writes the coordinates and distance right away, then calls updateHeight.
 * updateHeight looks up elevations on the IO dispatcher through getHeightData, inside the hosting
 * fragment's view lifecycle scope, and writes the results on the main thread.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.findFragment
import androidx.lifecycle.lifecycleScope
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.BaseFragment
import app.coordinates.CoordinateHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R
import elevation.ElevationSource
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import app.extensions.toLocation
import formatting.AltitudeFormatter
import formatting.CoordinateFormatter
import formatting.DistanceFormatter
import formatting.TextFormatter as FormatterSet
import positioning.LocationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import text.LocaleHolder
import app.ui.MembershipGates
import kotlin.math.abs

class MapSpotHeightsBannerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var coordinatesText: TextView
    private var distanceText: TextView
    private var altitudeText: TextView
    private var altitudeDifferenceText: TextView
    private var altitudeDifferenceImage: ImageView
    private var altitudeFormatter: AltitudeFormatter
    private var coordinateFormatter: CoordinateFormatter

    private lateinit var elevationSource: ElevationSource

    private lateinit var distanceFormatter: DistanceFormatter

    init {
        inflate(context, R.layout.view_map_spot_height, this)
        coordinatesText =
            findViewById(R.id.coordinates_text)
        distanceText =
            findViewById(R.id.distance_text)
        altitudeText = findViewById(R.id.altitude_text)
        altitudeDifferenceText =
            findViewById(R.id.altitude_difference_text)
        altitudeDifferenceImage =
            findViewById(R.id.altitude_difference_image)
        with(FormatterSet.create(context)) {
            this@MapSpotHeightsBannerView.distanceFormatter = distance()
            this@MapSpotHeightsBannerView.altitudeFormatter = altitude()
            this@MapSpotHeightsBannerView.coordinateFormatter = coordinates()
        }

        // Uses the shared instance and initialises it with the application context each time a
        // banner is constructed.
        elevationSource = ElevationSource.getInstance().apply { initialize(context.applicationContext) }
    }

    /**
     * Returns the first location's elevation and that elevation minus the second's, truncated
     * toward zero. Example: 350.7 minus 120.2 gives 230.5, which becomes 230, and -45.9 becomes
     * -45. A NaN result converts to 0.
     */
    private suspend fun getHeightData(
        location: Location, destinationLocation: Location
    ): Pair<Double, Int> = withContext(Dispatchers.IO) {
        val altitude = elevationSource.getElevation(location, true)

        val altitudeDifference = (altitude - elevationSource.getElevation(destinationLocation, true)).toInt()

        Pair(altitude, altitudeDifference)
    }

    fun updateDistance(fragment: BaseFragment, newLocation: ApiLocation) {
        val currentLocation = LocationProvider.getLastLocation(context)?.toApiLocation()

        if (currentLocation != null && newLocation.isValid() && currentLocation.isValid()) {
            var items: List<CoordinatesItem> = newLocation.toCoordinatesItems(context)
            // When the callback reports true, the coordinate list is swapped for the expanded one
            // and the label is rewritten. Because the lambda writes the captured variable, a
            // synchronous callback also changes what the next line shows.
            MembershipGates.observeProPresence(fragment) {
                if (it) {
                    items = CoordinateHelper.collectCoordinateItems(context, items, newLocation)
                    coordinatesText.setText(items.firstOrNull()?.value)
                }
            }
            // Shows the first entry right away, so the label is filled even if the callback never
            // reports true or reports later.
            coordinatesText.setText(items.firstOrNull()?.value)

            // distanceBetween writes the distance in metres into index 0. A one-element array
            // receives no bearings.
            val results = FloatArray(1)
            Location.distanceBetween(
                currentLocation.latitude, currentLocation.longitude,
                newLocation.latitude, newLocation.longitude, results
            )
            distanceText.text = distanceFormatter.formatDistance(results[0]).toText(LocaleHolder.current())

            updateHeight(newLocation, currentLocation)
        }
    }

    fun updateHeight(
        newLocation: ApiLocation,
        currentLocation: ApiLocation
    ) {
        // findFragment needs this view to sit inside a fragment. lifecycleScope cancels the lookup
        // when the owner's lifecycle is destroyed, so no result is written to a destroyed view.
        findFragment<BaseFragment>().safeViewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The spot is passed first, so a positive difference means the spot lies higher than
            // the device.
            getHeightData(newLocation.toLocation(), currentLocation.toLocation()).let { (altitude, altiDiff) ->
                if (altitude.isNaN()) {
                    altitudeText.setText("?")
                    altitudeDifferenceText.setText("?")
                } else {
                    altitudeText.text = altitudeFormatter.formatAltitude(altitude).toText(LocaleHolder.current())
                    // The sign is dropped here because the direction is shown by the icon below.
                    altitudeDifferenceText.text = altitudeFormatter.formatDifference(abs(altiDiff)).toText(LocaleHolder.current())
                }

                altitudeDifferenceImage.setImageResource(when {
                    altiDiff == 0 -> R.drawable.ic_equal
                    altiDiff > 0 -> R.drawable.ic_caret_up
                    else -> R.drawable.ic_caret_down
                })
            }
        }
    }
}

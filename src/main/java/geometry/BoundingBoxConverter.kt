package geometry

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.BoundingBox
import geocoding.GeoBounds
import geocoding.LocationFactory

/**
 * Converts the SDK's [BoundingBox] into the bounds the geo utilities measure (e.g. its area with
 * [geocoding.GeoUtils.getBoundsArea]).
 */
object BoundingBoxConverter {

    private val locationFactory = object : LocationFactory {
        override fun createLocation(latitude: Double, longitude: Double): Location {
            val location = Location("")
            location.latitude = latitude
            location.longitude = longitude
            return location
        }
    }

    @JvmStatic
    fun toBounds(boundingBox: BoundingBox): GeoBounds {
        return GeoBounds(
            locationFactory,
            boundingBox.latNorth,
            boundingBox.latSouth,
            boundingBox.lonEast,
            boundingBox.lonWest
        )
    }

    /** The map's visible bounds as the geometry the geo utilities measure. */
    @JvmStatic
    fun toGeometry(bounds: LatLngBounds): GeoBounds {
        return GeoBounds(locationFactory, bounds.latNorth, bounds.latSouth, bounds.lonEast, bounds.lonWest)
    }

    /** The map bounds around all [boundingBoxes]; null when there are none. */
    @JvmStatic
    fun toLatLngBounds(boundingBoxes: List<BoundingBox>): LatLngBounds? {
        if (boundingBoxes.isEmpty()) {
            return null
        }
        val builder = LatLngBounds.Builder()
        for (box in boundingBoxes) {
            builder.include(LatLng(box.latNorth, box.lonEast))
            builder.include(LatLng(box.latSouth, box.lonWest))
        }
        return builder.build()
    }
}

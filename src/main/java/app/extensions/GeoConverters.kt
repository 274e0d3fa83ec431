/*
 * Converts between geocoder, map, SDK and platform location types, and turns a location into
 * titled coordinate items. Most Location functions convert to ApiLocation first and delegate to
 * its version, so the ApiLocation versions hold the logic. Decimal, DMS and UTM items are always
 * built. A Swiss, British or Irish grid item is built only when the point lies in that grid's box.
 * It is also dropped unless its converted string splits into enough parts and parses back through
 * GridConverter; otherwise the result is null.
 */
package app.extensions

import android.content.Context
import android.location.Location
import formatting.TextFormatter
import app.formats.CoordinateFormat
import app.grids.GridConverter
import app.coordinates.CoordinateHelper
import app.util.LocationUtils.locationToTimeZoneString
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geocoding.GeocodedAddress
import java.util.Locale

/**
 * Street and house number are joined with a space and trimmed, so street "Main" with no house
 * number gives "Main". A null street leaves the street address null whatever the house number.
 */
fun GeocodedAddress.toAddress(): Address {
    return Address.builder()
        .country(country)
        .withCounty(county)
        .withState(state)
        .town(town)
        .zipcode(zipCode)
        .streetAddress(street?.let { "$it ${houseNumber ?: ""}".trim() })
        .withTitle(title)
        .build()
}

/** Drops the altitude. */
fun LatLng.toApiLocation() = ApiLocation(latitude, longitude)

/**
 * Only latitude and longitude are copied; altitude is dropped.
 */
fun Location.toLatLng() = LatLng(latitude, longitude)

/**
 * Altitude is passed on only when hasAltitude reports one.
 */
fun ApiLocation.asLatLng(): LatLng {
    return if (hasAltitude()) LatLng(latitude, longitude, altitude)
    else LatLng(latitude, longitude)
}


/**
 * Both corners go through LatLng.toApiLocation, so the box carries no altitude.
 */
fun LatLngBounds.toBoundingBox(): BoundingBox = BoundingBox.builder()
    .northEast(northEast.toApiLocation())
    .southWest(southWest.toApiLocation())
    .build()

/**
 * Including both corners gives bounds spanning exactly these two points.
 */
fun BoundingBox.toLatLngBounds(): LatLngBounds = LatLngBounds.Builder()
    .include(northEast.asLatLng())
    .include(southWest.asLatLng())
    .build()

/**
 * Altitude is set only when present, so a location without one is left without an altitude.
 */
fun ApiLocation.toLocation(): Location {
    return Location("").also { targetLocation ->
        targetLocation.latitude = latitude
        targetLocation.longitude = longitude

        if (hasAltitude()) {
            targetLocation.altitude = altitude
        }
    }
}

/**
 * A missing altitude is passed to ApiLocation as Double.NaN.
 */
fun Location.toApiLocation(): ApiLocation {
    return ApiLocation(
        latitude,
        longitude, if (hasAltitude()) altitude else Double.NaN
    )
}

fun ApiLocation.toPoint(): Point = Point.builder().coordinates(this).build()

/**
 * Mirrors ApiLocation.toLocation, reading the address's own coordinates.
 */
fun GeocodedAddress.toLocation(): Location {
    val targetLocation = Location("")
    targetLocation.latitude = latitude
    targetLocation.longitude = longitude

    if (hasAltitude()) {
        targetLocation.altitude = altitude
    }

    return targetLocation
}

/**
 * Gives one "title value" line per item, so three lines for DD, DMS and UTM, joined by
 * lineSeparator.
 */
fun Location.formatCoordinates(context: Context, lineSeparator: String): String {
    return toCoordinatesItems(context).joinToString(separator = lineSeparator) { coordinatesItem ->
        "${coordinatesItem.title} ${coordinatesItem.value}"
    }
}

@Suppress("unused")
fun ApiLocation.toCoordinateString(context: Context): String {
    return TextFormatter.create(context).coordinates()
        .fromLatLng(latitude, longitude)
        .format()
}

/**
 * context is not used; items are joined exactly as in Location.formatCoordinates.
 */
fun List<CoordinatesItem>.formatCoordinates(context: Context, lineSeparator: String): String {
    return joinToString(separator = lineSeparator) { coordinatesItem ->
        "${coordinatesItem.title} ${coordinatesItem.value}"
    }
}

fun Location.toCoordinatesItems(context: Context): List<CoordinatesItem> {
    return toApiLocation().toCoordinatesItems(context)
}

/**
 * The formatter is created with Locale.US rather than the device locale.
 */
fun ApiLocation.toCoordinatesItems(context: Context): List<CoordinatesItem> {
    val coordinates = TextFormatter
        .create(context, Locale.US)
        .coordinates()
        .fromLatLng(latitude, longitude)

    // The list always has three items, in the order DD, DMS, UTM.
    return listOf(
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_dd))
            .value(coordinates.convert(CoordinateFormat.DECIMAL).formatDecimal())
            .type(CoordinatesItem.Type.DD)
            .build(),
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_dms))
            .value(coordinates.convert(CoordinateFormat.GEOGRAPHIC).format())
            .type(CoordinatesItem.Type.DMS)
            .build(),
        CoordinatesItem.builder()
            .title(context.getString(R.string.coordinates_utm))
            .value(coordinates.convert(CoordinateFormat.UTM).format())
            .type(CoordinatesItem.Type.UTM)
            .build()
    )
}

fun Location.toSwissGridCoordinates(context: Context): CoordinatesItem? {
    return toApiLocation().toSwissGridCoordinates(context)
}

fun ApiLocation.toSwissGridCoordinates(context: Context): CoordinatesItem? {
    // A box test runs before converting, e.g. latitude 46.95, longitude 7.44 passes.
    if (longitude in 5.955894..10.49238 && latitude in 45.817792..47.808381) {
        val coordinates = GridConverter.latLngToSwissGrid(latitude, longitude)
        // Parts 1, 2, 4 and 5 are read below, so fewer than six parts return null.
        val coordinateParts = CoordinateHelper.splitCoordinate(coordinates)
        if (coordinateParts.size < 6) {
            return null
        }
        // The item is built only when the converted string parses back through parseSwissGrid.
        if (GridConverter.parseSwissGrid(
                coordinateParts[1],
                coordinateParts[2],
                coordinateParts[4],
                coordinateParts[5]
            ) != null
        ) {
            // coordinates are in swiss grid bounds
            return CoordinatesItem.builder()
                .title(context.getString(R.string.coordinates_swissgrid_abbreviation))
                .type(CoordinatesItem.Type.from("swiss"))
                .value(coordinates)
                .build()
        }
    }
    // Reached when the point is outside the box or parsing failed.
    return null
}

fun Location.toBritishGridCoordinates(context: Context): CoordinatesItem? {
    // context is not passed on; the British item uses the fixed title "BNG".
    return toApiLocation().toBritishGridCoordinates()
}

fun ApiLocation.toBritishGridCoordinates(): CoordinatesItem? {
    // Points in both boxes, e.g. latitude 54.6, longitude -5.9, get null here and an item from
    // toIrishGridCoordinates instead.
    if (isInBritishGridBounds() && isInIrishGridBounds().not()) {
        val coordinates = GridConverter.latLngToBritishGrid(latitude, longitude)
        // Splitting on single spaces must give at least three parts, which go to parseBritishGrid.
        val coordinateParts = coordinates.split(" ")
        if (coordinateParts.size < 3) {
            return null
        }
        if (GridConverter.parseBritishGrid(
                coordinateParts[0],
                coordinateParts[1],
                coordinateParts[2]
            ) != null
        ) {
            // coordinates are in long & short british grid bounds
            return CoordinatesItem.builder()
                .title("BNG")
                .type(CoordinatesItem.Type.from("british"))
                .value(coordinates)
                .build()
        }
    }
    return null
}

fun Location.toIrishGridCoordinates(context: Context): CoordinatesItem? {
    return toApiLocation().toIrishGridCoordinates(context)
}

/**
 * Unlike the British check, the Irish box alone decides, so overlapping points land here.
 */
fun ApiLocation.toIrishGridCoordinates(context: Context): CoordinatesItem? {
    if (isInIrishGridBounds()) {
        val coordinates = GridConverter.latLngToIrishGrid(latitude, longitude)
        val coordinateParts = coordinates.split(" ")
        if (coordinateParts.size < 3) {
            return null
        }
        // The item is kept only when the three parts parse back as Irish grid.
        if (GridConverter.parseIrishGrid(
                coordinateParts[0],
                coordinateParts[1],
                coordinateParts[2]
            ) != null
        ) {
            // coordinates are in long & short irish grid bounds
            return CoordinatesItem.builder()
                .title(context.getString(R.string.coordinates_IG_abbreviation))
                .type(CoordinatesItem.Type.from("osigrid"))
                .value(coordinates)
                .build()
        }
    }
    return null
}

/**
 * Kotlin ranges are closed, so points exactly on an edge count as inside.
 */
fun ApiLocation.isInBritishGridBounds(): Boolean {
    return longitude in -8.820011..1.999991 && latitude in 49.789998..61.099999
}

fun ApiLocation.isInIrishGridBounds(): Boolean {
    return longitude in -10.56..-5.34 && latitude in 51.39..55.43
}

fun Location.timeZoneId(): String {
    return locationToTimeZoneString(this)
}

/**
 * Converts to Location first to reuse the Location lookup.
 */
fun ApiLocation.timeZoneId(): String {
    return toLocation().timeZoneId()
}

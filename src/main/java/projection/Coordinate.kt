package projection

/**
 * A point as x and y: longitude and latitude in degrees for WGS 84 (EPSG:4326), or easting and
 * northing in metres for a projected grid such as the British, Irish or Swiss grid.
 * [longitude] and [latitude] read x and y with their WGS 84 meaning.
 */
data class Coordinate(val x: Double, val y: Double) {

    val longitude: Double
        get() = x

    val latitude: Double
        get() = y
}

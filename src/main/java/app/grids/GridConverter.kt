package app.grids

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import projection.Coordinate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Converts WGS 84 positions to the national grids (Swiss LV95, British National Grid, Irish Grid) and back.
 * The latLngTo* functions give the grid text as shown to the user; the parse* functions read the parts of
 * such a text and give the full easting and northing in metres, or null when the parts are no valid grid
 * reference.
 */
object GridConverter {

    private val crsFactory = CRSFactory()
    private val transformFactory = CoordinateTransformFactory()

    private val wgs84: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs")
    }

    /** EPSG:2056, CH1903+ / LV95. */
    private val swissGrid: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "EPSG:2056",
            "+proj=somerc +lat_0=46.95240555555556 +lon_0=7.439583333333333 +k_0=1 +x_0=2600000 +y_0=1200000 " +
                "+ellps=bessel +towgs84=674.374,15.056,405.346,0,0,0,0 +units=m +no_defs"
        )
    }

    /** EPSG:27700, OSGB 1936 / British National Grid. */
    private val britishGrid: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "EPSG:27700",
            "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +ellps=airy " +
                "+towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489 +units=m +no_defs"
        )
    }

    /** EPSG:29903, TM75 / Irish Grid. */
    private val irishGrid: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "EPSG:29903",
            "+proj=tmerc +lat_0=53.5 +lon_0=-8 +k=1.000035 +x_0=200000 +y_0=250000 +ellps=mod_airy " +
                "+towgs84=482.5,-130.6,564.6,-1.042,-0.214,-0.631,8.15 +units=m +no_defs"
        )
    }

    /** Irish grid squares, 100 km each, row by row from the north-west; I is not used. */
    private const val IRISH_LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ"

    private fun project(target: CoordinateReferenceSystem, latitude: Double, longitude: Double): ProjCoordinate {
        val result = ProjCoordinate()
        transformFactory.createTransform(wgs84, target).transform(ProjCoordinate(longitude, latitude), result)
        return result
    }

    /** WGS 84 to LV95, e.g. "2'600'000 E 1'200'000 N". */
    fun latLngToSwissGrid(latitude: Double, longitude: Double): String {
        val point = project(swissGrid, latitude, longitude)
        return "${groupThousands(Math.round(point.x))} E ${groupThousands(Math.round(point.y))} N"
    }

    /**
     * LV95 from its digit groups, e.g. "600", "000", "200", "000" for 2'600'000 / 1'200'000. Null when a
     * group is no number or the position is outside the LV95 area.
     */
    fun parseSwissGrid(east1: String, east2: String, north1: String, north2: String): Pair<Double, Double>? {
        val e1 = east1.trim().toIntOrNull() ?: return null
        val e2 = east2.trim().toIntOrNull() ?: return null
        val n1 = north1.trim().toIntOrNull() ?: return null
        val n2 = north2.trim().toIntOrNull() ?: return null
        if (e1 !in 0..999 || e2 !in 0..999 || n1 !in 0..999 || n2 !in 0..999) {
            return null
        }
        val easting = 2_000_000.0 + e1 * 1000 + e2
        val northing = 1_000_000.0 + n1 * 1000 + n2
        if (easting !in 2_485_000.0..2_834_000.0 || northing !in 1_075_000.0..1_296_000.0) {
            return null
        }
        return easting to northing
    }

    /** WGS 84 to the British National Grid, e.g. "TQ 30000 80000". */
    fun latLngToBritishGrid(latitude: Double, longitude: Double): String {
        val point = project(britishGrid, latitude, longitude)
        val easting = floor(point.x).toLong()
        val northing = floor(point.y).toLong()
        if (easting !in 0 until 700_000 || northing !in 0 until 1_300_000) {
            return "$easting $northing"
        }
        val e100k = (easting / 100_000).toInt()
        val n100k = (northing / 100_000).toInt()
        var l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5
        var l2 = (19 - n100k) * 5 % 25 + e100k % 5
        if (l1 > 7) l1++
        if (l2 > 7) l2++
        val letters = "${'A' + l1}${'A' + l2}"
        return String.format(Locale.US, "%s %05d %05d", letters, easting % 100_000, northing % 100_000)
    }

    /** British National Grid from square letters, easting and northing, e.g. "TQ", "30000", "80000". */
    fun parseBritishGrid(letters: String, easting: String, northing: String): Pair<Double, Double>? {
        val square = letters.trim().uppercase(Locale.US)
        if (square.length != 2 || square.any { it !in 'A'..'Z' || it == 'I' }) {
            return null
        }
        val e = parseDigits(easting) ?: return null
        val n = parseDigits(northing) ?: return null
        var l1 = square[0] - 'A'
        var l2 = square[1] - 'A'
        if (l1 > 7) l1--
        if (l2 > 7) l2--
        val e100k = ((l1 - 2) % 5) * 5 + l2 % 5
        val n100k = (19 - (l1 / 5) * 5) - l2 / 5
        if (e100k !in 0..6 || n100k !in 0..12) {
            return null
        }
        return (e100k * 100_000.0 + e) to (n100k * 100_000.0 + n)
    }

    /** WGS 84 to the Irish Grid, e.g. "O 15000 34000". */
    fun latLngToIrishGrid(latitude: Double, longitude: Double): String {
        val point = project(irishGrid, latitude, longitude)
        val easting = floor(point.x).toLong()
        val northing = floor(point.y).toLong()
        if (easting !in 0 until 500_000 || northing !in 0 until 500_000) {
            return "$easting $northing"
        }
        val letter = IRISH_LETTERS[(4 - (northing / 100_000).toInt()) * 5 + (easting / 100_000).toInt()]
        return String.format(Locale.US, "%s %05d %05d", letter, easting % 100_000, northing % 100_000)
    }

    /** Irish Grid from square letter, easting and northing, e.g. "O", "15000", "34000". */
    fun parseIrishGrid(letter: String, easting: String, northing: String): Pair<Double, Double>? {
        val square = letter.trim().uppercase(Locale.US)
        if (square.length != 1) {
            return null
        }
        val index = IRISH_LETTERS.indexOf(square[0])
        if (index < 0) {
            return null
        }
        val e = parseDigits(easting) ?: return null
        val n = parseDigits(northing) ?: return null
        return ((index % 5) * 100_000.0 + e) to ((4 - index / 5) * 100_000.0 + n)
    }

    /**
     * Easting or northing within a 100 km square. Fewer than five digits are the leading ones of a
     * shorter reference ("123" is 12300 m).
     */
    private fun parseDigits(digits: String): Double? {
        val text = digits.trim()
        if (text.isEmpty() || text.length > 5 || text.any { !it.isDigit() }) {
            return null
        }
        return text.padEnd(5, '0').toDouble()
    }

    /**
     * A position from degrees, minutes and seconds, each list as [degrees, minutes, seconds]. The
     * sign of the degrees gives the hemisphere (negative for south and west, -0.0 included). Null
     * when a list is incomplete or the position is outside the latitude and longitude range.
     */
    fun fromDms(latitude: List<Double>, longitude: List<Double>): Coordinate? {
        val lat = dmsToDegrees(latitude) ?: return null
        val lon = dmsToDegrees(longitude) ?: return null
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return null
        }
        return Coordinate(lon, lat)
    }

    private fun dmsToDegrees(dms: List<Double>): Double? {
        if (dms.size < 3 || dms.any { it.isNaN() }) {
            return null
        }
        return Math.copySign(abs(dms[0]) + dms[1] / 60.0 + dms[2] / 3600.0, dms[0])
    }

    /** LV95 easting and northing (EPSG:2056) from the digit groups, see [parseSwissGrid]. */
    fun fromSwissGrid(east1: String, east2: String, north1: String, north2: String): Coordinate? =
        parseSwissGrid(east1, east2, north1, north2)?.let { Coordinate(it.first, it.second) }

    /** British National Grid easting and northing (EPSG:27700) from a grid reference, see [parseBritishGrid]. */
    fun toCoordinate(letters: String, easting: String, northing: String): Coordinate? =
        parseBritishGrid(letters, easting, northing)?.let { Coordinate(it.first, it.second) }

    /** Irish Grid easting and northing (EPSG:29903) from a grid reference, see [parseIrishGrid]. */
    fun fromIrishGrid(prefix: String?, easting: String?, northing: String?): Coordinate? {
        if (prefix == null || easting == null || northing == null) {
            return null
        }
        return parseIrishGrid(prefix, easting, northing)?.let { Coordinate(it.first, it.second) }
    }

    /** A point from easting and northing in metres, e.g. of a UTM zone. Null when one is no number. */
    fun toPoint(easting: String, northing: String): Coordinate? {
        val x = easting.trim().toDoubleOrNull() ?: return null
        val y = northing.trim().toDoubleOrNull() ?: return null
        return Coordinate(x, y)
    }

    /**
     * The WGS 84 UTM system of a zone with latitude band, e.g. "32T" gives "EPSG:32632" and "33H"
     * (bands C to M are south of the equator) gives "EPSG:32733".
     */
    fun utmZoneToCrs(zone: String): String {
        val text = zone.trim().uppercase(Locale.US)
        val number = text.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        val band = text.dropWhile { it.isDigit() }.firstOrNull()
        val south = band != null && band < 'N'
        return String.format(Locale.US, "EPSG:%d", (if (south) 32700 else 32600) + number)
    }

    /**
     * [coordinate] from one system to another, each named by its EPSG code ("EPSG:4326", "EPSG:2056",
     * "EPSG:27700", "EPSG:29903" and the WGS 84 UTM zones "EPSG:326xx"/"EPSG:327xx"). Geographic
     * systems take x as longitude and y as latitude. Null for a null coordinate, an unknown system
     * or a point the transformation cannot handle.
     */
    fun transform(coordinate: Coordinate?, sourceProjection: String, targetProjection: String): Coordinate? {
        if (coordinate == null) {
            return null
        }
        val source = crsForName(sourceProjection) ?: return null
        val target = crsForName(targetProjection) ?: return null
        return try {
            val result = ProjCoordinate()
            transformFactory.createTransform(source, target).transform(ProjCoordinate(coordinate.x, coordinate.y), result)
            if (result.x.isNaN() || result.y.isNaN()) null else Coordinate(result.x, result.y)
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun crsForName(name: String): CoordinateReferenceSystem? {
        val code = name.trim().uppercase(Locale.US)
        return when (code) {
            "EPSG:4326" -> wgs84
            "EPSG:2056" -> swissGrid
            "EPSG:27700" -> britishGrid
            "EPSG:29903" -> irishGrid
            else -> {
                val utm = Regex("^EPSG:32([67])(\\d{2})$").find(code) ?: return null
                val zone = utm.groupValues[2].toInt()
                if (zone !in 1..60) {
                    return null
                }
                val south = utm.groupValues[1] == "7"
                crsFactory.createFromParameters(
                    code,
                    "+proj=utm +zone=$zone${if (south) " +south" else ""} +datum=WGS84 +units=m +no_defs"
                )
            }
        }
    }

    private fun groupThousands(value: Long): String =
        String.format(Locale.US, "%,d", value).replace(',', '\'')
}

package com.zendelix.sdk.objects.map

import androidx.annotation.Keep
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.util.regex.Pattern
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * This class represents the position of a map tile in the Google Maps tiling space.
 */
public class MapTile public constructor(
  /**
   * The X-coordinate in Google Maps tiling space
   */
  public val x: Int,
  /**
   * The Y-coordinate in Google Maps tiling space
   */
  public val y: Int,
  /**
   * The zoom level in Google Maps tiling space
   */
  public val zoom: Int
) {

  /**
   * Calculates and returns the rectangular area of the map tile.
   */
  public val boundingBox: BoundingBox
    get() {
      // Tile pixel coordinates grow to the south, so row y+1 is the tile's bottom edge. The first
      // corner is the bottom-left (south-west) one and the second the top-right (north-east) one.
      val tileSideLength = 256
      val southWestMeters = convertPixelsToMeters(
        left = x * tileSideLength.toDouble(),
        top = (y + 1) * tileSideLength.toDouble(),
        zoom = zoom,
        tileSideLength = tileSideLength
      )
      val northEastMeters = convertPixelsToMeters(
        left = (x + 1) * tileSideLength.toDouble(),
        top = y * tileSideLength.toDouble(),
        zoom = zoom,
        tileSideLength = tileSideLength
      )

      val southWest = convertPointInMetersToLatitudeLongitude(southWestMeters[0], southWestMeters[1])
      val northEast = convertPointInMetersToLatitudeLongitude(northEastMeters[0], northEastMeters[1])

      return BoundingBox.builder()
        .southWest(southWest)
        .northEast(northEast)
        .build()
    }

  /**
   * Calculates and returns the child map tile for this map tile.
   */
  public val child: MapTile
    get() = MapTile(x = x.shl(1), y = y.shl(1), zoom = zoom + 1)

  /**
   * Calculates and returns the parent map tile for this map tile.
   */
  public val parent: MapTile
    get() = MapTile(x = x.shr(1), y = y.shr(1), zoom = zoom - 1)

  override fun hashCode(): Int {
    var result = x
    result = 31 * result + y
    // Zoom is hashed through its Float bits, matching the Float comparison in equals.
    result = 31 * result + if (zoom.toFloat() != 0.0f) java.lang.Float.floatToIntBits(zoom.toFloat()) else 0
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as MapTile

    if (x != other.x) return false
    if (y != other.y) return false
    if (java.lang.Float.compare(other.zoom.toFloat(), zoom.toFloat()) != 0) return false

    return true
  }

  override fun toString(): String {
    return "MapTile{" +
            "x=" + x +
            ", y=" + y +
            ", zoom=" + zoom +
            '}'
  }

  /**
   * Calculates and returns the coordinates of the map tile center.
   *
   * @param tileSideLength the pixel side length of the tile
   */
  @JvmOverloads
  public fun centerCoordinate(tileSideLength: Int = 256): ApiLocation {
    // The tile's centre pixel is half a tile past its top-left corner. At zoom 0, tile 0/0 has
    // centre pixel 128/128, which is 0 m and gives lat 0, lon 0.
    val center = convertPixelsToMeters(
      left = (x + 0.5) * tileSideLength,
      top = (y + 0.5) * tileSideLength,
      zoom = zoom,
      tileSideLength = tileSideLength
    )

    return convertPointInMetersToLatitudeLongitude(center[0], center[1])
  }

  public companion object {

    /**
     * Can be used to extract a [MapTile](com.zendelix.sdk.objects.map.MapTile) from a map tile URL.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    public const val URL_PATTERN: String = "/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)"

    private val TILE_URL_PATTERN: Pattern = Pattern.compile(URL_PATTERN)

    /**
     * Tries to extract a [MapTile](com.zendelix.sdk.objects.map.MapTile) from the given
     * [String].
     *
     * @return A new [MapTile](com.zendelix.sdk.objects.map.MapTile) or `null` if
     * the tileUrl could not be parsed
     */
    @Keep
    @JvmStatic
    public fun from(tileUrl: String?): MapTile? {
      if (tileUrl == null)
        return null

      try {
        val matcher = TILE_URL_PATTERN.matcher(tileUrl)
        // The pattern matches anywhere in the URL and takes the first /a/b/c/t segment. The path
        // is read as /zoom/x/y: group 1 becomes zoom, group 2 x and group 3 y.
        if (matcher.find() && matcher.groupCount() >= 4) {
          val x = matcher.group(2)
            ?: throw NumberFormatException("Invalid formatted tileUrl group(2)")

          val y = matcher.group(3)
            ?: throw NumberFormatException("Invalid formatted tileUrl group(3)")

          val zoom = matcher.group(1)
            ?: throw NumberFormatException("Invalid formatted tileUrl group(1)")

          // The groups hold only digits, so parsing fails only when a number exceeds Int; that
          // case is caught and null is returned.
          return MapTile(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(zoom))
        }
      } catch (e: NumberFormatException) {
        e.printStackTrace()
      }

      return null
    }

    /**
     * Calculates and returns the tile coordinates for the given coordinate at the given zoom.
     */
    @Keep
    @JvmStatic
    public fun from(location: ApiLocation, zoom: Int): MapTile {
      // 2^zoom tiles per axis. 1 shl zoom stays positive only for zoom 0..30.
      val n = 1.shl(zoom).toDouble()
      val coordinate = normalizeCoordinate(location)

      // The normalized coordinate holds fractions in 0..1, with the Mercator y in its latitude
      // slot. Lon 0 and lat 0 at zoom 1 give 0.5 * 2, which is tile 1/1.
      return MapTile(
        x = (coordinate.longitude * n).toInt(),
        y = (coordinate.latitude * n).toInt(),
        zoom = zoom
      )
    }

    private fun convertPixelsToMeters(
      left: Double,
      top: Double,
      zoom: Int,
      tileSideLength: Int
    ): DoubleArray {
      // Half the equator length of the WGS84 sphere, about 20037508 m. Pixel 0 maps to
      // -originShift and the far edge maps to +originShift.
      val originShift = 2 * Math.PI * 6378137 / 2.0
      val metersPerPixel = metersPerPixel(zoom, tileSideLength)
      return doubleArrayOf(
        left * metersPerPixel - originShift, top * metersPerPixel - originShift
      )
    }

    private fun convertPointInMetersToLatitudeLongitude(x: Double, y: Double): ApiLocation {
      val originShift = 2 * Math.PI * 6378137 / 2.0
      val lon = (x / originShift) * 180.0
      var lat = (y / originShift) * 180.0

      // pixel y grows towards the south, so the latitude is negated
      lat = -180 / Math.PI * (2 * atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0)
      return ApiLocation(lat, lon)
    }

    private fun metersPerPixel(zoom: Int, tileSideLength: Int): Double {
      // At zoom 0 a 256 px tile spans the whole equator, about 156543 m per pixel. Each zoom level
      // halves this.
      val initialResolution = 2 * Math.PI * 6378137 / tileSideLength
      return initialResolution / 2.0.pow(zoom.toDouble())
    }

    private fun normalizeCoordinate(location: ApiLocation): ApiLocation {

      val lat = location.latitude
      var lon = location.longitude

      // Wraps the longitude into -180..180, so 190 becomes -170.
      if (lon > 180) {
        lon -= 360
      }
      lon /= 360.0
      lon += .5

      // Web Mercator y scaled to 0..1 from north to south. lat * (PI/2) / 180 is half the latitude
      // in radians.
      val y = 0.5 - ln(tan(lat * (Math.PI / 2) / 180.0 + Math.PI / 4)) / Math.PI / 2.0

      return ApiLocation(y, lon)
    }
  }
}

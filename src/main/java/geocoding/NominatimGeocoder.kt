package geocoding

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import utils.GeocodeGuard
import strings.StringUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * OpenStreetMaps Nominatim service implementation of the Geocoder interface. The second
 * parameter of the `reverseGeocode()` method is ignored.
 */
class NominatimGeocoder @JvmOverloads constructor(timeoutProvider: TimeoutProvider, context: Context? = null) : Geocoder {

  private val timeoutProvider: TimeoutProvider

  /**
   * The reverse geocoding URL: on the host that the manifest meta-data
   * `com.zendelix.showcase.reverseGeocodingServer` names (plain http), else on Nominatim's.
   */
  private val reverseUrl: String = context?.packageManager
    ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)?.metaData
    ?.getString("com.zendelix.showcase.reverseGeocodingServer")?.let { "http://$it/reverse?" }
    ?: "https://nominatim.openstreetmap.org/reverse?"

  /**
   * c'tor.
   *
   * @param context Must not be `null`. Used to get
   * the global timeout.
   */
  constructor(context: Context) : this(ContextTimeoutProvider(context), context) {}

  init {
    // The secondary constructor delegates here, so both constructors set the provider.
    this.timeoutProvider = timeoutProvider
  }

  /**
   * This method executes the reverse geocoding operation for the given latitude and longitude
   * values, returning a GeocodedAddress object for the geocoded location or `null` if an error occurs.
   *
   * @param location       Location to reverse geocode (must not be `null`) and
   * must have valid latitude/longitude values.
   * @param radiusInMeters Ignored by this service.
   * @return The address object or `null`,
   * when nothing was found (or there was an error).
   */
  override fun reverseGeocode(location: Location, radiusInMeters: Int): GeocodedAddress? {
    // Note that the parameter radiusInMeters is ignored here (see above).
    val sb = StringBuilder()
    sb.append(reverseUrl)
    sb.append("format=json&accept-language=")
    // The default locale's language code selects the language of the returned names.
    sb.append(Locale.getDefault().language)
    sb.append("&lat=")
    // StringBuilder.append(Double) uses Double.toString, which always writes a dot as the decimal
    // separator, whatever the locale.
    sb.append(location.latitude)
    sb.append("&lon=")
    sb.append(location.longitude)
    // addressdetails=1 makes the response include the "address" object that parseAddress requires.
    sb.append("&zoom=18&addressdetails=1&email=info@mail.example")
    return parseResponse(fetchResponse(sb))
  }

  /**
   * Fetches a response to a previously built Nominatim request.
   *
   * @param request Must not be `null`.
   * @return The raw bytes or `null` in case of error.
   */
  fun fetchResponse(request: StringBuilder): ByteArray? {
    try {

      val url = URL(request.toString())
      val conn = url.openConnection() as HttpURLConnection
      // Timeouts must be set before inputStream is read, because that call opens the connection.
      // Both values come from the provider on every request.
      conn.connectTimeout = timeoutProvider.getConnectTimeout()
      conn.readTimeout = timeoutProvider.getReadTimeout()
      // An HTTP error status makes this throw IOException, so the method returns null.
      val os = ByteArrayOutputStream()
      try {
        val inputStream = conn.inputStream
        try {
          IoUtils.copy(inputStream, os)
        } finally {
          IoUtils.closeQuietly(inputStream)
        }
      } finally {
        conn.disconnect()
      }
      val response = os.toByteArray()
      IoUtils.closeQuietly(os)
      return response
    } catch (e: MalformedURLException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    }


    // Reached only after a MalformedURLException or IOException.
    return null
  }

  /**
   * Parses a Nominatim reverse geocoder reponse string (in JSON format).
   *
   * @param response Some reverse geocoder response data.
   * @return The parsed and filled GeocodedAddress object.
   */
  fun parseResponse(response: ByteArray?): GeocodedAddress? {
    if (response == null) return null
    var address: GeocodedAddress? = null
    try {
      val json = String(response, Charsets.UTF_8)
      // JSONObject throws JSONException if the text is not a JSON object, and that also yields
      // null.
      address = parseAddress(JSONObject(json))
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    return address
  }

  /**
   * Parses the address part from a Nominatim reverse geocoder response (in JSON format).
   *
   * @param geocoderData Some reverse geocoder response JSONObject.
   * @return The parsed and filled GeocodedAddress object or `null` in case of an error.
   */
  fun parseAddress(geocoderData: JSONObject): GeocodedAddress? {
    try {
      // A missing "address", "lat" or "lon" throws JSONException, and the method returns null.
      // Android's getDouble also accepts a numeric string.
      val addressElem = geocoderData.getJSONObject("address")

      // Extract position of address:
      val latitude = geocoderData.getDouble("lat")
      val longitude = geocoderData.getDouble("lon")

      // Extract names of address:
      val displayName = geocoderData.optString("display_name")

      // Extract serving elements of address:
      val street = addressElem.optString("road")
      // optString returns "" for absent keys, so missing parts reach the builder as empty strings,
      // not null.
      var town: String?
      var county: String?
      val houseNumber = addressElem.optString("house_number")
      val postCode = addressElem.optString("postcode")
      // can be "hamlet", "town", "village" or "city", we take whatever is available or "" if nothing
      town = addressElem.optString("city")
      county = addressElem.optString("county")
      val state = addressElem.optString("state")
      val country = addressElem.optString("country")

      // use "town" if "city" is not available
      if (!StringUtils.hasValue(town)) {
        // The fallback order is city, town, village, hamlet. The first value StringUtils.hasValue
        // accepts wins.
        town = addressElem.optString("town")
      }
      // use "village" if "city" or "town" are not available
      if (!StringUtils.hasValue(town)) {
        town = addressElem.optString("village")
      }
      // use "hamlet" if "city", "town" or "village" are not available
      if (!StringUtils.hasValue(town)) {
        town = addressElem.optString("hamlet")
      }

      val addressBuilder = GeocodedAddress.newBuilder(latitude, longitude)

      // Take our pick of possible title elements...
      var title: String?
      val addressElements = Regex(",").split(displayName, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
      // The split drops trailing empty elements, so an empty display_name gives no elements and no
      // title.
      if (addressElements.isNotEmpty()) {
        // For "12, Main Street, Springfield" the title is "12". It is dropped below if
        // house_number is also "12".
        title = addressElements[0]

        // ...but ignore the title if it duplicates the structured address data
        if (StringUtils.hasValue(title) &&
          (!StringUtils.hasValue(houseNumber) || title != houseNumber) &&
          (!StringUtils.hasValue(street) || title != street) &&
          (!StringUtils.hasValue(town) || title != town) &&
          (!StringUtils.hasValue(postCode) || title != postCode)) {
          addressBuilder.withTitle(title)
        }
      }

      return addressBuilder
        .withCountry(country)
        .withState(state)
        .withCounty(county)
        .withZipCode(postCode)
        .withTown(town)
        .withStreet(street)
        .withHouseNumber(houseNumber)
        .build()
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    return null
  }

  /**
   * Internal Timeout-Provider implementation (currently using a global timeout for connect and read).
   */
  private class ContextTimeoutProvider(private val context: Context) : TimeoutProvider {

    /**
     * The getters call GeocodeGuard on each access, so a changed timeout applies to the next
     * request. Connect and read share the same value.
     */
    override fun getConnectTimeout(): Int = GeocodeGuard.getTimeout(context)

    override fun getReadTimeout(): Int = GeocodeGuard.getTimeout(context)

  }

}

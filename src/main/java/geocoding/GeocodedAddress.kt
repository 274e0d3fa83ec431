package geocoding

import android.location.Location

/**
 * Contains the granular address data.
 */
class GeocodedAddress    /**
 * Private c'tor.
 */
private constructor(
  /**
   * The latitude.
   */
  val latitude: Double,
  /**
   * The longitude.
   */
  val longitude: Double,
  /**
   * The altitude, `NaN`
   * means that there's no value.
   */
  val altitude: Double
) {

  /**
   * The title/descriptive name for this address.
   */
  var title: String? = null
    // Setters are private, so only the nested Builder can assign these, and only inside build().
    // Callers see the values as read-only.
    private set

  /**
   * The country name, if available.
   */
  var country: String? = null
    private set

  /**
   * The state name, if available.
   */
  var state: String? = null
    private set

  /**
   * The county, province or district name, if available.
   */
  var county: String? = null
    private set

  /**
   * The ZIP code, postcode or similar. <code>null</code>, if none was available.
   */
  var zipCode: String? = null
    private set

  /**
   * The town name, if available.
   */
  var town: String? = null
    private set

  /**
   * The street name, if available.
   */
  var street: String? = null
    private set

  /**
   * The house number, if available.
   */
  var houseNumber: String? = null
    private set

  /**
   * Condtructor that builds a GeocodedAddress object from the given Location.
   *
   * @param loc Location
   */
  constructor(loc: Location) : this(loc.latitude, loc.longitude, if (loc.hasAltitude()) loc.altitude else Double.NaN) {}

  /**
   * Tells whether the altitude if available.
   *
   * @return `true`
   * if the altitude is available and `false` otherwise.
   */
  fun hasAltitude(): Boolean {
    // NaN marks a missing altitude because Location reports 0.0 when it has none, and 0.0 is a
    // real sea-level value. isNaN is required since NaN never equals itself.
    return !altitude.isNaN()
  }

  /**
   * Checks whether the coordinate data contained in this GeocodedAddress ist valid.
   *
   * @return `true`
   * if the coordinate data is valid, and `false` otherwise.
   */
  fun isValid(): Boolean {
    // Bounds are inclusive, so 90 and -180 pass. A NaN coordinate fails every comparison and makes
    // the address invalid.
    return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
  }

  /**
   * Builder for immutable GeocodedAddress objects.
   */
  class Builder
  /**
   * C'tor.
   *
   * @param latitude  The latitude.
   * @param longitude The longitude.
   * @param altitude  The altitude.
   */
  constructor(private val latitude: Double, private val longitude: Double, private val altitude: Double = Double.NaN) {

    // Every optional field starts as null, so build() leaves unset parts null.
    private var title: String? = null
    private var country: String? = null
    private var state: String? = null
    private var county: String? = null
    private var zipCode: String? = null
    private var town: String? = null
    private var street: String? = null
    private var houseNumber: String? = null

    /**
     * Constructs an immutable GeocodedAddress object with the values set for this builder.
     *
     * @return An immutable GeocodedAddress with the predefined values.
     */
    fun build(): GeocodedAddress {
      // The address takes the builder's values as they are at this call. Later with* calls on the
      // same builder do not change addresses already built.
      val address = GeocodedAddress(latitude, longitude, altitude)
      address.title = title
      address.country = country
      address.state = state
      address.county = county
      address.zipCode = zipCode
      address.town = town
      address.street = street
      address.houseNumber = houseNumber
      return address
    }

    /**
     * Sets the country name.
     *
     * @param country The country name.
     * @return This builder, for chaining build calls and such.
     */
    fun withCountry(country: String?): Builder {
      this.country = country
      return this
    }

    /**
     * Set the state name.
     *
     * @param state The state name.
     * @return This builder, for chaining build calls and such.
     */
    fun withState(state: String?): Builder {
      this.state = state
      return this
    }

    /**
     * Sets the county name.
     *
     * @param county The county name.
     * @return This builder, for chaining build calls and such.
     */
    fun withCounty(county: String?): Builder {
      this.county = county
      return this
    }

    /**
     * Sets the ZIP code data for this builder.
     *
     * @param zipCode The ZIP code, or postcode.
     * @return This builder, for chaining build calls and such.
     */
    fun withZipCode(zipCode: String?): Builder {
      this.zipCode = zipCode
      return this
    }

    /**
     * Sets the town name.
     *
     * @param town The town name.
     * @return This builder, for chaining build calls and such.
     */
    fun withTown(town: String?): Builder {
      this.town = town
      return this
    }

    /**
     * Sets the street name.
     *
     * @param streetName The street name.
     * @return This builder, for chaining build calls and such.
     */
    fun withStreet(streetName: String?): Builder {
      street = streetName
      return this
    }

    /**
     * Sets the house number.
     *
     * @param houseNumber The house number.
     * @return This builder, for chaining build calls and such.
     */
    fun withHouseNumber(houseNumber: String?): Builder {
      this.houseNumber = houseNumber
      return this
    }

    /**
     * Set the title of this address.
     *
     * @param title The title (a human readable description).
     * @return This builder, for chaining build calls and such.
     */
    fun withTitle(title: String?): Builder {
      this.title = title
      return this
    }
  }

  companion object {

    /**
     * Creates a new builder for a GeocodedAddress object.
     *
     * @param latitude  The latitude.
     * @param longitude The longitude.
     * @return A new Builder object, ready for use.
     */
    fun newBuilder(latitude: Double, longitude: Double): Builder {
      // Altitude stays at the builder's default, NaN, so hasAltitude() is false for addresses
      // built this way.
      return Builder(latitude, longitude)
    }
  }

}

package geocoding

/**
 * TimeoutProvider provides the various HTTP connection/read timeouts used by the NominatimGeocoder.
 */
interface TimeoutProvider {

  /**
   * @return A globally defined connect timeout in milliseconds.
   */
  val connectTimeout: Int

  /**
   * @return A globally defined read timeout in milliseconds.
   */
  val readTimeout: Int
}

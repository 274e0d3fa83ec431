package geocoding

/**
 * TimeoutProvider provides the various HTTP connection/read timeouts used by the NominatimGeocoder.
 */
interface TimeoutProvider {

  /**
   * @return A globally defined connect timeout in milliseconds.
   */
  fun getConnectTimeout(): Int

  /**
   * @return A globally defined read timeout in milliseconds.
   */
  fun getReadTimeout(): Int
}

package utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Timeouts for online geocoding: the full timeout with a network, a short one without, so the lookup falls through quickly.
 */
object GeocodeGuard {

  private const val TIMEOUT_MS = 5000
  private const val OFFLINE_TIMEOUT_MS = 1000

  @JvmStatic
  fun getTimeout(context: Context): Int {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    @Suppress("DEPRECATION")
    val connected = try {
      cm?.activeNetworkInfo?.isConnected ?: true
    } catch (e: SecurityException) {
      true
    }
    return if (connected) TIMEOUT_MS else OFFLINE_TIMEOUT_MS
  }

  /** Whether online lookups are worth trying: true while a network is connected. */
  @JvmStatic
  fun isEnabled(context: Context): Boolean = getTimeout(context) == TIMEOUT_MS
}

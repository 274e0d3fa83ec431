package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Answers what kind of network the device has right now. */
object ConnectivityHelper {

    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return manager.getNetworkCapabilities(manager.activeNetwork ?: return null)
    }

    /** True if a network with internet access is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** True if the connected network is Wi-Fi. */
    @JvmStatic
    fun isWifiAvailable(context: Context): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** True if there is no network, or only a slow one (under 1 Mbit/s downstream). */
    @JvmStatic
    fun isBadNetworkConnection(context: Context): Boolean {
        val capabilities = capabilities(context) ?: return true
        return capabilities.linkDownstreamBandwidthKbps in 1 until 1000
    }
}

/*
 * Reports whether the device has a connected network, using the ConnectivityManager API that is
 * deprecated in newer Android versions.
 */
package com.app.adTranquilityPro.app.gateway

import android.content.Context
import android.net.ConnectivityManager

class NetworkGateway(private val context: Context) {

    /**
     * True when the device has a connected network.
     */
    @Suppress("DEPRECATION")
    fun isAvailableConnection(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, activeNetworkInfo is null and the result is false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}

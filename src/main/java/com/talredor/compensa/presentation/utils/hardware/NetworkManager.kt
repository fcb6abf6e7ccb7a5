/*
 * Reports whether the device has a connected network right now, asking the system connectivity
 * service again on each call.
 */
package com.talredor.compensa.presentation.utils.hardware

import android.content.Context
import android.net.ConnectivityManager

class NetworkManager(private val context: Context) {

    /**
     * True when the device has a connected network.
     */
    fun isOnline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the safe call gives null, and null counts as offline.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}

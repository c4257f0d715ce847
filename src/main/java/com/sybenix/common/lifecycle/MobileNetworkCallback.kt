/*
 * Turns connectivity callbacks into one boolean function that receives true when a network becomes
 * available and false when a network is lost.
 */
package com.sybenix.common.lifecycle

import android.net.ConnectivityManager
import android.net.Network

class MobileNetworkCallback(val callback: (Boolean) -> Unit) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        callback.invoke(true)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        callback.invoke(false)
    }
}

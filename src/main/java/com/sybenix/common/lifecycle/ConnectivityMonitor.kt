/*
 * Ties a network callback to a lifecycle. The caller first calls enable(), which subscribes this
 * object to the lifecycle. While the lifecycle is resumed, the callback is registered with the
 * system connectivity manager, and it is unregistered again on each pause.
 */
package com.sybenix.common.lifecycle

import android.annotation.SuppressLint
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest

class ConnectivityMonitor(private val context: Context,
                          private val lifecycle: Lifecycle,
                          val networkCallback: MobileNetworkCallback) : LifecycleObserver {

    val mConnectivityManager: ConnectivityManager= context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun enable() {
        lifecycle.addObserver(this)

        // The callback is registered only when the lifecycle is already resumed, so an enable()
        // call made earlier in the lifecycle does nothing beyond adding the observer.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            connect()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun stop(owner: LifecycleOwner) {
        mConnectivityManager.unregisterNetworkCallback(networkCallback)
    }


    @SuppressLint("MissingPermission")
    private fun connect() {
        // The builder gets no transport type, so the request is not limited to mobile networks
        // despite the callback's name.
        val builder = NetworkRequest.Builder()
        mConnectivityManager.registerNetworkCallback(builder.build(), networkCallback)
    }
}

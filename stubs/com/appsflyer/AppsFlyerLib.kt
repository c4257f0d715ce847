// Stand-in for the AppsFlyer SDK, which no registry here serves and whose servers nothing here may
// reach: it logs each call with its data to Logcat (tag "AppsFlyer"). Attribution comes from the
// server, so the conversion listener is never called.
package com.appsflyer

import android.app.Application
import android.content.Context
import android.util.Log

interface AppsFlyerConversionListener {
    fun onAppOpenAttribution(data: MutableMap<String, String>?)
    fun onInstallConversionDataLoaded(data: MutableMap<String, String>?)
    fun onAttributionFailure(error: String?)
    fun onInstallConversionFailure(error: String?)
}

class AppsFlyerLib private constructor() {
    private var devKey: String? = null

    /**
     * The listener and context are not kept here, whereas the real SDK holds the listener to
     * deliver attribution results.
     */
    fun init(devKey: String, listener: AppsFlyerConversionListener, context: Context): AppsFlyerLib {
        this.devKey = devKey
        Log.i(TAG, "init $devKey for ${context.packageName}")
        return this
    }

    fun startTracking(application: Application) {
        Log.i(TAG, "startTracking ${application.packageName} with $devKey")
    }

    fun trackEvent(context: Context, eventName: String, eventValues: Map<String, Any>) {
        Log.i(TAG, "trackEvent $eventName $eventValues")
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        fun getInstance() = instance
    }
}

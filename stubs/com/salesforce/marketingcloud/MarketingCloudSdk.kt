// Stand-in for the Salesforce Marketing Cloud SDK, which no registry here serves and whose servers
// nothing here may reach. It keeps the app's config, works out the init status from the device,
// posts the pushes it is handed and logs each call through the set MCLogListener.
package com.salesforce.marketingcloud

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.registration.RegistrationManager

class MarketingCloudSdk private constructor(
    private val context: Context,
    private val config: MarketingCloudConfig,
    val registrationManager: RegistrationManager
) {

    interface InitializationListener {
        fun complete(initializationStatus: InitializationStatus)
    }

    companion object {
        private const val TAG = "MarketingCloud"
        private var logLevel = Log.WARN
        private var logListener: MCLogListener? = null
        private var instance: MarketingCloudSdk? = null

        internal fun log(message: String) {
            if (logLevel <= Log.INFO) logListener?.out(Log.INFO, TAG, message, null)
        }

        fun setLogLevel(level: Int) {
            logLevel = level
            log("setLogLevel $level")
        }

        fun setLogListener(listener: MCLogListener) {
            logListener = listener
            log("setLogListener ${listener.javaClass.simpleName}")
        }

        fun init(context: Context, config: MarketingCloudConfig, listener: InitializationListener) {
            // Push needs Google Play services; without them the SDK runs degraded.
            val playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            val status = InitializationStatus(
                if (playServices == ConnectionResult.SUCCESS) InitializationStatus.Status.COMPLETED
                else InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY,
                playServices,
                !NotificationManagerCompat.from(context).areNotificationsEnabled()
            )
            instance = MarketingCloudSdk(context.applicationContext, config, RegistrationManager(context))
            log("init $config: ${status.status()}, play services $playServices")
            // The listener is called before init returns, whereas the real SDK finishes init in
            // the background and calls back later.
            listener.complete(status)
        }

        fun requestSdk(listener: (MarketingCloudSdk) -> Unit) {
            log("requestSdk")
            // Before init the listener is silently dropped, whereas the real SDK holds the request
            // until init is done.
            instance?.let(listener)
        }

        /** Stands for a push from the server: posts it with the app's launch intent. */
        fun receivePush(customKeys: Map<String, String>) {
            val sdk = instance ?: return
            val channel = sdk.config.notificationChannelName
            val manager = sdk.context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(NotificationChannel(channel, channel, android.app.NotificationManager.IMPORTANCE_DEFAULT))
            }
            val intent = sdk.config.notificationLaunchIntentProvider
                ?.getNotificationPendingIntent(sdk.context, NotificationMessage(customKeys))
            // Equal key maps give the same id, so a repeated push replaces the earlier
            // notification; the title is the map's text.
            manager.notify(customKeys.hashCode(), NotificationCompat.Builder(sdk.context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(customKeys.toString())
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build())
            log("receivePush $customKeys on $channel")
        }
    }
}

class InitializationStatus(
    private val status: Status,
    private val playServicesStatus: Int,
    private val messagingPermissionError: Boolean
) {
    enum class Status { COMPLETED, COMPLETED_WITH_DEGRADED_FUNCTIONALITY }

    /** Nothing here can fail the local init, so the SDK is always usable. */
    val isUsable = true

    fun status() = status

    fun locationsError() = playServicesStatus != ConnectionResult.SUCCESS

    fun locationPlayServicesStatus() = playServicesStatus

    fun messagingPermissionError() = messagingPermissionError
}

interface MCLogListener {
    fun out(level: Int, tag: String, message: String, throwable: Throwable?)

    class AndroidLogListener : MCLogListener {
        override fun out(level: Int, tag: String, message: String, throwable: Throwable?) {
            Log.println(level, tag, message)
        }
    }
}

data class MarketingCloudConfig(
    val analyticsEnabled: Boolean,
    val applicationId: String?,
    val accessToken: String?,
    val gcmSenderId: String?,
    val openDirectRecipient: Class<*>?,
    val notificationChannelName: String,
    val notificationLaunchIntentProvider: NotificationManager.NotificationLaunchIntentProvider?
) {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        private var config = MarketingCloudConfig(false, null, null, null, null, "default", null)

        fun setAnalyticsEnabled(enabled: Boolean) = apply { config = config.copy(analyticsEnabled = enabled) }
        fun setApplicationId(id: String) = apply { config = config.copy(applicationId = id) }
        fun setAccessToken(token: String) = apply { config = config.copy(accessToken = token) }
        fun setGcmSenderId(id: String) = apply { config = config.copy(gcmSenderId = id) }
        fun setOpenDirectRecipient(activity: Class<*>) = apply { config = config.copy(openDirectRecipient = activity) }
        fun setNotificationChannelName(name: String) = apply { config = config.copy(notificationChannelName = name) }
        fun setNotificationLaunchIntentProvider(provider: NotificationManager.NotificationLaunchIntentProvider) =
            apply { config = config.copy(notificationLaunchIntentProvider = provider) }
        /**
         * No checks are made here, whereas the real builder rejects a config without an
         * application id or access token.
         */
        fun build() = config
    }
}

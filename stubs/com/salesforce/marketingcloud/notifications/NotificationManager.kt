// Stand-in for the Marketing Cloud SDK's notification types (see MarketingCloudSdk.kt).
package com.salesforce.marketingcloud.notifications

import android.app.PendingIntent
import android.content.Context

interface NotificationManager {
    interface NotificationLaunchIntentProvider {
        fun getNotificationPendingIntent(context: Context, notificationMessage: NotificationMessage): PendingIntent?
    }
}

/**
 * Holds only the custom keys, whereas the real message also carries the alert text, title and
 * more.
 */
class NotificationMessage(private val customKeys: Map<String, String>) {
    fun customKeys() = customKeys
}

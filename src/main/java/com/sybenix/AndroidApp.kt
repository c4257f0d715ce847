/*
 * Sets up push messaging and analytics when the process starts, and sends notification taps back
 * into the app. Marketing Cloud builds each notification's tap action as a broadcast that carries
 * the campaign and affiliate ids. The receiver registered in connect catches that broadcast. It
 * logs the pair to Firebase and AppsFlyer, stores it in Prefs and brings HomeActivity forward. The
 * two sides meet only through the shared action string and extra keys, so those must stay in step.
 */
package com.sybenix

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.sybenix.common.Prefs
import com.sybenix.common.extensions.logEvent
import com.sybenix.common.logable.PushCampaignInfo
import com.sybenix.presentation.home.HomeActivity
import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MCLogListener
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage

class AndroidApp : MultiDexApplication() {

    /**
     * Built once by connect; the null check there stops a repeated call from creating another
     * instance.
     */
    private var mNotificationsBroadcastReceiver: BroadcastReceiver? = null
    private val NOTIFICATION_ACTION = "NotificationReceived"
    /**
     * The receiver is registered with this permission, so only broadcasters that hold it can
     * trigger the receiver.
     */
    private val NOTIFICATION_PERMISSION = "com.sybenix.permission.NOTIFICATION_RECEIVED"
    private val CAMPAIGN_ID_KEY = "campaignId"
    private val AFFILIATE_ID_KEY = "affiliateId"
    private val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

    override fun onCreate() {
        super.onCreate()

        MarketingCloudSdk.setLogLevel(Log.VERBOSE)
        MarketingCloudSdk.setLogListener(MCLogListener.AndroidLogListener())
        MarketingCloudSdk.init(
            /* applicationContext = */ this,
            /* config = */ MarketingCloudConfig.builder()
                .setAnalyticsEnabled(true)
                .setApplicationId("YOUR_MC_APPLICATION_ID")
                .setAccessToken("YOUR_MC_ACCESS_TOKEN")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .setOpenDirectRecipient(HomeActivity::class.java)
                .setNotificationChannelName("fh_prod_general")
                .setNotificationLaunchIntentProvider(object : NotificationManager.NotificationLaunchIntentProvider {
                    override fun getNotificationPendingIntent(
                        context: Context,
                        notificationMessage: NotificationMessage
                    ): PendingIntent? {
                        // The action matches the receiver's filter, and an extra is added only for
                        // a key the message actually carries.
                        val intent = Intent(NOTIFICATION_ACTION)
                        val customValues = notificationMessage.customKeys()
                        val campaignId = customValues.get(CAMPAIGN_ID_KEY)
                        campaignId?.let { intent.putExtra(CAMPAIGN_ID_KEY, it) }
                        val affiliateId = customValues.get(AFFILIATE_ID_KEY)
                        affiliateId?.let { intent.putExtra(AFFILIATE_ID_KEY, it) }
                        // Using the current time as the request code gives each notification its
                        // own PendingIntent. Android ignores extras when matching PendingIntents,
                        // so with a fixed code and flags 0 it would return the earlier one with
                        // its old extras. For example, two notifications sent a second apart each
                        // keep their own campaign id.
                        return PendingIntent.getBroadcast(
                            context,
                            System.currentTimeMillis().toInt(),
                            intent,
                            0
                        )
                    }
                })
                .build(),
            /* callback = */ object : MarketingCloudSdk.InitializationListener {
                override fun complete(initializationStatus: InitializationStatus) {
                    // Only a start that is usable but degraded is handled; full success and
                    // unusable states fall through with no action.
                    if (initializationStatus.isUsable
                        && initializationStatus.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY
                    ) {
                        // A location failure is reported by posting the Play Services error
                        // notification for the status code the SDK returned.
                        if (initializationStatus.locationsError()) {
                            val playServicesStatus = initializationStatus.locationPlayServicesStatus()
                            GoogleApiAvailability.getInstance()
                                .showErrorNotification(this@AndroidApp, playServicesStatus)
                        } else {
                            initializationStatus.messagingPermissionError()
                        }
                    }
                }
            })
        // The receiver is registered from onCreate, so it lives as long as the application
        // process.
        connect()

        //AppsFlyer init

        // The app does not use attribution results, so the listener ignores them.
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
            }

            override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) {
            }

            override fun onAttributionFailure(error: String?) {
            }

            override fun onInstallConversionFailure(error: String?) {
            }

        }
        // The key and listener are given to init before startTracking begins the session.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, applicationContext)
        AppsFlyerLib.getInstance().startTracking(this)
    }

    /**
     * Creates the notification receiver on the first call and registers it for the notification
     * action under the required permission.
     */
    private fun connect() {
        if (mNotificationsBroadcastReceiver == null) {
            mNotificationsBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val extras = intent.extras
                    extras?.apply {
                        // return@apply leaves only the apply block, so a broadcast missing either
                        // id skips logging and saving but still opens HomeActivity.
                        val campaignId = extras.getString(CAMPAIGN_ID_KEY) ?: return@apply
                        val affiliateId = extras.getString(AFFILIATE_ID_KEY) ?: return@apply

                        // One info object feeds Firebase, AppsFlyer and Prefs, so all three see
                        // identical ids.
                        val pushCampaignInfo = PushCampaignInfo(campaignId, affiliateId)
                        //Firebase
                        val firebase = FirebaseAnalytics.getInstance(context)
                        firebase.logEvent(pushCampaignInfo)
                        //AppsFlyer
                        AppsFlyerLib.getInstance().trackEvent(context, pushCampaignInfo.key, pushCampaignInfo.parameters)
                        //Save value
                        val prefs = Prefs(context)
                        prefs.pushCampaignInfo = pushCampaignInfo
                    }
                    val activityIntent = Intent(context, HomeActivity::class.java)
                    // NEW_TASK is needed because a receiver's context is not an Activity;
                    // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking
                    // a new copy.
                    val flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                            Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    activityIntent.addFlags(flags)
                    context.startActivity(activityIntent)

                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(NOTIFICATION_ACTION)
        registerReceiver(mNotificationsBroadcastReceiver, filter, NOTIFICATION_PERMISSION, null)
    }

}

/*
 * Robolectric tests that drive the app through its home screen, push notifications, links and
 * analytics calls, and check the results through shadows and the lines the stubbed SDKs log. Most
 * tests start with launch, which sets the device id and builds HomeActivity from the launcher
 * intent. Small helpers then feed in events: network flips the connectivity callbacks, open and
 * pageFinished call the WebViewClient directly, book calls the page's JavaScript interface, and
 * tapPush posts a notification and taps it. SDK calls are read back by tag, so the assertions
 * depend on the exact strings the stubs print. Every helper that delivers an event then idles the
 * main looper, so posted work has run before the assertions.
 */
package com.sybenix

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.sybenix.common.Prefs
import com.sybenix.common.logable.PushCampaignInfo
import com.sybenix.domain.home.HomeViewModel
import com.sybenix.presentation.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * A getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only https links on exactly this host are expected to load in the WebView, as
     * dynamicLinksOutsidePortalAreIgnored checks.
     */
    private val portal = "https://m.travel-portal.example"

    /**
     * The Android id is set before the activity is built, so extraHeaders picks up device-1. setup
     * runs create, start and resume, and a null link leaves the intent without data.
     */
    private fun launch(link: Uri? = null) = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        Robolectric.buildActivity(HomeActivity::class.java, it.setData(link)).setup().also { idle() }
    }

    /**
     * Runs only the tasks due at the current looper time; delayed tasks such as the loading
     * timeout need ShadowLooper.idleMainLooper with a duration.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps only the messages, in the order they were logged; the stubs log under tags such as
     * MarketingCloud, AppsFlyer and FirebaseAnalytics.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun networkCallbacks() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * Calls onAvailable or onLost directly on every registered callback with Robolectric's active
     * network, then idles. With no callback registered, as after pause, the call has no effect.
     */
    private fun network(up: Boolean) {
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        networkCallbacks().forEach { if (up) it.onAvailable(network) else it.onLost(network) }
        idle()
    }

    /**
     * Calls the WebViewClient as the WebView would: true means the app handled the URL itself, and
     * false means the WebView should load it.
     */
    private fun HomeActivity.open(url: String) = shadowOf(mWebView).webViewClient.shouldOverrideUrlLoading(mWebView, url)

    /**
     * Always reports the home URL as finished, whatever was loaded before.
     */
    private fun HomeActivity.pageFinished() = shadowOf(mWebView).webViewClient.onPageFinished(mWebView, homeUrl)

    /**
     * Calls the object registered under the name android, as the page's JavaScript would.
     */
    private fun HomeActivity.book(revenue: String) {
        (shadowOf(mWebView).getJavascriptInterface("android") as HomeActivity.JavaScriptInterface).logBooking(revenue)
        idle()
    }

    /**
     * single fails unless the push produced exactly one notification. Sending its content intent
     * acts as the user's tap, which goes through the launch intent provider the app set in the SDK
     * config.
     */
    private fun tapPush(customKeys: Map<String, String>) {
        MarketingCloudSdk.receivePush(customKeys)
        notifications().single().contentIntent.send()
        idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so successive calls check the started
     * activities in order; if nothing was started, reading action throws.
     */
    private fun assertStarted(action: String, url: String) = shadowOf(app).nextStartedActivity.let {
        assertEquals(action, it.action)
        assertEquals(url, it.dataString)
    }

    private fun assertHomeStarted() =
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    /**
     * Adds an activity with a matching filter, so an intent with this action and scheme resolves
     * in the shadow package manager. The component's class name is just the action string.
     */
    private fun installHandler(action: String, scheme: String) {
        val component = ComponentName("com.example.handler", action)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun appStartSetsUpMarketingCloudReceiverAndAppsFlyer() {
        // single fails unless exactly one init line was logged. The stub logs only after the app
        // has set an MCLogListener and a log level of INFO or lower.
        val init = logs("MarketingCloud").single { it.startsWith("init ") }
        assertTrue(init, init.contains("applicationId=YOUR_MC_APPLICATION_ID") &&
                init.contains("notificationChannelName=fh_prod_general") &&
                init.contains("notificationLaunchIntentProvider=com.sybenix.AndroidApp"))
        // The app must register a receiver for the NotificationReceived action at startup.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("NotificationReceived") })
        // Order matters: init must be logged before startTracking, which reuses the key given to
        // init.
        assertEquals(listOf("init YOUR_APPSFLYER_DEV_KEY for com.sybenix",
            "startTracking com.sybenix with YOUR_APPSFLYER_DEV_KEY"), logs("AppsFlyer"))
    }

    @Test
    fun missingPlayServicesPostsErrorNotification() {
        // The app is created again by hand after the package is added, and it is expected to post
        // exactly one notification.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        (app as AndroidApp).onCreate()
        assertEquals("Get Google Play services", shadowOf(notifications().single()).contentTitle)
    }

    @Test
    fun pushTapReportsCampaignAndOpensHome() {
        // A second package with its own context lets the broadcast come from outside the app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other"; dataDir = app.dataDir.path }
        })
        app.createPackageContext("com.example.other", 0).sendBroadcast(Intent("NotificationReceived")
            .putExtra("campaignId", "x1").putExtra("affiliateId", "x2"))
        // Although the broadcast carries campaign extras, it must neither save a campaign nor open
        // anything.
        idle()
        assertNull(Prefs(app).pushCampaignInfo)
        assertNull(shadowOf(app).nextStartedActivity)
        // Both keys are present, so with campaignId c7 and affiliateId a9 the tap is reported to
        // Firebase and AppsFlyer and saved; compare pushWithoutCampaignKeysOnlyOpensHome.
        tapPush(mapOf("campaignId" to "c7", "affiliateId" to "a9"))
        assertEquals(listOf("logEvent push_campaign Bundle[{affiliate_id=a9, push_campaign_id=c7}]",
            "setUserProperty push_campaign=c7"), logs("FirebaseAnalytics"))
        assertEquals("trackEvent push_campaign {push_campaign_id=c7, affiliate_id=a9}", logs("AppsFlyer").last())
        // Saved through Prefs, which the booking tests read back as the campaign of later
        // bookings.
        val saved = Prefs(app).pushCampaignInfo!!
        assertEquals("c7" to "a9", saved.id to saved.affiliateId)
        assertHomeStarted()
    }

    @Test
    fun pushWithoutCampaignKeysOnlyOpensHome() {
        // Only campaignId is given, so the tap still opens home but nothing is reported or saved.
        tapPush(mapOf("campaignId" to "c7"))
        assertEquals(emptyList<String>(), logs("FirebaseAnalytics"))
        assertFalse(logs("AppsFlyer").any { it.startsWith("trackEvent") })
        assertNull(Prefs(app).pushCampaignInfo)
        assertHomeStarted()
        // A Bundle with neither key gives empty strings, not null, for id and affiliateId.
        val empty = PushCampaignInfo(Bundle())
        assertEquals("" to "", empty.id to empty.affiliateId)
    }

    @Test
    fun homeScreenSetsUpWebViewAndShowsIdsDialog() {
        val activity = launch().get()
        val webView = activity.mWebView!!
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).getJavascriptInterface("android") is HomeActivity.JavaScriptInterface)
        // The device id set in launch is sent as the FHUB_APP_DEVICE header.
        assertEquals("device-1", activity.extraHeaders["FHUB_APP_DEVICE"])
        var deviceId: String? = null
        // The stubbed SDK calls the listener at once, so deviceId is set before the next line
        // reads it.
        MarketingCloudSdk.requestSdk { deviceId = it.registrationManager.deviceId }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        // The token is null because the stubbed registration never has a push token.
        assertEquals("DeviceID: $deviceId\nToken: null", message.text.toString())
    }

    @Test
    fun networkUpLoadsHomeWithHeadersAndLostShowsNoInternet() {
        val activity = launch().get()
        network(up = true)
        // When the network comes up, the first load is the home URL, and it carries only the
        // device header.
        assertEquals(activity.homeUrl, shadowOf(activity.mWebView).lastLoadedUrl)
        assertEquals(mapOf("FHUB_APP_DEVICE" to "device-1"), shadowOf(activity.mWebView).lastAdditionalHttpHeaders)
        network(up = false)
        // Losing the network must show the no-internet view.
        assertEquals(View.VISIBLE, activity.mNoInternet!!.visibility)
    }

    @Test
    fun networkCallbackLivesFromResumeToPauseAndLaterNetworkReloads() {
        val controller = launch()
        // One callback is registered after resume and removed on pause, so an activity in the
        // background gets no network events.
        assertEquals(1, networkCallbacks().size)
        controller.pause()
        assertTrue(networkCallbacks().isEmpty())
        controller.resume()
        assertEquals(1, networkCallbacks().size)
        // Once mIsInit is set, a new network reloads the current page instead of loading a URL, so
        // lastLoadedUrl stays null.
        val activity = controller.get().apply { mIsInit = true }
        network(up = true)
        assertEquals(1, shadowOf(activity.mWebView).reloadInvocations)
        assertNull(shadowOf(activity.mWebView).lastLoadedUrl)
    }

    @Test
    fun pageLinksGoBackDialOpenOutsideOrStay() {
        val activity = launch().get()
        installHandler(Intent.ACTION_DIAL, "tel")
        installHandler(Intent.ACTION_VIEW, "https")
        shadowOf(activity.mWebView).setCanGoBack(true)
        assertTrue(activity.open("travelco://back"))
        assertEquals(1, shadowOf(activity.mWebView).goBackInvocations)
        assertTrue(activity.open("tel:123"))
        assertStarted(Intent.ACTION_DIAL, "tel:123")
        // A portal URL ending in #new leaves the app, as a link to another host does.
        assertTrue(activity.open("$portal/deals#new"))
        assertStarted(Intent.ACTION_VIEW, "$portal/deals#new")
        assertTrue(activity.open("https://other.example/"))
        assertStarted(Intent.ACTION_VIEW, "https://other.example/")
        // A plain portal page returns false, so the WebView loads it itself.
        assertFalse(activity.open("$portal/hotels"))
    }

    @Test
    fun urlRulesOfHomeViewModel() {
        val model = HomeViewModel()
        // The model handles back, tel, #new, set commands and other hosts itself.
        for (url in listOf("travelco://back", "tel:1", "$portal/x#new", "travelco://set/user_email/a@b.example", "https://other.example/")) {
            assertTrue(url, model.handleUrlLoading(url))
        }
        // Both the bare domain and a page on the portal return false, which leaves them to the
        // WebView.
        assertFalse(model.handleUrlLoading("https://travel-portal.example/"))
        assertFalse(model.handleUrlLoading("$portal/hotels"))
        val subscribers = mutableListOf<String>()
        model.subscriberURLLoadingCallback = { subscribers += it }
        model.handleUrlLoading("travelco://set/subscriber_key/k1/")
        model.handleUrlLoading("travelco://set/user_email/a@b.example")
        assertEquals(listOf("k1", "a@b.example"), subscribers)
    }

    @Test
    fun subscriberEmailIsSavedSentAndSetAsContact() {
        val activity = launch().get()
        // One set link must save the email in Prefs, send it as the FHUB_SUBSCRIBER_KEY header and
        // commit it as both the contact key and the email attribute.
        assertTrue(activity.open("travelco://set/user_email/jo@mail.example"))
        assertEquals("jo@mail.example", Prefs(app).userEmail)
        assertEquals("jo@mail.example", activity.extraHeaders["FHUB_SUBSCRIBER_KEY"])
        assertEquals("commit contactKey=jo@mail.example attributes={email=jo@mail.example}", logs("MarketingCloud").last())
        // A fresh launch reads the key back from Prefs.
        assertEquals("jo@mail.example", launch().get().extraHeaders["FHUB_SUBSCRIBER_KEY"])
    }

    @Test
    fun bookingOnPromotionsPageIsReported() {
        // A saved campaign is attached to the booking reports.
        Prefs(app).pushCampaignInfo = PushCampaignInfo("c7", "a9")
        val activity = launch().get()
        // A booking counts only while the WebView's URL is on the promotions path.
        activity.mWebView!!.loadUrl("$portal/booking/promotions/1")
        activity.book("120.50")
        // Answers keeps the text's scale as 120.50, while Firebase and AppsFlyer get the number
        // 120.5; the currency is always USD.
        assertEquals(listOf("logPurchase PurchaseEvent(itemPrice=120.50, currency=USD)"), logs("Answers"))
        assertEquals("logEvent booking Bundle[{net_revenue=120.5, push_campaign_id=c7}]", logs("FirebaseAnalytics").last())
        assertEquals("trackEvent booking {af_revenue=120.5, af_currency=USD, push_campaign_id=c7}", logs("AppsFlyer").last())
    }

    @Test
    fun bookingElsewhereIsIgnoredAndWithoutPushHasNoCampaign() {
        val activity = launch().get()
        activity.mWebView!!.loadUrl("$portal/hotels")
        // Off the promotions path, nothing reaches Answers.
        activity.book("10")
        assertEquals(emptyList<String>(), logs("Answers"))
        activity.mWebView!!.loadUrl("$portal/booking/promotions/1")
        activity.book("10")
        // With no saved campaign, Firebase still gets push_campaign_id as null while AppsFlyer
        // leaves the key out; the text 10 becomes 10.0.
        assertEquals("logEvent booking Bundle[{net_revenue=10.0, push_campaign_id=null}]", logs("FirebaseAnalytics").last())
        assertEquals("trackEvent booking {af_revenue=10.0, af_currency=USD}", logs("AppsFlyer").last())
    }

    @Test
    fun dynamicLinkToPortalIsLoaded() {
        // A link on the portal is loaded right away, before any network event.
        assertEquals("$portal/offers/12", shadowOf(launch(Uri.parse("$portal/offers/12")).get().mWebView).lastLoadedUrl)
    }

    @Test
    fun dynamicLinksOutsidePortalAreIgnored() {
        // Plain http, another host, a subdomain of the portal and no link at all must load
        // nothing.
        for (link in listOf("http://m.travel-portal.example/a", "https://other.example/a", "https://www.m.travel-portal.example/a", null)) {
            assertNull(link, shadowOf(launch(link?.let(Uri::parse)).get().mWebView).lastLoadedUrl)
        }
    }

    @Test
    fun backGoesBackElseSecondPressLeaves() {
        val activity = launch().get()
        shadowOf(activity.mWebView).setCanGoBack(true)
        // When there is history, Back goes back in the WebView and does not count toward leaving.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.mWebView).goBackInvocations)
        shadowOf(activity.mWebView).setCanGoBack(false)
        // Without history, the first press only shows a toast; the second press finishes the
        // activity.
        activity.onBackPressed()
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPressAfterThreeSecondsAsksAgain() {
        val activity = launch().get()
        activity.onBackPressed()
        // After 3 s the window has closed: the second press shows a second toast instead of
        // finishing, so the two presses must come less than 3 s apart.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun phoneButtonOpensDialer() {
        launch().get().findViewById<View>(R.id.btnPhone).performClick()
        // The phone button opens the fixed number with ACTION_VIEW, not ACTION_DIAL.
        assertStarted(Intent.ACTION_VIEW, "tel:15555550100")
    }

    @Test
    fun loadingHidesThreeSecondsAfterFirstPageAndOfflinePageShowsNoInternet() {
        val activity = launch().get()
        network(up = true)
        activity.pageFinished()
        // At 2999 ms after the first finished page the loading view is still shown, and one more
        // millisecond hides it, so the delay is exactly 3000 ms.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, activity.mLlLoading!!.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, activity.mLlLoading!!.visibility)
        network(up = false)
        // The view is hidden by hand, so the offline page-finished call has to show it again.
        activity.mNoInternet!!.visibility = View.GONE
        activity.pageFinished()
        assertEquals(View.VISIBLE, activity.mNoInternet!!.visibility)
    }
}

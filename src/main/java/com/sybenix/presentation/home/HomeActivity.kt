/*
 * Hosts the travel portal in a WebView and connects it to native features. onCreate starts
 * Crashlytics and runs initialSetup, which sets up the view model callbacks, binds the views,
 * configures JavaScript, cookies and the WebViewClient, and starts a connectivity monitor that
 * loads homeUrl with extraHeaders once it reports a connection. CustomWebViewClient hands each
 * navigation to HomeViewModel.handleUrlLoading, which answers through the callbacks set in
 * initViewModel. The shared flags mIsInit and isInternet decide when the loading and offline
 * overlays show, and JavaScriptInterface lets page script report bookings to analytics.
 */
package com.sybenix.presentation.home

import android.annotation.TargetApi
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.sybenix.BuildConfig
import com.sybenix.R
import com.sybenix.common.Prefs
import com.sybenix.common.extensions.logEvent
import com.sybenix.common.lifecycle.ConnectivityMonitor
import com.sybenix.common.lifecycle.MobileNetworkCallback
import com.sybenix.domain.home.HomeViewModel
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.registration.RegistrationManager

import io.fabric.sdk.android.Fabric

import java.util.HashMap

import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.PurchaseEvent
import com.sybenix.common.logable.Booking

import java.math.BigDecimal
import java.util.Currency

class HomeActivity : AppCompatActivity() {

    var mFirebaseAnalytics: FirebaseAnalytics? = null

    private lateinit var mConnectivityMonitor: ConnectivityMonitor

    private lateinit var mHomeViewModel: HomeViewModel

    /**
     * Host that isPortalUrl requires of dynamic links, and also the host part of homeUrl.
     */
    private val domainUrl = "m.travel-portal.example"

    private val campaignUrl = "/?campaign=377"

    val homeUrl = "https://$domainUrl$campaignUrl"

    /**
     * Name under which JavaScriptInterface is exposed to page script, so the page calls
     * android.logBooking(...).
     */
    private val javaScriptObjName = "android"

    var mWebView: WebView? = null

    var mLlLoading: LinearLayout? = null

    var mNoInternet: LinearLayout? = null

    private var mBtnPhone: ImageView? = null

    var prefs: Prefs? = null

    /**
     * Set by the first Back press at the root of the WebView history and cleared 3000 ms later.
     */
    private var exit = false

    private var mRegistrationManager: RegistrationManager? = null

    /**
     * Holds FHUB_APP_DEVICE from initialSetup and FHUB_SUBSCRIBER_KEY from prefs or the subscriber
     * callback. It is passed explicitly only by the home-page load in the connectivity callback.
     */
    val extraHeaders = HashMap<String, String>()

    /**
     * Becomes true 3000 ms after the first page finishes, if the device is online then. From that
     * point the connectivity callback reloads the page instead of loading homeUrl.
     */
    var mIsInit = false

    /**
     * Last state reported by the connectivity callback. It starts true so the first page finish is
     * not treated as offline.
     */
    var isInternet: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crashlytics is started before any setup, so it is already active while initialSetup
        // runs.
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_home)
        initialSetup()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start and restores the subscriber header from an email saved in an earlier
        // session. prefs is already set, because onCreate runs before onStart.
        val userEmail = prefs?.userEmail
        userEmail?.let { extraHeaders.put("FHUB_SUBSCRIBER_KEY", it) }
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener { data ->
                    data?.link?.let { link ->
                        if (isPortalUrl(link)) {
                            mWebView?.loadUrl(link.toString())
                        } else {
                            Log.w("FIREBASE", "getDynamicLink: ignored link outside $domainUrl")
                        }
                    }
                }
                .addOnFailureListener { e -> Log.w("FIREBASE", "getDynamicLink:onFailure", e) }

        // Non-release builds show the Marketing Cloud device ID and token. If requestSdk has not
        // delivered the registration manager yet, both show as "null".
        if (BuildConfig.BUILD_TYPE != "release") {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("IDs")
            alertDialog.setMessage("DeviceID: " + mRegistrationManager?.deviceId + "\nToken: " + mRegistrationManager?.systemToken)
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ -> }
            alertDialog.show()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Kotlin's nullable equals returns false for a missing scheme or host. Both comparisons ignore
     * case, so "HTTPS" also matches.
     */
    private fun isPortalUrl(uri: Uri): Boolean {
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(domainUrl, ignoreCase = true)
    }

    /**
     * The view model callbacks read mWebView and prefs only when they run, so setting them up
     * before bindUI and Prefs does not matter.
     */
    private fun initialSetup() {
        initViewModel()
        bindUI()

        prefs = Prefs(this)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val androidId = Settings.Secure.getString(this.contentResolver,
                Settings.Secure.ANDROID_ID)

        // The device's ANDROID_ID identifies this install to the portal in the home-page request
        // headers.
        extraHeaders.put("FHUB_APP_DEVICE", androidId)

        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.domStorageEnabled = true
        // The interface only works because JavaScript is enabled just above.
        mWebView?.addJavascriptInterface(JavaScriptInterface(), javaScriptObjName)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie control exists only from API 21 on. Older versions keep their
            // default.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true)
        }

        mWebView?.webViewClient = CustomWebViewClient()

        // Delivered asynchronously, so mRegistrationManager stays null until then and every use
        // goes through ?.
        MarketingCloudSdk.requestSdk { mcsdk -> mRegistrationManager = mcsdk.registrationManager }

        mBtnPhone?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("tel:15555550100")
            }
            startActivity(intent)
        }

        // Called last because its callback may load homeUrl right away and needs the WebView and
        // headers ready.
        internetAccessMonitorSetup()
    }

    private fun internetAccessMonitorSetup() {

        val connectivityCallback = MobileNetworkCallback { isConnected ->
            Handler(Looper.getMainLooper()).post {
                isInternet = isConnected
                Log.w("NETWORK STATE", "ACTIVITY RECEIVED: " + isConnected)
                if (isConnected) {
                    mNoInternet?.visibility = View.GONE

                    // Reload after the first page has loaded, otherwise load the home page
                    if (mIsInit) {
                        mWebView?.reload()
                    } else
                        mWebView?.loadUrl(homeUrl, extraHeaders)
                } else {
                    mNoInternet?.visibility = View.VISIBLE
                }
            }
        }

        mConnectivityMonitor = ConnectivityMonitor(this, lifecycle, connectivityCallback)
        mConnectivityMonitor.enable()
    }

    private fun bindUI() {
        mLlLoading = findViewById(R.id.llLoading)
        mWebView = findViewById(R.id.webView)
        mNoInternet = findViewById(R.id.noInternet)
        mBtnPhone = findViewById(R.id.btnPhone)
    }

    private fun initViewModel() {
        mHomeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        mHomeViewModel.apply {
            // Runs when handleUrlLoading asks for a back navigation. It does nothing if there is
            // no history.
            backURLLoadingCallback = {
                if (mWebView?.canGoBack() == true) {
                    mWebView?.goBack()
                }
            }

            // Opens the dialer with the given tel URL. If no app can handle it, the request is
            // dropped.
            phoneURLLoadingCallback = { url ->
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse(url)
                }
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }

            // Sends non-portal URLs to another app, and drops them if none can handle them.
            externalURLLoadingCallback = { url ->
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }

            // Saves the email for later sessions, adds it to the headers for later home loads, and
            // sets it as contact key and email attribute. If the SDK is not ready yet, the
            // Marketing Cloud update is skipped.
            subscriberURLLoadingCallback = { email ->
                prefs?.userEmail = email
                extraHeaders.put("FHUB_SUBSCRIBER_KEY", email)
                mRegistrationManager?.let {
                    it.edit().setContactKey(email)
                        .setAttribute("email", email)
                        .commit()
                }
            }
        }
    }

    /**
     * Back first walks the WebView history. At its root, the first press only warns and the second
     * press exits.
     */
    override fun onBackPressed() {
        if (mWebView?.canGoBack() == true) {
            mWebView?.goBack()
        } else {
            if (!exit) {
                Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show()
                exit = true
                // A second Back press within 3000 ms exits. After that, the flag resets.
                Handler().postDelayed({ exit = false }, 3000)
            } else {
                super.onBackPressed()
            }
        }
    }

    inner class CustomWebViewClient : WebViewClient() {

        /**
         * Returning true stops the WebView from loading the URL itself, so the view model's result
         * decides whether the page navigates.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return mHomeViewModel.handleUrlLoading(url)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        /**
         * On the first finish the loading overlay hides after 3000 ms, but only if the device is
         * online then. Otherwise mIsInit stays false and the next finish tries again. Later
         * finishes while offline show the offline overlay.
         */
        override fun onPageFinished(view: WebView, url: String) {
            // Handle first load
            if (!mIsInit) {
                Handler().postDelayed({
                    if (isInternet) {
                        mLlLoading?.visibility = View.GONE
                        mIsInit = true
                    }
                }, 3000)
            } else if (!isInternet) {
                mNoInternet?.visibility = View.VISIBLE
            }

            super.onPageFinished(view, url)
        }

        /**
         * Only logs the error. The base handler's default cancels the load.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            Log.e("Loading ERROR", error.toString())
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * Legacy callback, used before API 23.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e("Loading ERROR", errorCode.toString() + ": " + failingUrl)
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Used from API 23 onward in place of the legacy overload above.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e("Loading ERROR", error.toString())
            super.onReceivedError(view, request, error)
        }
    }

    inner class JavaScriptInterface {

        /**
         * Page script calls this off the main thread, so the work is posted to the main looper,
         * where mWebView.url can be read.
         */
        @JavascriptInterface
        fun logBooking(revenueString: String?) {
            Handler(Looper.getMainLooper()).post {
                // Reports only while the current page URL contains "booking/promotions". A null
                // revenue is ignored.
                if (mWebView?.url?.contains("booking/promotions") == true) {
                    revenueString?.let { revenue ->
                        val purchasePrice = BigDecimal(revenue)
                        Answers.getInstance().logPurchase(PurchaseEvent()
                                .putCurrency(Currency.getInstance("USD"))
                                .putItemPrice(purchasePrice))

                        val booking = Booking().apply {
                            this.revenue = purchasePrice.toDouble()
                            pushCampaignInfo = prefs?.pushCampaignInfo
                        }
                        mFirebaseAnalytics?.logEvent(booking)
                        AppsFlyerLib.getInstance().trackEvent(this@HomeActivity, booking.key, booking.parameters)
                    }
                }
            }
        }
    }
}

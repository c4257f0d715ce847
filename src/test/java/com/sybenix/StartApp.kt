/*
 * Runs the app once through the same steps as AppTest, printing the results instead of asserting
 * them. The Android id is set before the activity is built. After that, the WebView client gets a
 * finished page load, every network callback gets the active network, and the clock moves 4 s so
 * that delayed work runs. The output covers every log line, the WebView's last load, the dialog
 * text, the view states and the notifications, and the window is also drawn to a PNG.
 */
package com.sybenix

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.sybenix.presentation.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as a phone would, with Robolectric as the host: `mvn -q test -Dtest=StartApp`.
 * It does the host's part (device id, launcher intent, network up, page load, clock) and prints what
 * the app did.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launcher).setup().get()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Runs the client's page-started and page-finished callbacks for a successful load.
        shadowOf(activity.mWebView).performSuccessfulPageLoadClientCallbacks()
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork) }
        // 4 s passes the 3000 ms after which AppTest expects the loading view to hide.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)

        ShadowLog.getLogs().forEach { println("log ${it.tag}: ${it.msg}") }
        val webView = shadowOf(activity.mWebView)
        println("WebView loaded ${webView.lastLoadedUrl} with headers ${webView.lastAdditionalHttpHeaders}")
        // Throws if no dialog was shown or if it is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("Dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        println("llLoading shown: ${activity.mLlLoading?.visibility == View.VISIBLE}, " +
                "noInternet shown: ${activity.mNoInternet?.visibility == View.VISIBLE}")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.forEach { println("Notification: ${shadowOf(it).contentTitle} - ${shadowOf(it).contentText}") }

        val screen = activity.window.decorView
        // NATIVE graphics mode lets the view draw real pixels into the bitmap, which is sized to
        // the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist,
        // as it does under Maven.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}

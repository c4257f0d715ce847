/*
 * Decides how a WebView URL is handled. handleUrlLoading returns false only for the portal's own
 * host, letting the WebView load it. Otherwise it returns true and routes the URL to a callback.
 * The checks run in a fixed order and the first match wins. If the matching callback is unset, the
 * URL is consumed with no action.
 */
package com.sybenix.domain.home

import android.arch.lifecycle.ViewModel
import android.net.Uri

class HomeViewModel : ViewModel() {

    var externalURLLoadingCallback: ((String)->Unit)? = null
    var phoneURLLoadingCallback: ((String)->Unit)? = null
    var subscriberURLLoadingCallback: ((String)->Unit)? = null
    var backURLLoadingCallback: (()->Unit)? = null

    fun handleUrlLoading(url: String): Boolean {

        if (url == "travelco://back") {

            backURLLoadingCallback?.invoke()
            return true

        } else if (url.startsWith("tel:")) {

            phoneURLLoadingCallback?.invoke(url)
            return true

        } else if (url.contains("#new")) {

            // Any URL containing #new is sent out here, even one on the portal's own host, because
            // this test comes before the host check.
            externalURLLoadingCallback?.invoke(url)
            return true

        } else if (url.startsWith("travelco://set/subscriber_key") ||
                    url.startsWith("travelco://set/user_email")) {

            val lastPartUrl = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.last()
            subscriberURLLoadingCallback?.invoke(lastPartUrl)
            return true
        }

        val uri = Uri.parse(url)
        val host = uri.host
        //Launch WebView for the own site's host, otherwise launch browser
        if (host != null && (host == "travel-portal.example" || host.endsWith(".travel-portal.example"))) {
            return false
        }

        externalURLLoadingCallback?.invoke(url)
        return true
    }
}

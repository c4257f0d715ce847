// Stand-in for the Marketing Cloud SDK's RegistrationManager (see MarketingCloudSdk.kt): the device
// id is made once and kept on the device; with no server there is no push token.
package com.salesforce.marketingcloud.registration

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudSdk
import java.util.UUID

class RegistrationManager internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("marketingcloud", Context.MODE_PRIVATE)

    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    val systemToken: String? = null

    /**
     * The contact key and attributes are kept in memory only, unlike the real SDK, which stores
     * the registration, so a new init starts with no contact key.
     */
    private var contactKey: String? = null

    private val attributes = mutableMapOf<String, String>()

    fun edit() = Editor()

    inner class Editor {
        private var pendingContactKey: String? = null
        private val pendingAttributes = mutableMapOf<String, String>()

        fun setContactKey(key: String) = apply { pendingContactKey = key }

        fun setAttribute(name: String, value: String) = apply { pendingAttributes[name] = value }

        fun commit(): Boolean {
            pendingContactKey?.let { contactKey = it }
            attributes.putAll(pendingAttributes)
            MarketingCloudSdk.log("commit contactKey=$contactKey attributes=$attributes")
            return true
        }
    }
}

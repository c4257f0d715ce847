/*
 * Wraps one private SharedPreferences file that holds the user email and the last push campaign
 * pair saved by the notification receiver.
 */
package com.sybenix.common

import android.content.Context
import android.content.SharedPreferences
import com.sybenix.common.logable.PushCampaignInfo

class Prefs(context: Context) {

    private val USER_EMAIL_KEY = "user_email_key"
    private val PUSH_CAMPAIGN_ID_KEY = "push_campaign_id_key"
    private val AFFILIATE_ID_KEY = "affiliate_id_key"

    private val PREFS_FILENAME = "com.momentumtravel.prefs"

    var prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    var userEmail: String?
        get() = prefs.getString(USER_EMAIL_KEY, null)
        set(value) = prefs.edit().putString(USER_EMAIL_KEY, value).apply()

    /**
     * Reads back null unless both ids were stored. Setting null writes null for both keys, which
     * SharedPreferences treats as removal, and each id is applied in its own edit.
     */
    var pushCampaignInfo: PushCampaignInfo?
        get() {
            val campaignId = prefs.getString(PUSH_CAMPAIGN_ID_KEY, null) ?: return null
            val affiliateId = prefs.getString(AFFILIATE_ID_KEY, null) ?: return null
            return PushCampaignInfo(campaignId, affiliateId)
        }
        set(value) {
            prefs.edit().putString(PUSH_CAMPAIGN_ID_KEY, value?.id).apply()
            prefs.edit().putString(AFFILIATE_ID_KEY, value?.affiliateId).apply()
        }
}

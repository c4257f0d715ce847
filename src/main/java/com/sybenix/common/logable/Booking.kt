/*
 * Describes a booking event for two loggable interfaces under the key booking. Both bundle and
 * parameters are rebuilt on each read from revenue and the optional push campaign.
 */
package com.sybenix.common.logable

import android.os.Bundle
import com.sybenix.common.extensions.AppsFlyerLoggable
import com.sybenix.common.extensions.FirebaseLoggable

class Booking : FirebaseLoggable, AppsFlyerLoggable {

    var pushCampaignInfo: PushCampaignInfo? = null
    var revenue: Double = 0.0

    override val key: String  = "booking"

    override val bundle: Bundle get() {
        return Bundle().apply {
            putDouble("net_revenue", revenue)
            // With no campaign, putString stores a null value under the key. The parameters map
            // below leaves the entry out instead.
            putString("push_campaign_id", pushCampaignInfo?.id)
        }
    }

    override val parameters: HashMap<String, Any> get() {
        // The currency is always USD, and revenue is passed through unconverted.
        return hashMapOf<String, Any>("af_revenue" to revenue, "af_currency" to "USD")
            .apply { pushCampaignInfo?.id?.let{ put("push_campaign_id", it) } }
    }
}

package com.sybenix.common.logable

import android.os.Bundle
import com.sybenix.common.extensions.AppsFlyerLoggable
import com.sybenix.common.extensions.FirebaseLoggable
import com.sybenix.common.extensions.FirebaseLoggableUserProperty

class PushCampaignInfo: FirebaseLoggable, FirebaseLoggableUserProperty, AppsFlyerLoggable {
    private val key1: String = "push_campaign_id"
    private val key2: String = "affiliate_id"

    constructor(fireBaseBundle: Bundle) {
        // Missing keys become empty strings, so id and affiliateId are never null.
        id = fireBaseBundle.getString(key1) ?: ""
        affiliateId = fireBaseBundle.getString(key2) ?: ""
    }

    constructor(id: String, affiliateId: String) {
        this.id = id
        this.affiliateId = affiliateId
    }

    override val name: String
        get() = "push_campaign"

    override fun getBundle(): Bundle {
        return Bundle().apply {
            putString(key1, id)
            putString(key2, affiliateId)
        }
    }

    /**
     * key resolves to name, so the id goes under "push_campaign" here but under "push_campaign_id"
     * in the bundle.
     */
    override fun getParameters(): HashMap<String, Any> = hashMapOf<String, Any>(key to id, key2 to affiliateId)

    override val value: String
        get() = id

    var id: String
    var affiliateId: String

    override val key: String
        get() = name
}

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

    override val bundle: Bundle get() {
        return Bundle().apply {
            putString(key1, id)
            putString(key2, affiliateId)
        }
    }

    override val parameters: HashMap<String, Any> get() = hashMapOf<String, Any>(key1 to id, key2 to affiliateId)

    override val value: String
        get() = id

    var id: String
    var affiliateId: String

    override val key: String
        get() = name
}

/*
 * Holds a push campaign's id and affiliate id and exposes them in three forms: a Bundle, and a map
 * keyed push_campaign_id and affiliate_id, plus a user-property value equal to the id. A Bundle of
 * that same shape can be read back through the first constructor, so bundle and that constructor
 * round-trip.
 */
package com.sybenix.common.logable

import android.os.Bundle
import com.sybenix.common.extensions.AppsFlyerLoggable
import com.sybenix.common.extensions.FirebaseLoggable
import com.sybenix.common.extensions.FirebaseLoggableUserProperty

class PushCampaignInfo: FirebaseLoggable, FirebaseLoggableUserProperty, AppsFlyerLoggable {
    private val PUSH_CAMPAIGN_ID_KEY: String = "push_campaign_id"
    private val AFFILIATE_ID_KEY: String = "affiliate_id"

    constructor(fireBaseBundle: Bundle) {
        // Missing or null entries become empty strings, so id and affiliateId are never null after
        // this constructor.
        id = fireBaseBundle.getString(PUSH_CAMPAIGN_ID_KEY) ?: ""
        affiliateId = fireBaseBundle.getString(AFFILIATE_ID_KEY) ?: ""
    }

    constructor(id: String, affiliateId: String) {
        this.id = id
        this.affiliateId = affiliateId
    }

    override val name: String
        get() = "push_campaign"

    override val bundle: Bundle get() {
        return Bundle().apply {
            putString(PUSH_CAMPAIGN_ID_KEY, id)
            putString(AFFILIATE_ID_KEY, affiliateId)
        }
    }

    override val parameters: HashMap<String, Any> get() = hashMapOf<String, Any>(PUSH_CAMPAIGN_ID_KEY to id, AFFILIATE_ID_KEY to affiliateId)

    override val value: String
        get() = id

    var id: String
    var affiliateId: String

    /**
     * Returns the same push_campaign string as name.
     */
    override val key: String
        get() = name
}

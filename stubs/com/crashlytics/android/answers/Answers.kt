// Stand-in for Crashlytics Answers, which no registry here serves and whose servers nothing here may
// reach: it logs each purchase with its data to Logcat (tag "Answers").
package com.crashlytics.android.answers

import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class PurchaseEvent {
    private var currency: Currency? = null
    private var itemPrice: BigDecimal? = null

    fun putCurrency(currency: Currency) = apply { this.currency = currency }

    fun putItemPrice(itemPrice: BigDecimal) = apply { this.itemPrice = itemPrice }

    override fun toString() = "PurchaseEvent(itemPrice=$itemPrice, currency=$currency)"
}

class Answers private constructor() {

    fun logPurchase(event: PurchaseEvent) {
        Log.i("Answers", "logPurchase $event")
    }

    companion object {
        private val instance = Answers()

        /**
         * Always returns the one instance, even without Fabric.with, whereas the real getInstance
         * looks the kit up in Fabric.
         */
        fun getInstance() = instance
    }
}

// Stand-in for the Google Play Billing Library's Purchase (com.android.billingclient:billing): no
// package registry here serves the library. Its fields are read from the purchase JSON: "productId",
// "purchaseToken", "acknowledged" and "purchaseState", which holds a PurchaseState value.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)

    private val json = JSONObject(originalJson)

    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
}

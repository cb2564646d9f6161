// Stand-in for the Google Play Billing Library's SkuDetails (com.android.billingclient:billing): no
// package registry here serves the library. Its fields are read from the product JSON
// (sku_catalogue.json holds the billing stand-in's products).
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val sku: String = json.optString("productId")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
    val subscriptionPeriod: String = json.optString("subscriptionPeriod")
}

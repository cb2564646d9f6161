// Stand-in for the Google Play Billing Library's SkuDetailsResponseListener
// (com.android.billingclient:billing): no package registry here serves the library.
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

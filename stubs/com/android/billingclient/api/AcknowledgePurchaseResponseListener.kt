// Stand-in for the Google Play Billing Library's AcknowledgePurchaseResponseListener
// (com.android.billingclient:billing): no package registry here serves the library.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

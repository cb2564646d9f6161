// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener
// (com.android.billingclient:billing): no package registry here serves the library.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

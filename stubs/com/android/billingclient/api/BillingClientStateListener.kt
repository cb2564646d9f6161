// Stand-in for the Google Play Billing Library's BillingClientStateListener
// (com.android.billingclient:billing): no package registry here serves the library.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

// Stand-in for the Google Play Billing Library's BillingResult (com.android.billingclient:billing):
// no package registry here serves the library, so the billing stand-in answers with this.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)

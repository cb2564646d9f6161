// Stand-in for the Google Play Billing Library's BillingClient (com.android.billingclient:billing).
// No package registry here serves the library and there is no Play store to talk to, so this
// client answers as for an unpaid user: it connects, supports subscriptions, owns nothing, sells
// nothing (a purchase flow ends as if the user cancelled) and reads its products from
// sku_catalogue.json beside this file. Listeners are called back on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient =
            BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    fun isFeatureSupported(feature: String): BillingResult =
        if (feature == FeatureType.SUBSCRIPTIONS) {
            BillingResult(BillingResponseCode.OK, "")
        } else {
            BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: $feature")
        }

    // Answers at once, on the caller's thread.
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK, ""), ownedPurchasesForTest.toMutableList())

    // Answers with the catalogue's products whose ids were asked for, and only those.
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val catalogue = JSONArray(javaClass.getResourceAsStream("sku_catalogue.json")!!.bufferedReader().use { it.readText() })
        val skuDetailsList = mutableListOf<SkuDetails>()
        for (i in 0 until catalogue.length()) {
            val skuDetails = SkuDetails(catalogue.getJSONObject(i).toString())
            if (skuDetails.sku in params.skusList) {
                skuDetailsList.add(skuDetails)
            }
        }
        mainHandler.post {
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), skuDetailsList)
        }
    }

    // Buys nothing: the purchases listener hears USER_CANCELED with no purchases.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        mainHandler.post {
            purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult(BillingResponseCode.USER_CANCELED, "No purchase can be made with the billing stand-in."),
                null
            )
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        mainHandler.post {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    companion object {
        fun newBuilder(context: Context): Builder = Builder()

        // Test hook: the purchases queryPurchases returns. Empty unless a test sets it; the app
        // never does.
        @Volatile
        @JvmStatic
        var ownedPurchasesForTest: List<Purchase> = emptyList()
    }
}

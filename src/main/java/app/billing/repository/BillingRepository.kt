/*
 * Singleton wrapper around the Play Billing client that restores subscription status, checks owned
 * purchases and publishes each outcome to one LiveData of SubscriptionData. Callers get the
 * LiveData from observePurchaseResults, which checks the network, connects if this instance has
 * not yet connected, and then queries owned subscriptions. Owned purchases go through signature
 * checks and acknowledgement into PremiumHelper. An empty result instead starts a query of product
 * details for display. Purchases started with launchSubscriptionPurchase come back through the
 * PurchasesUpdatedListener, which sends them down the same processing path, and the
 * subscriptionRestored flag lets later calls skip straight to querying.
 */
package app.billing.repository

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.MutableLiveData
import app.billing.model.BillingResult
import app.billing.model.SubscriptionData
import app.billing.model.SubscriptionDetail
import app.timer.PremiumHelper
import app.timer.SubscriptionProducts
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.velbetro.timemaster.common.CrashReporter
import com.velbetro.timemaster.common.Logger
import com.velbetro.timemaster.common.PurchaseVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BillingRepository private constructor(private val application: Application) {

    /**
     * Single channel for every outcome; coroutines on Dispatchers.Default use postValue, because
     * setValue may only be called on the main thread.
     */
    private val resultLiveData = MutableLiveData<SubscriptionData>()

    private val scope: CoroutineScope = MainScope()

    /**
     * Set to true once a billing connection succeeds, so restore calls then query directly instead
     * of connecting again.
     */
    private var subscriptionRestored = false

    /**
     * Receives results of billing flows launched via launchSubscriptionPurchase and maps each
     * response code to a SubscriptionData result.
     */
    private val purchaseUpdateListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: com.android.billingclient.api.BillingResult, purchases: MutableList<Purchase>?) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    resultLiveData.setValue(SubscriptionData(BillingResult.UserCancelled))
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // An already-owned item is not reported as an error; re-querying purchases
                    // lets the normal path mark the user premium and post OK.
                    queryPurchasesAsync()
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    resultLiveData.setValue(SubscriptionData(BillingResult.ServiceDisconnected))
                }
                BillingClient.BillingResponseCode.OK -> {
                    // OK with a null purchases list posts nothing.
                    purchases?.apply { processPurchasesAsync(this) }
                }
                else -> {
                    resultLiveData.setValue(SubscriptionData(BillingResult.Error))
                    Logger.logDebug(TAG, billingResult.debugMessage)
                }
            }
            Logger.logDebug(TAG, "${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Pending purchases are enabled, so PENDING states can reach processPurchasesAsync;
     * purchaseUpdateListener must be declared above because property initializers run top to
     * bottom.
     */
    private val billingClient = BillingClient
            .newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(purchaseUpdateListener)
            .build()

    companion object {
        @Volatile
        private var INSTANCE: BillingRepository? = null
        private const val TAG = "BillingRepository"

        // Double-checked locking: the volatile read avoids locking after creation, and the second
        // check inside synchronized stops two threads from both building a repository. Only the
        // first Application passed in is kept.
        fun getInstance(application: Application): BillingRepository =
                INSTANCE
                        ?: synchronized(this) {
                    INSTANCE
                            ?: BillingRepository(application).also { INSTANCE = it }
                }
    }

    /**
     * Same connect-then-query path as restorePurchases, but without the network check and without
     * posting anything when the connection fails.
     */
    fun restoreSubscriptions() {
        if (!subscriptionRestored) {
            connect { connected ->
                if (connected) {
                    subscriptionRestored = true
                    queryPurchasesAsync()
                } else {
                    subscriptionRestored = false
                }
            }
        } else {
            queryPurchasesAsync()
        }
    }

    /**
     * Starts restoring the purchases and returns the live data that receives the results.
     * */
    fun observePurchaseResults(): MutableLiveData<SubscriptionData> {
        restorePurchases()
        return resultLiveData
    }

    /**
     * The network check comes first, so offline callers get NoNetWork at once instead of waiting
     * on a connection attempt.
     */
    private fun restorePurchases() {
        if (!isNetworkConnected(application)) {
            resultLiveData.setValue(SubscriptionData(BillingResult.NoNetWork))
            return
        }
        if (!subscriptionRestored) {
            connect { connected ->
                if (connected) {
                    subscriptionRestored = true
                    queryPurchasesAsync()
                } else {
                    subscriptionRestored = false
                    resultLiveData.setValue(SubscriptionData(BillingResult.ServiceDisconnected))
                }
            }
        } else {
            queryPurchasesAsync()
        }
    }

    /**
     * Connects to the Play billing service asynchronously; the outcome is passed to [callback].
     * */
    private fun connect(callback: (Boolean) -> Unit) {
        Logger.logDebug(TAG, "connectToPlayBillingService")
        connectWithRetry(callback, 0)
    }

    /**
     * With retryCount starting at 0, disconnections at counts 0, 1 and 2 each retry, and a
     * disconnection at count 3 reports false, giving at most four connection attempts.
     */
    private fun connectWithRetry(callback: (Boolean) -> Unit, retryCount: Int) {
        Logger.logDebug(TAG, "connectToPlayBillingService")
        // No new connection is started when the client is already connected.
        if (billingClient.isReady) {
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: com.android.billingclient.api.BillingResult) {
                Logger.logDebug(TAG, "onBillingSetupFinished")
                // Only an OK setup code counts as success; any other code passes false.
                callback(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
                if (retryCount < 3) {
                    connectWithRetry(callback, retryCount + 1)
                } else {
                    Logger.logDebug(TAG, "onBillingServiceDisconnected")
                    callback(false)
                }
            }
        })
    }

    /**
     * A missing ConnectivityManager or no active network both count as offline.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = connectivityManager?.activeNetworkInfo
        if (info != null && info.isConnected) {
            return true
        }
        return false
    }

    /**
     * Runs on Dispatchers.Default and is reached both from the purchase listener and from
     * queryPurchasesAsync.
     */
    private fun processPurchasesAsync(purchases: List<Purchase>): Job = scope.launch(Dispatchers.Default) {

        // An empty list clears premium status without posting any result.
        if (purchases.isEmpty()) {
            PremiumHelper.setPurchased(false)
            return@launch
        }

        val validPurchases = mutableListOf<Purchase>()

        purchases.forEach { purchase ->
            Logger.logDebug(TAG, "purchase: $purchase")
            // Only PURCHASED entries with a valid signature are kept; PENDING ones are only logged
            // and other states ignored, so a list holding only pending purchases ends in
            // NoValidPurchases.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (verifyPurchaseSignature(purchase)) {
                        validPurchases.add(purchase)
                    }
                }
                Purchase.PurchaseState.PENDING -> {
                    Logger.logDebug(TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                }
            }
        }

        if (validPurchases.isNotEmpty()) {
            // Save date to the prefs
            processNonConsumables(validPurchases)
        } else {
            PremiumHelper.setPurchased(false)
            resultLiveData.postValue(SubscriptionData(BillingResult.NoValidPurchases))
            Logger.logError(TAG, "No valid purchase")
        }
    }

    /**
     * With no public key available, the purchase is treated as invalid.
     */
    private fun verifyPurchaseSignature(purchase: Purchase): Boolean {
        val publicKey = PurchaseVerifier.getPublicKey()
        if (publicKey != null) {
            return PurchaseVerifier.verify(
                    publicKey,
                    purchase.originalJson,
                    purchase.signature
            )
        }
        return false
    }

    /**
     * Only the first purchase is applied; when there is more than one, every purchase's text is
     * concatenated and reported to CrashReporter, and processing continues.
     */
    private fun processNonConsumables(nonConsumables: List<Purchase>) {
        if (nonConsumables.size > 1) {
            var purchaseInfo = ""
            nonConsumables.forEach {
                purchaseInfo += it
            }
            CrashReporter.recordException(IllegalStateException("nonConsumables size > 1, purchaseInfo: $purchaseInfo"))
        }
        val nonConsumable = nonConsumables[0]
        // Unacknowledged purchases are acknowledged first; already-acknowledged ones go straight
        // to recording premium status.
        if (!nonConsumable.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(nonConsumable.purchaseToken)
                    .build()

            // On a non-OK response, premium status and order info are still saved locally, but no
            // result is posted to observers.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    PremiumHelper.setPurchased(true)
                    PremiumHelper.saveOrderInfo(nonConsumable.originalJson)
                    Logger.logDebug(TAG, "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}")
                } else {
                    PremiumHelper.setPurchased(true)
                    PremiumHelper.saveOrderInfo(nonConsumable.originalJson)
                    resultLiveData.postValue(SubscriptionData(BillingResult.OK, isProUser = true))
                    Logger.logDebug(TAG, "Succeed to subscribe:$nonConsumable")
                }
            }
        } else {
            PremiumHelper.setPurchased(true)
            PremiumHelper.saveOrderInfo(nonConsumable.originalJson)
            resultLiveData.postValue(SubscriptionData(BillingResult.OK, isProUser = true))
        }
    }

    /**
     * Rebuilds a SkuDetails from the stored JSON; the outcome arrives later through
     * purchaseUpdateListener, not as a return value.
     */
    fun launchSubscriptionPurchase(activity: Activity, subscriptionDetail: SubscriptionDetail) {
        launchBillingFlow(activity, SkuDetails(subscriptionDetail.skuDetails.originalJson))
    }

    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    private fun queryPurchasesAsync() {
        Logger.logDebug(TAG, "queryPurchasesAsync called")
        scope.launch(Dispatchers.Default) {
            // A device without subscription support gets SubscriptionNotSupported and no purchase
            // query.
            if (isSubscriptionSupported()) {
                // Synchronous query of cached subscription purchases, run here on
                // Dispatchers.Default.
                val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                // With no owned subscription, premium is cleared and product details are loaded
                // for display instead of reporting missing purchases.
                if (result.purchasesList.isNullOrEmpty()) {
                    PremiumHelper.setPurchased(false)
                    querySubscriptionDetails()
                } else {
                    processPurchasesAsync(result.purchasesList ?: emptyList())
                }
            } else {
                Logger.logError(TAG, "Subscription is not supported!")
                resultLiveData.postValue(SubscriptionData(BillingResult.SubscriptionNotSupported))
            }
        }
    }

    private fun querySubscriptionDetails() {
        // Product IDs come from each entry's value in SubscriptionProducts, in its iteration
        // order; sorting by period happens after the details return.
        val products = SubscriptionProducts().getProducts()
        val productIds = arrayListOf<String>().apply {
            for (subscriptionProduct in products) {
                add(subscriptionProduct.value.productId)
            }
        }
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.SUBS)
                .build()
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: com.android.billingclient.api.BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                val subscriptionList = arrayListOf<SubscriptionDetail>()
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // OK with a null or empty detail list posts nothing.
                        if (!skuDetailsList.isNullOrEmpty()) {
                            try {
                                // Details are sorted longest period first, then each one is
                                // wrapped in a SubscriptionDetail with the application context.
                                skuDetailsList
                                        .sortedWith(SubscriptionPeriodComparator(SubscriptionProducts()))
                                        .forEach { skuDetails ->
                                            subscriptionList.add(SubscriptionDetail(application, skuDetails))
                                        }
                                resultLiveData.setValue(
                                        SubscriptionData(
                                                BillingResult.OK,
                                                isProUser = false,
                                                subscriptionDetails = subscriptionList
                                        )
                                )
                            } catch (e: Exception) {
                                // Any exception while sorting or wrapping posts
                                // QuerySubscriptionFailed, carrying whatever details were added
                                // before the failure.
                                CrashReporter.recordException(IllegalStateException(skuDetailsList.toString(), e))
                                resultLiveData.setValue(
                                        SubscriptionData(
                                                BillingResult.QuerySubscriptionFailed,
                                                isProUser = false,
                                                subscriptionDetails = subscriptionList
                                        )
                                )
                            }
                        }
                    }
                    else -> {
                        // Non-OK responses post QuerySubscriptionFailed with an empty detail list.
                        resultLiveData.postValue(
                                SubscriptionData(
                                        BillingResult.QuerySubscriptionFailed,
                                        isProUser = false,
                                        subscriptionDetails = subscriptionList
                                )
                        )
                    }
                }
            }

        })
    }

    /**
     * Any response other than OK counts as unsupported, whatever the cause.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        var succeeded = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> succeeded = true
            else -> Logger.logError(TAG, "isSubscriptionSupported() error: " + result.debugMessage)
        }
        return succeeded
    }
}

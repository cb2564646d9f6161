// Stand-in for the Google Play Billing Library's AcknowledgePurchaseParams
// (com.android.billingclient:billing): no package registry here serves the library.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String?) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}

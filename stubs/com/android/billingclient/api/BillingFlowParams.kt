// Stand-in for the Google Play Billing Library's BillingFlowParams (com.android.billingclient:billing):
// no package registry here serves the library.
package com.android.billingclient.api

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}

// Stand-in for the Google Play Billing Library's SkuDetailsParams (com.android.billingclient:billing):
// no package registry here serves the library.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType = ""

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            skuType = type
            return this
        }

        fun build(): SkuDetailsParams = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}

/*
 * Wraps a billing library SkuDetails for display and works out a pre-discount price and a period
 * label in the constructor. Only products with a yearly period (P1Y) are accepted. Any other
 * period throws, so callers must build this only for yearly products or catch the exception.
 */
package app.billing.model

import android.content.Context
import com.android.billingclient.api.SkuDetails
import com.xfanteam.timemaster.R

class SubscriptionDetail(context: Context, val skuDetails: SkuDetails) {
    private val sku: String
    val price: String
    val originalPrice: String
    val period: String

    init {
        sku = skuDetails.sku
        price = skuDetails.price
        val subscriptionInfo: SubscriptionInfo = when (skuDetails.subscriptionPeriod) {
            "P1Y" -> {
                // Treats the real price as 60% of the original: 6,000,000 micros divided by 0.6
                // gives 10,000,000, which is shown as 10.00 after the currency prefix.
                val originalPriceMicros = skuDetails.priceAmountMicros / 0.6f
                val currencyPrefix = extractCurrencyPrefix()
                SubscriptionInfo(
                    originalPrice = currencyPrefix + String.format("%.2f", originalPriceMicros / 1000000f),
                    period = context.getString(R.string.year, 1),
                    discountInfo = context.getString(R.string.save, "60%")
                )
            }
            else -> throw IllegalArgumentException("Unknown subscription product id: $sku")
        }
        originalPrice = subscriptionInfo.originalPrice
        period = subscriptionInfo.period
    }

    /**
     * Returns the characters of price before its first digit, so "$9.99" gives "$". A price that
     * starts with a digit gives an empty prefix, and a price with no digit gives the whole string.
     */
    private fun extractCurrencyPrefix(): String {
        var priceNumberIndex = 0
        for (c: Char in price.toCharArray()) {
            try {
                Integer.parseInt(c.toString())
                break
            } catch (e: Exception) {
                priceNumberIndex++
            }
        }
        return price.substring(0, priceNumberIndex)
    }

    private data class SubscriptionInfo(
        val originalPrice: String,
        val period: String,
        val discountInfo: String
    )
}

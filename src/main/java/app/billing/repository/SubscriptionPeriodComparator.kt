/*
 * Comparator used to order queried subscription SKU details before display, ranking them by the
 * month count SubscriptionProducts derives from each period.
 */
package app.billing.repository

import app.timer.SubscriptionProducts
import com.android.billingclient.api.SkuDetails
import java.util.Comparator

// Orders sku details by subscription period, longest period first.
class SubscriptionPeriodComparator<T: SkuDetails>(private val subscriptionProducts: SubscriptionProducts): Comparator<T> {
    /**
     * Negating both month counts turns ascending compareValues into descending order: counts 12
     * and 1 compare as -12 against -1, a negative result, so the 12-month item sorts first. A null
     * argument throws through !!.
     */
    override fun compare(skuDetails1: T?, skuDetails2: T?): Int {
        return compareValues(-subscriptionProducts.periodToMonths(skuDetails1!!.subscriptionPeriod), -subscriptionProducts.periodToMonths(skuDetails2!!.subscriptionPeriod))
    }

}

/*
 * Gives screens access to subscription billing by passing every call to the BillingRepository
 * obtained for the application. refresh asks it to restore subscriptions, getSubscriptionData
 * returns its purchase-results LiveData, and launchPurchaseFlow starts a purchase from the given
 * activity. The ViewModel keeps no state beyond that repository reference.
 */
package app.core.shared.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.billing.model.SubscriptionData
import app.billing.model.SubscriptionDetail
import app.billing.repository.BillingRepository

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = BillingRepository.getInstance(application)

    fun refresh() {
        repository.restoreSubscriptions()
    }

    /**
     * Each call starts a restore, so the observer receives the products or the pro state.
     */
    fun getSubscriptionData(): LiveData<SubscriptionData> {
        return repository.observePurchaseResults()
    }

    fun launchPurchaseFlow(activity: Activity, subscriptionDetail: SubscriptionDetail) {
        repository.launchSubscriptionPurchase(activity, subscriptionDetail)
    }
}

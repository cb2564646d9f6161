package app.billing.model

/**
 * With only billResult given, the user is not pro and there are no details.
 */
data class SubscriptionData(
    val billResult: BillingResult, // the status of billing
    val isProUser: Boolean = false, // is pro user
    val subscriptionDetails: List<SubscriptionDetail>? = null
)

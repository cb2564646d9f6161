/*
 * Enumerates billing outcomes, from success to network, support, purchase and cancellation
 * failures.
 */
package app.billing.model

enum class BillingResult {
    OK,
    NoNetWork,
    ServiceDisconnected,
    SubscriptionNotSupported,
    QuerySubscriptionFailed,
    NoValidPurchases,
    UserCancelled,
    Error,
}

package app.billing.model

/**
 * Holds only a product id; equality compares that id.
 */
data class SubscriptionProduct(
    val productId: String
)

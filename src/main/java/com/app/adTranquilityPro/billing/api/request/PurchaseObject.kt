package com.app.adTranquilityPro.billing.api.request

/**
 * One purchase in VerifyPurchaseRequest.purchases: its first product and its Play token.
 */
data class PurchaseObject(
    val productId: String,
    val purchaseToken: String
)

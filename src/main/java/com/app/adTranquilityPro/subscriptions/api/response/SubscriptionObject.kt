/*
 * Holds the product details nested in each plan entry. Every field is nullable, so JSON keys that
 * are missing stay null.
 */
package com.app.adTranquilityPro.subscriptions.api.response

data class SubscriptionObject(
    val name: String?,
    val source: String?,
    val customerFacingName: String?,
    val unitPriceAmount: Float?,
    val planCodes: String?,
    val unitPriceCurrency: String?,
    val planInterval: String?
)

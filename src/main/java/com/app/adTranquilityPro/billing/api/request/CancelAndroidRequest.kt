/*
 * Body of the Play subscription cancellation call, serialised by Gson under these field names.
 */
package com.app.adTranquilityPro.billing.api.request

data class CancelAndroidRequest(
    val reason: String,
    val subscriptionId: String,
    val purchaseToken: String,
    val email: String
)

/*
 * Describes one subscription entry in a plans response, filled in by Gson.
 */
package com.app.adTranquilityPro.subscriptions.api.response

import java.util.Date

data class SubscriptionPlanInfoInfoResponse(
    val status: String?,
    val updatedAt: Date?,
    val createdAt: Date?,
    val price: Float?,
    val priceCurrency: String?,
    val planId: String?,
    val paid: Boolean?,
    val last4: String?,
    val sub_id: String?,
    val product: SubscriptionObject,
    val dueDate: Date?,
    val subscriptionBasePlan: List<String>?
)

/*
 * Body of the Stripe cancellation call, carrying the reason and subscription id.
 */
package com.app.adTranquilityPro.billing.api.request

data class CancelStripeRequest(
    val reason: String,
    val subId: String
)

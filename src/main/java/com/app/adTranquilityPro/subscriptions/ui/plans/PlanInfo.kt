/*
 * Bundles one plan's display prices, type and billing identifiers. The price and trial fields are
 * var, so they can change after creation.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import com.android.billingclient.api.ProductDetails

data class PlanInfo(
    var hasTrial: Boolean,
    var totalPrice: Double,
    var totalPriceWithoutDiscount: String,
    var periodPrice: String,
    val type: PlanType,
    val isPopular: Boolean,

    val currencyCode: String,

    val title: String,
    val basePlanId: String,
    val offerToken: String,
    val details: ProductDetails?,
)

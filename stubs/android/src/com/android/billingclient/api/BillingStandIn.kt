// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that
// cannot run here: only the members the app calls. Products come from res/raw/billing_products.json;
// every purchase answers unpaid (USER_CANCELED) unless a test calls BillingStandIn.setNextPurchasePaid().
package com.android.billingclient.api

import android.content.Context
import org.json.JSONArray

/**
 * The stand-in's own state: the product list read from its data file, the purchases made so far
 * (in memory) and the test switch that makes the next purchase paid.
 */
object BillingStandIn {

    private const val PRODUCTS_RESOURCE = "billing_products"

    private var nextPurchasePaid = false
    private val purchases = mutableListOf<Purchase>()

    /** For tests only: the next launched purchase is answered as paid. */
    @JvmStatic
    @Synchronized
    fun setNextPurchasePaid() {
        nextPurchasePaid = true
    }

    @Synchronized
    internal fun takeNextPurchasePaid(): Boolean = nextPurchasePaid.also { nextPurchasePaid = false }

    /** A new purchase replaces the one holding oldPurchaseToken, as an upgrade or downgrade does. */
    @Synchronized
    internal fun addPurchase(purchase: Purchase, oldPurchaseToken: String?) {
        purchases.removeAll { it.purchaseToken == oldPurchaseToken }
        purchases.add(purchase)
    }

    @Synchronized
    internal fun ownedPurchases(productType: String): List<Purchase> =
        purchases.filter { it.productType == productType }

    internal fun loadProducts(context: Context): List<ProductDetails> {
        val resId = context.resources.getIdentifier(PRODUCTS_RESOURCE, "raw", context.packageName)
        val json = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
        val products = JSONArray(json)
        return (0 until products.length()).map { index ->
            val product = products.getJSONObject(index)
            val offers = product.optJSONArray("offers") ?: JSONArray()
            ProductDetails(
                productId = product.getString("productId"),
                productType = product.getString("productType"),
                name = product.getString("name"),
                subscriptionOfferDetails = (0 until offers.length()).map { offerIndex ->
                    val offer = offers.getJSONObject(offerIndex)
                    val phases = offer.getJSONArray("pricingPhases")
                    ProductDetails.SubscriptionOfferDetails(
                        basePlanId = offer.getString("basePlanId"),
                        offerToken = offer.getString("offerToken"),
                        pricingPhases = ProductDetails.PricingPhases(
                            (0 until phases.length()).map { phaseIndex ->
                                val phase = phases.getJSONObject(phaseIndex)
                                ProductDetails.PricingPhase(
                                    billingPeriod = phase.getString("billingPeriod"),
                                    priceAmountMicros = phase.getLong("priceAmountMicros"),
                                    priceCurrencyCode = phase.getString("priceCurrencyCode"),
                                )
                            }
                        ),
                    )
                }.takeIf { it.isNotEmpty() },
            )
        }
    }
}

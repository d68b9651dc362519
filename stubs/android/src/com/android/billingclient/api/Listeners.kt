// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that
// cannot run here: only the members the app calls. Products come from res/raw/billing_products.json;
// every purchase answers unpaid (USER_CANCELED) unless a test calls BillingStandIn.setNextPurchasePaid().
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

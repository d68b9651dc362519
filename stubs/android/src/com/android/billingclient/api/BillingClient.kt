// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that
// cannot run here: only the members the app calls. Products come from res/raw/billing_products.json;
// every purchase answers unpaid (USER_CANCELED) unless a test calls BillingStandIn.setNextPurchasePaid().
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(
    private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener,
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    var isReady: Boolean = false
        private set

    /**
     * Play Billing binds to the Play Store service and can fail to set up; this stub always
     * reports OK on the next turn of the main looper and never reports a lost connection.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onProductDetailsResponse(disconnected(), emptyList()) }
            return
        }
        val catalogue = BillingStandIn.loadProducts(context)
        val found = params.productList.mapNotNull { wanted ->
            catalogue.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
        }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), found) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) {
            mainHandler.post { listener.onQueryPurchasesResponse(disconnected(), emptyList()) }
            return
        }
        val owned = BillingStandIn.ownedPurchases(params.productType)
        mainHandler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), owned) }
    }

    /**
     * Opens the (stand-in) purchase screen. Its answer goes to the PurchasesUpdatedListener: unpaid
     * (USER_CANCELED) unless a test has set the next purchase paid.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Play Billing shows its purchase screen; this stub shows nothing and ignores the
        // activity. It answers through the listener on the next main-looper turn: USER_CANCELED
        // when no test set the next purchase paid, otherwise OK with a purchase holding a random
        // token.
        if (!isReady) return disconnected()
        val paid = BillingStandIn.takeNextPurchasePaid()
        mainHandler.post {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not paid"), null
                )
            } else {
                val details = params.productDetailsParamsList.map { it.productDetails }
                val purchase = Purchase(
                    products = details.map { it.productId },
                    purchaseToken = UUID.randomUUID().toString(),
                    purchaseTime = System.currentTimeMillis(),
                    accountIdentifiers = params.obfuscatedAccountId?.let { AccountIdentifiers(it) },
                    productType = details.first().productType,
                )
                BillingStandIn.addPurchase(purchase, params.subscriptionUpdateParams?.oldPurchaseToken)
                purchasesUpdatedListener.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.OK, ""), listOf(purchase)
                )
            }
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = apply { pendingPurchasesEnabled = true }

        fun build(): BillingClient {
            require(pendingPurchasesEnabled) { "Support for pending purchases must be enabled." }
            return BillingClient(
                context.applicationContext ?: context,
                requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            )
        }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}

/*
 * Wraps one Play Billing connection for the subscription screens. Every call to the client goes
 * through whenReady, which queues it until the connection is set up. Product details go into a
 * BehaviorSubject that the plans screens observe. A purchase starts with launchBillingFlow, which
 * installs a fresh status subject, and ends in onPurchasesUpdated, which sends the purchase to the
 * backend and emits Success or Failed on that subject. getLatestToken stores the newest owned
 * purchase in SubscriptionInteractor.
 */
package com.app.adTranquilityPro.billing.domain

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.app.ui.CurrentActivityHolder
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.ReplaySubject
import timber.log.Timber

/**
 * ISO 8601 period strings, the format Play Billing uses for a pricing phase's billing period.
 */
internal const val MONTH_PLAN = "P1M"
internal const val THREE_MONTHS_PLAN = "P3M"
internal const val YEAR_PLAN = "P1Y"
internal const val WEEK_PLAN = "P1W"

/**
 * Play Billing product id of the subscription whose base plans the plans screen lists.
 */
internal const val SUBSCRIPTION_PRODUCT_ID = "protection.subscription"

/**
 * Drives the Play Billing client: loads the subscription's product details for the plans screens,
 * launches a purchase on the current activity, has each paid purchase verified by the backend
 * (BillingInteractor.verifyPurchase) and reports the outcome as a PurchaseStatus.
 */
class AppBillingClient(
    context: Context,
    private val currentActivityHolder: CurrentActivityHolder,
    private val billingInteractor: BillingInteractor,
    private val subscriptionInteractor: SubscriptionInteractor,
    private val analyticsEventTrackerInteractor: AnalyticsEventTrackerInteractor,
    val subscriptionsPreferences: SubscriptionsPreferences,
) : PurchasesUpdatedListener {

    /**
     * Registering this object as the listener routes every purchase result to onPurchasesUpdated;
     * the library requires pending purchases to be enabled before build.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    // Requests made while the connection is being set up; they run once it is ready.
    private val pendingRequests = mutableListOf<() -> Unit>()

    /**
     * Starts with an empty list, so a subscriber gets an empty list before any load. Each
     * successful query replaces the whole list, so loading a retain product replaces the plan
     * list.
     */
    private val subscriptionsSubject = BehaviorSubject.createDefault<List<ProductDetails>>(emptyList())

    // A new subject per launched flow: the result of that flow is kept until the caller subscribes,
    // and results of earlier flows are not replayed.
    private var verifyPurchaseSubject: ReplaySubject<PurchaseStatus> = ReplaySubject.create()

    fun loadPlanView() {
        queryProductDetails(SUBSCRIPTION_PRODUCT_ID)
    }

    fun querySkuOfRetain(sku: String) {
        queryProductDetails(sku)
    }

    fun getSubscriptionsObservable(): Flowable<List<ProductDetails>> =
        subscriptionsSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    /**
     * The name of the last loaded subscription product.
     */
    fun getTitle(): String = subscriptionsSubject.value?.firstOrNull()?.name ?: ""

    /**
     * The subject is swapped in before any check, so a caller that subscribes afterwards gets this
     * flow's result even when no activity is present. The activity is captured now and used once
     * the connection is ready.
     */
    fun launchBillingFlow(params: BillingFlowParams) {
        val verifySubject = ReplaySubject.create<PurchaseStatus>()
        verifyPurchaseSubject = verifySubject
        val activity = currentActivityHolder.currentActivity
        if (activity == null) {
            verifySubject.onNext(PurchaseStatus.Failed)
            return
        }
        whenReady {
            val result = billingClient.launchBillingFlow(activity, params)
            // An OK result only means the purchase sheet opened; the outcome arrives later through
            // onPurchasesUpdated.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Timber.e("billing flow not launched: ${result.responseCode} ${result.debugMessage}")
                verifySubject.onNext(PurchaseStatus.Failed)
            }
        }
    }

    /**
     * BUFFER keeps every status, and the replay subject also hands the status to a caller that
     * subscribes after it was emitted.
     */
    fun getVerifyPurchaseObservable(): Flowable<PurchaseStatus> =
        verifyPurchaseSubject.hide().toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Stores the token and product of the newest owned subscription purchase, then calls onResponse.
     */
    fun getLatestToken(onResponse: () -> Unit) {
        // With no owned purchases, the stored token and product are left as they were, but
        // onResponse still runs.
        whenReady {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { _, purchases ->
                purchases.maxByOrNull { it.purchaseTime }?.let { purchase ->
                    subscriptionInteractor.oldToken = purchase.purchaseToken
                    subscriptionInteractor.latestSku = purchase.products[0]
                }
                onResponse()
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The subject is captured now, so a flow launched while verification is running does not
        // receive this purchase's result.
        val verifySubject = verifyPurchaseSubject
        // User cancellation, errors and an OK result with no purchases all end as Failed.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            Timber.d("purchase not paid: ${billingResult.responseCode} ${billingResult.debugMessage}")
            verifySubject.onNext(PurchaseStatus.Failed)
            return
        }
        val purchase = purchases[0]
        // Only the first purchase and its first product decide the plan lookup; the whole list is
        // still sent for verification.
        val productId = purchase.products[0]
        // The trial offer of the bought product, if it has one
        val offers = subscriptionsSubject.value
            ?.firstOrNull { it.productId == productId }
            ?.subscriptionOfferDetails
            .orEmpty()
        // A trial is an offer whose first pricing phase costs 0 micros. For example, with offers
        // [trial at 0, base at 4990000], the trial is sent with the flag true. Without a trial,
        // the first offer's base plan is sent with false. If the product is not in the loaded
        // list, the base plan id is empty.
        val trialOffer = offers.firstOrNull { it.pricingPhases.pricingPhaseList[0].priceAmountMicros == 0L }
        billingInteractor.verifyPurchase(
            purchases,
            trialOffer != null,
            (trialOffer ?: offers.firstOrNull())?.basePlanId ?: "",
            productId,
            purchase.accountIdentifiers
        ).subscribe({
            verifySubject.onNext(PurchaseStatus.Success)
        }, { t ->
            Timber.e(t)
            // Verification errors are reported as non-fatal events as well as logged.
            analyticsEventTrackerInteractor.sendNonFatalCrashEvent(t)
            verifySubject.onNext(PurchaseStatus.Failed)
        })
    }

    private fun queryProductDetails(productId: String) {
        whenReady {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                ).build()
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetails ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A failed query leaves the previously loaded list in place.
                    subscriptionsSubject.onNext(productDetails)
                } else {
                    Timber.e("product details not loaded: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }
        }
    }

    private fun whenReady(request: () -> Unit) {
        if (billingClient.isReady) {
            request()
            return
        }
        // Only the first queued request starts a connection; later ones wait on the same setup.
        pendingRequests.add(request)
        // The connection is already being set up
        if (pendingRequests.size > 1) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The queue is copied and cleared before anything runs, so requests run at most
                // once. After a failed setup, the queued requests are dropped, and the next
                // whenReady starts a new connection.
                val requests = pendingRequests.toList()
                pendingRequests.clear()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    requests.forEach { it() }
                } else {
                    Timber.e("billing setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                }
            }

            // After a disconnect the client is no longer ready, so the next whenReady reconnects.
            override fun onBillingServiceDisconnected() {
                Timber.d("billing service disconnected")
            }
        })
    }
}

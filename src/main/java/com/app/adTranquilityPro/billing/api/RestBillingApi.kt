/*
 * Implements the billing backend calls with Fuel: each method serialises its request with Gson,
 * posts it as a JSON body to a fixed relative path and hands the call back as an RxJava 3
 * Completable, so callers only learn success or failure.
 */
package com.app.adTranquilityPro.billing.api

import com.app.adTranquilityPro.app.extensions.toV3Completable
import com.app.adTranquilityPro.billing.api.request.CancelAndroidRequest
import com.app.adTranquilityPro.billing.api.request.CancelStripeRequest
import com.app.adTranquilityPro.billing.api.request.VerifyPurchaseRequest
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxCompletable
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Completable

class RestBillingApi(
    private val gson: Gson
) : BillingApi {
    override fun verifyPurchase(request: VerifyPurchaseRequest): Completable {
        // The path is relative, so Fuel resolves it against whatever base path its manager is
        // configured with.
        val jsonRequest = "/api/v1/in-app-payments/verify-purchases".httpPost().apply {
            val json = gson.toJson(request)
            // Clearing the headers first leaves Content-type as the only header set on the request
            // here.
            body(json).headers.clear()
            appendHeader("Content-type", "application/json")
        }
        // The response body is ignored; only whether the call succeeded reaches the caller.
        return jsonRequest.rxCompletable().toV3Completable()
    }
    override fun cancelStripeSub(request: CancelStripeRequest): Completable {
        val jsonRequest = "/api/v2/users/cancelStripeSubscriptions".httpPost().apply {
            val json = gson.toJson(request)
            body(json).headers.clear()
            appendHeader("Content-type", "application/json")
        }
        return jsonRequest.rxCompletable().toV3Completable()
    }
    override fun cancelAndroidSub(request: CancelAndroidRequest): Completable {
        // Cancelling a Play subscription posts to the refund-purchase endpoint, unlike the Stripe
        // cancellation.
        val jsonRequest = "/api/v1/in-app-payments/refund-purchase".httpPost().apply {
            val json = gson.toJson(request)
            body(json).headers.clear()
            appendHeader("Content-type", "application/json")
        }

        return jsonRequest.rxCompletable().toV3Completable()

    }
}

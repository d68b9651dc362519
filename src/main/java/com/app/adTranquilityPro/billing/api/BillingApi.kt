/*
 * Declares the backend calls for purchase verification and the two kinds of cancellation; each one
 * completes once the server accepts the request, or errors.
 */
package com.app.adTranquilityPro.billing.api

import com.app.adTranquilityPro.billing.api.request.CancelAndroidRequest
import com.app.adTranquilityPro.billing.api.request.CancelStripeRequest
import com.app.adTranquilityPro.billing.api.request.VerifyPurchaseRequest
import io.reactivex.rxjava3.core.Completable

interface BillingApi {
    fun verifyPurchase(request: VerifyPurchaseRequest) : Completable
    fun cancelStripeSub(request: CancelStripeRequest): Completable
    fun cancelAndroidSub(request: CancelAndroidRequest): Completable
}

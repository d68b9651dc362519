/*
 * Declares the subscription calls as RxJava 3 Singles: one check for an active subscription keyed
 * by email, and two plan lookups, one for Play in-app payments and one for Stripe.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.app.adTranquilityPro.subscriptions.api.response.VerifyEmailSubscriptionResponse
import io.reactivex.rxjava3.core.Single

interface SubscriptionApi {
    fun hasActiveSubscription(email: String): Single<VerifyEmailSubscriptionResponse>
    fun activeSubscriptionPlan(): Single<SubscriptionPlansResponse>
    fun activeStripeSubscriptionPlan(): Single<SubscriptionPlansResponse>
}

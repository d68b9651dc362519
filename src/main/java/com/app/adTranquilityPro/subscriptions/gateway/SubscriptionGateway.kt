/*
 * Wraps the subscription API in three Single-returning calls. Only the email lookup is mapped
 * through the converter into domain Subscriptions; both plan queries return the raw plans response
 * unchanged.
 */
package com.app.adTranquilityPro.subscriptions.gateway

import com.app.adTranquilityPro.subscriptions.api.SubscriptionApi
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionConverter
import com.app.adTranquilityPro.subscriptions.domain.Subscriptions

import io.reactivex.rxjava3.core.Single

class SubscriptionGateway(
    private val subscriptionApi: SubscriptionApi,
    private val subscriptionConverter: SubscriptionConverter,
) {

    /**
     * Errors from the API call pass through map untouched and reach the subscriber as Single
     * errors.
     */
    fun getSubscriptions(email: String): Single<Subscriptions> {
        return subscriptionApi.hasActiveSubscription(email)
            .map(subscriptionConverter::fromRemote)
    }

    fun getPlans(): Single<SubscriptionPlansResponse> {
        return subscriptionApi.activeSubscriptionPlan()
    }
    fun getStripePlans(): Single<SubscriptionPlansResponse> {
        return subscriptionApi.activeStripeSubscriptionPlan()
    }
}

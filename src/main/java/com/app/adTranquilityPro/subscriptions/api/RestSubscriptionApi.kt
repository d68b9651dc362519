/*
 * Implements SubscriptionApi with Fuel GET requests on relative paths, each converted with
 * toV3Single. Every call builds its own request, resets it to a JSON content type and parses the
 * body with a new Gson through a dedicated deserializer.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.app.extensions.toV3Single
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.app.adTranquilityPro.subscriptions.api.response.VerifyEmailSubscriptionResponse
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.rx.rxResponseObject
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Single

class RestSubscriptionApi: SubscriptionApi {
    override fun hasActiveSubscription(email: String): Single<VerifyEmailSubscriptionResponse> {
        // The email is sent as a URL query parameter, and it is the only parameter of this lookup.
        val request = "/api/v2/users/subscriptions".httpGet(listOf("email" to email))
        // Headers are cleared first, so anything already set on the request is dropped and
        // Content-type is the only header this code adds.
        request.headers.clear()
        request.request.appendHeader("Content-type", "application/json")
        val gson = Gson()

        return request.rxResponseObject(HasActiveSubscriptionDeserializer(gson))
            .toV3Single()
    }

    override fun activeSubscriptionPlan(): Single<SubscriptionPlansResponse> {
        val request = "/api/v2/users/getUserPlans?source=play-in-app-payments".httpGet()
        request.headers.clear()
        request.request.appendHeader("Content-type", "application/json")
        val gson = Gson()

        return request.rxResponseObject(ActiveSubscriptionPlanDeserializer(gson))
            .toV3Single()
    }

    override fun activeStripeSubscriptionPlan(): Single<SubscriptionPlansResponse> {
        // This differs from the Play plans call only in the source query value and the
        // deserializer class.
        val request = "/api/v2/users/getUserPlans?source=stripe".httpGet()
        request.headers.clear()
        request.request.appendHeader("Content-type", "application/json")
        val gson = Gson()

        return request.rxResponseObject(ActiveStripeSubscriptionPlanDeserializer(gson))
            .toV3Single()
    }
}

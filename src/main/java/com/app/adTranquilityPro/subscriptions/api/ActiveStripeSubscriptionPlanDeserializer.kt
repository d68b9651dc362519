/*
 * Turns the body of the Stripe plans request into a SubscriptionPlansResponse by having the
 * injected Gson read the stream against the matching type token.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ActiveStripeSubscriptionPlanDeserializer constructor(private val gson: Gson)
    : ResponseDeserializable<SubscriptionPlansResponse> {
    override fun deserialize(reader: Reader): SubscriptionPlansResponse? =
        gson.fromJson(reader, ActiveStripeSubscriptionPlanTypeToken().type)
}

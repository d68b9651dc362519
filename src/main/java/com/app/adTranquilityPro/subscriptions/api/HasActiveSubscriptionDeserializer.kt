/*
 * Turns the body of the subscription check into a VerifyEmailSubscriptionResponse through Gson and
 * the matching type token. Gson returns null when the body is empty.
 */
package com.app.adTranquilityPro.subscriptions.api

import com.app.adTranquilityPro.subscriptions.api.response.VerifyEmailSubscriptionResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class HasActiveSubscriptionDeserializer constructor(private val gson: Gson)
    : ResponseDeserializable<VerifyEmailSubscriptionResponse> {
    override fun deserialize(reader: Reader): VerifyEmailSubscriptionResponse? =
        gson.fromJson(reader, HasActiveSubscriptionTypeToken().type)
}

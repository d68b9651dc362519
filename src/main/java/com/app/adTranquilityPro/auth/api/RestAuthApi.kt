/*
 * Posts the TokenRequest as JSON to the token path and parses the reply into a TokenResponse. Fuel
 * resolves the relative path against its basePath. toV3Single hands the result back as the RxJava
 * 3 Single that AuthApi declares.
 */
package com.app.adTranquilityPro.auth.api

import com.app.adTranquilityPro.app.extensions.toV3Single
import com.app.adTranquilityPro.auth.api.request.TokenRequest
import com.app.adTranquilityPro.auth.api.response.TokenResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxResponseObject
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Single
import java.io.Reader

class RestAuthApi(
    private val gson: Gson
) : AuthApi {
    override fun getToken(request: TokenRequest): Single<TokenResponse> {
        return "/api/v1/auth/token".httpPost()
            .body(gson.toJson(request))
            .appendHeader("Content-type", "application/json")
            .rxResponseObject(object : ResponseDeserializable<TokenResponse> {
                // Gson reads the response body straight from the stream into a TokenResponse, with
                // no intermediate string.
                override fun deserialize(reader: Reader): TokenResponse =
                    gson.fromJson(reader, TokenResponse::class.java)
            }).toV3Single()
    }
}

/*
 * Posts a PushTokenRequest as JSON to the push-token path, which Fuel resolves against its
 * basePath. The response body is ignored: the Completable only completes or fails. toV3Completable
 * returns the RxJava 3 type that PushMessagesApi declares.
 */
package com.app.adTranquilityPro.pushmessages.api

import com.app.adTranquilityPro.app.extensions.toV3Completable
import com.app.adTranquilityPro.pushmessages.api.request.PushTokenRequest
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxCompletable
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Completable

class RestPushMessagesApi(
    private val gson: Gson
) : PushMessagesApi {
    override fun sendToken(request: PushTokenRequest): Completable {
        return "/api/v1/users/push-token".httpPost()
            .body(gson.toJson(request))
            .appendHeader("Content-type", "application/json")
            .rxCompletable()
            .toV3Completable()
    }
}

/*
 * Implements the email contract over HTTP. Each request object is turned into JSON with the
 * injected Gson, POSTed with Fuel to a relative path, and exposed as an RxJava 3 Completable. The
 * two methods differ only in their path and payload type.
 */
package com.app.adTranquilityPro.analytics.api

import com.app.adTranquilityPro.analytics.api.request.EmailDataRequest
import com.app.adTranquilityPro.analytics.api.request.EmailSupportRequest
import com.app.adTranquilityPro.app.extensions.toV3Completable
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.rx.rxCompletable
import com.google.gson.Gson

import io.reactivex.rxjava3.core.Completable

class RestEmailDataApi(
    private val gson: Gson
) : EmailDataApi {
    override fun sendEmailData(emailData: EmailDataRequest): Completable {
        val emailDataBody = gson.toJson(emailData)
        return "/api/v2/users/sendReviewEmail".httpPost()
            .body(emailDataBody)
            .apply {
                // Drops any headers already on the request, so Content-type is set afresh instead
                // of being appended to an existing entry.
                headers.clear()
                appendHeader("Content-type", "application/json")
            }
            .rxCompletable()
            .toV3Completable()
    }

    override fun sendSupport(emailData: EmailSupportRequest): Completable {
        val emailDataBody = gson.toJson(emailData)
        return "/api/v2/users/sendSupportEmail".httpPost()
            .body(emailDataBody)
            .apply {
                // Same header reset as for the review email; keep the two methods in step if the
                // headers change.
                headers.clear()
                appendHeader("Content-type", "application/json")
            }
            .rxCompletable()
            .toV3Completable()
    }
}

/*
 * Forwards email data and support requests to EmailDataApi, returning the api's Completable as is,
 * so callers decide when to subscribe and how to handle errors.
 */
package com.app.adTranquilityPro.analytics.repository

import com.app.adTranquilityPro.analytics.api.EmailDataApi
import com.app.adTranquilityPro.analytics.api.request.EmailDataRequest
import com.app.adTranquilityPro.analytics.api.request.EmailSupportRequest

import io.reactivex.rxjava3.core.Completable

class EmailDataRepository(
    private val api: EmailDataApi
) {

    fun sendEmailDataToServer(data: EmailDataRequest): Completable =
        api.sendEmailData(data)

    fun sendEmailSupportToServer(data: EmailSupportRequest): Completable =
        api.sendSupport(data)
}

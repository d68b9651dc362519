/*
 * Contract for sending review and support email payloads; each call returns a Completable that
 * completes or errors when the send finishes.
 */
package com.app.adTranquilityPro.analytics.api

import com.app.adTranquilityPro.analytics.api.request.EmailDataRequest
import com.app.adTranquilityPro.analytics.api.request.EmailSupportRequest

import io.reactivex.rxjava3.core.Completable

interface EmailDataApi {
    fun sendEmailData(emailData : EmailDataRequest) : Completable
    fun sendSupport(emailData: EmailSupportRequest) : Completable
}

/*
 * Sends email data and support requests to the repository, skipping any request whose email is
 * empty. The send methods return a Completable for the caller to subscribe to; the update methods
 * subscribe on the io scheduler themselves and only log failures.
 */
package com.app.adTranquilityPro.analytics.domain

import com.app.adTranquilityPro.analytics.api.request.EmailDataRequest
import com.app.adTranquilityPro.analytics.api.request.EmailSupportRequest
import com.app.adTranquilityPro.analytics.repository.EmailDataRepository

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class EmailDataInteractor(
    private val repository: EmailDataRepository
) {
    fun sendEmailData(data: EmailDataRequest): Completable {
        return when {
            // An empty email completes at once without calling the repository.
            data.email.isEmpty() -> Completable.complete()
            else -> repository.sendEmailDataToServer(data)
        }
    }

    /**
     * Fire-and-forget: the subscription is not kept, success does nothing, and errors go to
     * Timber.e, which the tracker's planted tree reports as non-fatal crashes.
     */
    fun updateEmailData(data: EmailDataRequest) {
        sendEmailData(data)
            .subscribeOn(Schedulers.io())
            .subscribe({
            }, {
                Timber.e(it)
            })
    }

    fun sendSupport(data: EmailSupportRequest): Completable {
        return when {
            data.email.isEmpty() -> Completable.complete()
            else -> repository.sendEmailSupportToServer(data)
        }
    }

    /**
     * Same pattern as updateEmailData, for support requests.
     */
    fun updateEmailSupport(data: EmailSupportRequest) {
        sendSupport(data)
            .subscribeOn(Schedulers.io())
            .subscribe({
            }, {
                Timber.e(it)
            })
    }
}

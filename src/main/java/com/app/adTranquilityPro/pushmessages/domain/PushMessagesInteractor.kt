package com.app.adTranquilityPro.pushmessages.domain

import android.content.Context
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.pushmessages.api.PushMessagesApi
import com.app.adTranquilityPro.pushmessages.api.request.PushTokenRequest
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class PushMessagesInteractor(
    private val api: PushMessagesApi,
    private val context: Context,
    private val appDataRepository: AppDataRepository
) {

    /**
     * Asks Firebase for the current push token and sends it to the backend. Without an
     * initialised Firebase app there is no token to ask for, and nothing is sent.
     */
    fun updateToken() {
        if (FirebaseApp.getApps(context).isEmpty()) {
            Timber.d("no Firebase app, push token not updated")
            return
        }
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                sendToken(token)
                    .subscribeOn(Schedulers.io())
                    .subscribe({}, { Timber.e(it) })
            }
            .addOnFailureListener { Timber.e(it) }
    }

    fun sendToken(token: String): Completable =
        api.sendToken(PushTokenRequest(appDataRepository.getInstallationId(), token))
}

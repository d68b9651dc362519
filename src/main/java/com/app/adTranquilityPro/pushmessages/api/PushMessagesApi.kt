/*
 * Sends an installation's push token to the backend; only success or failure comes back.
 */
package com.app.adTranquilityPro.pushmessages.api

import com.app.adTranquilityPro.pushmessages.api.request.PushTokenRequest
import io.reactivex.rxjava3.core.Completable

interface PushMessagesApi {
    fun sendToken(request: PushTokenRequest): Completable
}

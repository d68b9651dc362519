package com.app.adTranquilityPro.auth.domain

import com.app.adTranquilityPro.auth.api.AuthApi
import com.app.adTranquilityPro.auth.api.request.TokenRequest
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Request
import io.reactivex.rxjava3.core.Single

/**
 * Gets this installation's token from the backend (there is no sign-in: the backend keeps one
 * plain token per installation id) and puts it on every later request to the backend, which knows
 * the installation's user by it.
 */
class AuthInteractor(
    private val authApi: AuthApi
) {

    init {
        token = ""
        // Registered once per process: a second interactor replaces the first one's interceptor.
        FuelManager.instance.removeRequestInterceptor(authorizationInterceptor)
        FuelManager.instance.addRequestInterceptor(authorizationInterceptor)
    }

    fun getToken(type: String, id: String): Single<String> =
        authApi.getToken(TokenRequest(type, id))
            .map { it.token }
            .doOnSuccess { token = it }

    companion object {
        @Volatile
        private var token: String = ""

        /**
         * Runs when a request is sent, after the APIs have set their own headers. Requests to other
         * hosts than the backend are left as they are.
         */
        private val authorizationInterceptor: ((Request) -> Request) -> ((Request) -> Request) =
            { next ->
                { request ->
                    val basePath = FuelManager.instance.basePath
                    if (token.isNotEmpty() && basePath != null && request.url.toString().startsWith(basePath)) {
                        request.header(Headers.AUTHORIZATION, "Bearer $token")
                    }
                    next(request)
                }
            }
    }
}

/*
 * Fetches this installation's backend token from an id kind and id; RestAuthApi implements it over
 * HTTP.
 */
package com.app.adTranquilityPro.auth.api

import com.app.adTranquilityPro.auth.api.request.TokenRequest
import com.app.adTranquilityPro.auth.api.response.TokenResponse
import io.reactivex.rxjava3.core.Single

interface AuthApi {
    fun getToken(request: TokenRequest): Single<TokenResponse>
}

/*
 * Gson-parsed reply of the token call; token is the bearer value.
 */
package com.app.adTranquilityPro.auth.api.response

data class TokenResponse(
    val token: String
)

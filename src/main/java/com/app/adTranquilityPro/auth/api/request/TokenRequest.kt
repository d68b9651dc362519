package com.app.adTranquilityPro.auth.api.request

/**
 * Gson body of the token call: the kind of id (e.g. "android_id") and this installation's id.
 */
data class TokenRequest(
    val type: String,
    val id: String
)

package com.app.adTranquilityPro.pushmessages.api.request

/**
 * Gson body of the push token call: the installation and its current Firebase push token.
 */
data class PushTokenRequest(
    val installationId: String,
    val token: String
)

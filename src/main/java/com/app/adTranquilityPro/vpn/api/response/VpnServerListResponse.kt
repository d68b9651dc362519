/*
 * Server list reply with a status and servers. Lint uses Status to limit status to the two
 * constants, but Gson parsing does not enforce them.
 */
package com.app.adTranquilityPro.vpn.api.response

import androidx.annotation.StringDef

data class VpnServerListResponse(
    @Status
    val status: String,
    val message: String,
    val servers: List<VpnServerResponse>
) {
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(STATUS_SUCCESS, STATUS_FAILED)
    annotation class Status

    companion object {
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILED = "failed"
    }
}

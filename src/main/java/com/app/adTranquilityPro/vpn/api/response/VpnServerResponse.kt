/*
 * Server entry that Gson fills from JSON keys named like its fields; serverId is the value a
 * config request sends.
 */
package com.app.adTranquilityPro.vpn.api.response

data class VpnServerResponse(
    val serverId: String,
    val type: String,
    val countryCode: String
)

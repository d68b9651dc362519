package com.app.adTranquilityPro.vpn.api.response

/**
 * One entry of VpnConfigsResponse.configs: configString is the server's OpenVPN config text.
 */
data class VpnConfigResponse(
    val serverId: String,
    val countryCode: String,
    val configString: String
)

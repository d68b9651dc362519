package com.app.adTranquilityPro.vpn.domain.model

/**
 * One VPN config built by VpnConfigConverter.fromNetwork: the config text with platform line
 * breaks and the server it connects to.
 */
data class VpnConfigInfo(
    val configString: String,
    val countryCode: String,
    val serverId: String
)

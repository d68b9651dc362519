package com.app.adTranquilityPro.vpn.domain.model

/**
 * A VPN engine status; name is the engine's ConnectionStatus name, e.g. "LEVEL_CONNECTED".
 */
data class VpnStatusInfo(
    val name: String
)

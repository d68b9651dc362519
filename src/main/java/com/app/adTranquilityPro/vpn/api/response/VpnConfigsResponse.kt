package com.app.adTranquilityPro.vpn.api.response

/**
 * Body of /api/v1/users/vpn: one entry per server, or only the asked server with ?serverId=.
 */
data class VpnConfigsResponse(
    val configs: List<VpnConfigResponse>
)

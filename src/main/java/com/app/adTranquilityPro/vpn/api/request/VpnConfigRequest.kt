/*
 * Holds server ids for a config request; RestVpnApi sends only the first.
 */
package com.app.adTranquilityPro.vpn.api.request

data class VpnConfigRequest(
    val serverIds: List<String>
)

/*
 * Maps network responses into domain models. Config responses become VpnConfigInfo, with line
 * breaks in the config text rewritten. Server list responses become SrvListItem entries. Both
 * mappings keep input order and count, and an empty response list gives an empty result.
 */
package com.app.adTranquilityPro.vpn.domain

import com.app.adTranquilityPro.vpn.api.response.VpnConfigsResponse
import com.app.adTranquilityPro.vpn.api.response.VpnServerListResponse
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import java.util.regex.Pattern

class VpnConfigConverter {
    fun fromNetwork(configsResponse: VpnConfigsResponse): List<VpnConfigInfo> {
        return configsResponse.configs.map { response ->
            VpnConfigInfo(
                configString = fromNetworkToVpnConfigString(response.configString),
                countryCode = response.countryCode,
                serverId = response.serverId
            )
        }
    }

    fun srvFromNetwork(serverListResponse: VpnServerListResponse): List<SrvListItem> {
        return serverListResponse.servers.map { response ->
            SrvListItem(
                serverId = response.serverId,
                countryCode = response.countryCode
            )
        }
    }

    // Replaces "\n" line breaks with the platform line separator
    private fun fromNetworkToVpnConfigString(rawVpnConfigString: String): String {
        // On Android the separator is "\n", so the text comes back unchanged. On a "\r\n"
        // platform, "a\nb" would become "a\r\nb".
        return Pattern.compile("\n")
            .matcher(rawVpnConfigString)
            .replaceAll(System.getProperty("line.separator"))
    }
}

/*
 * Fetches VPN configs and the server list through VpnApi and maps each network response to domain
 * models with VpnConfigConverter. Every method returns the mapped Single, so an exception thrown
 * by the converter reaches subscribers as onError rather than being thrown to the caller.
 */
package com.app.adTranquilityPro.vpn.repository

import com.app.adTranquilityPro.vpn.api.VpnApi
import com.app.adTranquilityPro.vpn.api.request.VpnConfigRequest
import com.app.adTranquilityPro.vpn.domain.VpnConfigConverter
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import io.reactivex.rxjava3.core.Single

class RemoteVpnConfigRepository(
    private val vpnApi: VpnApi,
    private val vpnConfigConverter: VpnConfigConverter,
): VpnConfigRepository {

    override fun getVpnConfigs(): Single<List<VpnConfigInfo>> {
        return vpnApi.getVpnConfigs().map { response ->
            vpnConfigConverter.fromNetwork(response)
        }
    }

    override fun getSelectedVpnConfigs(request: VpnConfigRequest): Single<List<VpnConfigInfo>> {
        return vpnApi.getSelectedVpnConfigs(request).map{ response ->
            vpnConfigConverter.fromNetwork(response)
        }
    }

    /**
     * Uses srvFromNetwork instead of fromNetwork because the server-list response maps to
     * SrvListItem values, not VpnConfigInfo.
     */
    override fun getVpnServers(): Single<List<SrvListItem>> {
        return vpnApi.getVpnServerList().map {response ->
            vpnConfigConverter.srvFromNetwork(response)
        }
    }

}

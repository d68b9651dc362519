/*
 * Contract for loading VPN configurations, either unfiltered or for a chosen server, and the
 * server list. Each call emits one result or an error as an RxJava Single.
 */
package com.app.adTranquilityPro.vpn.api

import com.app.adTranquilityPro.vpn.api.request.VpnConfigRequest
import com.app.adTranquilityPro.vpn.api.response.VpnConfigsResponse
import com.app.adTranquilityPro.vpn.api.response.VpnServerListResponse
import io.reactivex.rxjava3.core.Single

interface VpnApi {
    fun getVpnConfigs(): Single<VpnConfigsResponse>
    fun getVpnServerList(): Single<VpnServerListResponse>
    fun getSelectedVpnConfigs(request: VpnConfigRequest): Single<VpnConfigsResponse>
}

/*
 * Declares the VPN config and server sources as RxJava Singles, each emitting one list or an
 * error.
 */
package com.app.adTranquilityPro.vpn.repository

import com.app.adTranquilityPro.vpn.api.request.VpnConfigRequest
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import io.reactivex.rxjava3.core.Single

interface VpnConfigRepository {
    fun getVpnConfigs(): Single<List<VpnConfigInfo>>
    /**
     * The remote implementation passes this request unchanged to VpnApi.
     */
    fun getSelectedVpnConfigs(request: VpnConfigRequest): Single<List<VpnConfigInfo>>
    fun getVpnServers(): Single<List<SrvListItem>>
}

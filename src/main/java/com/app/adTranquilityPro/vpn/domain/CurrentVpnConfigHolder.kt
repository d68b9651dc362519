package com.app.adTranquilityPro.vpn.domain

import com.app.adTranquilityPro.vpn.db.VpnConfigPreferences
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo

/**
 * The config to connect with is the first of the stored configs, the ones VpnInteractor saved
 * on its last fetch (all servers, or the server chosen in settings).
 */
class CurrentVpnConfigHolder(
    private val vpnConfigPreferences: VpnConfigPreferences
) {
    val hasConfigs: Boolean
        get() = vpnConfigPreferences.configList.isNotEmpty()

    fun getCurrentConfig(): VpnConfigInfo = vpnConfigPreferences.configList.first().configInfo
}

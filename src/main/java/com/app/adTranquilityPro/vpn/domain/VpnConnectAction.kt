package com.app.adTranquilityPro.vpn.domain

import io.reactivex.rxjava3.functions.Action

/**
 * Runs after the connect delay: gets the configs through the interactor (stored ones under 24 h
 * old, else from the backend), and starts the VPN with the one the holder keeps as current.
 * Without allowConfigRefreshing a connection already up on that config is left as it is.
 */
class VpnConnectAction(
    private val interactor: VpnInteractor,
    private val allowConfigRefreshing: Boolean
) : Action {
    override fun run() {
        interactor.fetchVpnConfigs {
            val config = interactor.currentVpnConfigHolder.getCurrentConfig()
            val vpnGateway = interactor.vpnGateway
            if (!allowConfigRefreshing && vpnGateway.isVpnActive && vpnGateway.isProfileConnected(config.countryCode)) {
                return@fetchVpnConfigs
            }
            vpnGateway.startVpn(config)
        }
    }
}

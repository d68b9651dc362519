package com.app.adTranquilityPro.settingsmain.domain.data

/**
 * The VPN and notification blocker settings at one moment.
 */
data class FeaturesState(
    private val vpnSettingEnabled: Boolean,
    private val pushBlockerSettingEnabled: Boolean
) {
    fun isVpnSettingEnabled() = vpnSettingEnabled

    fun isPushBlockerSettingEnabled() = pushBlockerSettingEnabled
}

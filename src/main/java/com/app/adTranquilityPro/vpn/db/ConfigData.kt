package com.app.adTranquilityPro.vpn.db

import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo

/**
 * Pairs a config with the time it was saved, so the 24-hour cache check can read its age.
 */
data class ConfigData(val timeStamp: Long, val configInfo: VpnConfigInfo)

package com.app.adTranquilityPro.vpn.domain.model

/**
 * One directive of a parsed config: its name and the rest of its line, or the text of an inline
 * block such as <ca>.
 */
data class VpnConfigLogItem(
    val name: String,
    val value: String
)

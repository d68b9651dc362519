/*
 * Pairs a server id with a country code for one entry of the server list.
 */
package com.app.adTranquilityPro.vpn.domain.model

data class SrvListItem(
    val serverId: String,
    val countryCode: String,
)

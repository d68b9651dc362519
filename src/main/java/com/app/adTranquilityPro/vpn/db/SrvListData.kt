/*
 * Pairs a server list entry with a timestamp so it can be stored in preferences.
 */
package com.app.adTranquilityPro.vpn.db

import com.app.adTranquilityPro.vpn.domain.model.SrvListItem

data class SrvListData(val timeStamp: Long, val configInfo: SrvListItem)

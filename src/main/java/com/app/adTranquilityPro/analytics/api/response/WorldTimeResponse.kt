package com.app.adTranquilityPro.analytics.api.response

/**
 * Body of the world time service; unixtime is in whole seconds since the epoch.
 */
data class WorldTimeResponse(
    val unixtime: Long
)

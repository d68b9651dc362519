package com.app.adTranquilityPro.vpn.domain

import com.app.adTranquilityPro.vpn.gateway.VpnGateway
import io.reactivex.rxjava3.core.Single

/**
 * Traffic of the VPN session as the gateway reports it: the latest reading, and what came since
 * the last hourly mark.
 */
class VpnStatsInteractor(
    private val vpnGateway: VpnGateway
) {
    /**
     * Bytes received and sent, and seconds connected.
     */
    data class BytesNow(
        val inBytesNow: Long,
        val outBytesNow: Long,
        val connectedTimeNow: Long
    )

    @Volatile
    private var nowStats = BytesNow(0L, 0L, 0L)

    @Volatile
    private var lastHourStats = BytesNow(0L, 0L, 0L)

    /** Takes one reading of the current session; getOneHourStats and getNowStats read it. */
    fun getOnceStats(): Single<BytesNow> = Single.fromCallable { vpnGateway.getVpnStats() }
        .doOnSuccess { nowStats = it }

    /** Takes a reading of the whole session, which the gateway keeps once it has ended. */
    fun getAllStats(): Single<BytesNow> = getOnceStats()

    fun getNowStats(): BytesNow = nowStats

    /** What came since setLastHour; a reading from a newer session counts whole. */
    fun getOneHourStats(): BytesNow {
        val now = nowStats
        val lastHour = lastHourStats
        if (now.connectedTimeNow < lastHour.connectedTimeNow) return now
        return BytesNow(
            inBytesNow = now.inBytesNow - lastHour.inBytesNow,
            outBytesNow = now.outBytesNow - lastHour.outBytesNow,
            connectedTimeNow = now.connectedTimeNow - lastHour.connectedTimeNow
        )
    }

    fun setLastHour() {
        lastHourStats = nowStats
    }

    fun resetLastHour() {
        lastHourStats = BytesNow(0L, 0L, 0L)
    }
}

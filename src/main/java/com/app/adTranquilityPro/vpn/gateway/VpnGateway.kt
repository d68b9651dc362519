package com.app.adTranquilityPro.vpn.gateway

import android.os.IBinder
import com.app.adTranquilityPro.vpn.domain.VpnStatsInteractor
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigLogItem
import com.app.adTranquilityPro.vpn.domain.model.VpnStatusInfo
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

/**
 * Drives the VPN engine: starts and stops a config, reports its status and traffic.
 */
interface VpnGateway {
    /** True while a config is connecting or connected. */
    val isVpnActive: Boolean

    /** True when the config connected now is for this country. */
    fun isProfileConnected(countryCode: String): Boolean

    fun startVpn(config: VpnConfigInfo)

    fun onVpnServiceConnected(binder: IBinder)

    fun disconnectVpn()

    fun unregisterVpnCallback()

    /** Replays the latest status, then each change. */
    fun listenToVpnStatus(): Flowable<VpnStatusInfo>

    fun provideParsedVpnConfig(config: VpnConfigInfo): Single<List<VpnConfigLogItem>>

    /** Bytes and connected seconds of the current session, or of the last one once it ended. */
    fun getVpnStats(): VpnStatsInteractor.BytesNow
}

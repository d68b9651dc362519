/*
 * Connects the OpenVPN engine to the app's VPN layer. startVpn registers this object as the
 * engine's status callback the first time, stops the running profile, records the config, zeroes
 * the counters and starts a new profile. After that, the engine calls onStatusChanged and
 * onByteCountChanged, which update the volatile fields and push each status into a BehaviorSubject
 * that listenToVpnStatus exposes. getVpnStats reads those fields and adds the connected stretch
 * still running to the time already banked.
 */
package com.app.adTranquilityPro.vpn.gateway

import android.os.IBinder
import com.app.adTranquilityPro.vpn.domain.VpnStatsInteractor
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigLogItem
import com.app.adTranquilityPro.vpn.domain.model.VpnStatusInfo
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVpnEngine
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * VpnGateway over the OpenVPN engine: keeps the engine's last status, the config it was started
 * with and the session's byte counts and connected time.
 */
class OpenVpnGateway : VpnGateway, OpenVpnEngine.StatusCallback {

    /**
     * Seeded with LEVEL_NOT_CONNECTED, so a subscriber that arrives before any engine callback
     * still gets a value at once; a BehaviorSubject replays its latest item to each new
     * subscriber.
     */
    private val statusSubject: BehaviorSubject<VpnStatusInfo> =
        BehaviorSubject.createDefault(VpnStatusInfo(ConnectionStatus.LEVEL_NOT_CONNECTED.name))

    @Volatile
    private var status: ConnectionStatus = ConnectionStatus.LEVEL_NOT_CONNECTED

    @Volatile
    private var startedConfig: VpnConfigInfo? = null

    @Volatile
    private var inBytes = 0L

    @Volatile
    private var outBytes = 0L

    /**
     * Wall-clock time of the latest move into LEVEL_CONNECTED; it is read only while the status is
     * LEVEL_CONNECTED or at the moment the status leaves it.
     */
    @Volatile
    private var connectedAtMillis = 0L

    /**
     * Sum of the finished connected stretches since the last startVpn, e.g. stretches of 30 s and
     * 45 s leave 75 000 here.
     */
    @Volatile
    private var connectedMillis = 0L

    /**
     * Keeps repeated startVpn calls from adding this object to the engine's callbacks more than
     * once.
     */
    private var isCallbackRegistered = false

    override val isVpnActive: Boolean
        get() = status == ConnectionStatus.LEVEL_CONNECTING || status == ConnectionStatus.LEVEL_CONNECTED

    /**
     * A CONNECTING state answers false even when the country matches, because the config must be
     * connected now.
     */
    override fun isProfileConnected(countryCode: String): Boolean =
        status == ConnectionStatus.LEVEL_CONNECTED && startedConfig?.countryCode == countryCode

    override fun startVpn(config: VpnConfigInfo) {
        if (!isCallbackRegistered) {
            OpenVpnEngine.addStatusCallback(this)
            isCallbackRegistered = true
        }
        // The session before this one ends first, so its last counts don't reach the new one.
        OpenVpnEngine.stopProfile()
        // The config is set before startProfile, so the first callback of the new session is
        // already matched against it; connectedAtMillis needs no reset because the next move into
        // CONNECTED rewrites it.
        startedConfig = config
        inBytes = 0L
        outBytes = 0L
        connectedMillis = 0L
        // The profile name joins country code and server id with a dash, e.g. "de" and "12" give
        // "de-12".
        OpenVpnEngine.startProfile(VpnProfile(name = "${config.countryCode}-${config.serverId}", config = config.configString))
    }

    override fun onVpnServiceConnected(binder: IBinder) {
        // Should the VPN service's process die, the VPN is down.
        binder.linkToDeath({ onStatusChanged(ConnectionStatus.LEVEL_NOT_CONNECTED, "VPN service died") }, 0)
    }

    override fun disconnectVpn() {
        OpenVpnEngine.stopProfile()
    }

    override fun unregisterVpnCallback() {
        OpenVpnEngine.removeStatusCallback(this)
        // Clearing the flag lets the next startVpn register the callback again.
        isCallbackRegistered = false
    }

    override fun listenToVpnStatus(): Flowable<VpnStatusInfo> =
        statusSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    override fun provideParsedVpnConfig(config: VpnConfigInfo): Single<List<VpnConfigLogItem>> =
        Single.fromCallable { parseConfig(config.configString) }

    override fun getVpnStats(): VpnStatsInteractor.BytesNow {
        // Example: connected at t=10 000 with 5 000 ms banked and asked at t=25 000 gives 5 000 +
        // 15 000 = 20 000 ms, reported as 20 s because toSeconds truncates.
        val connectedNow = if (status == ConnectionStatus.LEVEL_CONNECTED) {
            System.currentTimeMillis() - connectedAtMillis
        } else {
            0L
        }
        return VpnStatsInteractor.BytesNow(
            inBytesNow = inBytes,
            outBytesNow = outBytes,
            connectedTimeNow = TimeUnit.MILLISECONDS.toSeconds(connectedMillis + connectedNow)
        )
    }

    override fun onStatusChanged(status: ConnectionStatus, message: String) {
        Timber.d("VPN status %s: %s", status.name, message)
        val previous = this.status
        // Only real transitions move the clock: a repeated CONNECTED doesn't restart the stretch,
        // and leaving CONNECTED banks the elapsed time once.
        if (status == ConnectionStatus.LEVEL_CONNECTED && previous != ConnectionStatus.LEVEL_CONNECTED) {
            connectedAtMillis = System.currentTimeMillis()
        } else if (status != ConnectionStatus.LEVEL_CONNECTED && previous == ConnectionStatus.LEVEL_CONNECTED) {
            connectedMillis += System.currentTimeMillis() - connectedAtMillis
        }
        // The field is set before the emit, so a subscriber that reacts by calling isVpnActive
        // already sees the new status.
        this.status = status
        statusSubject.onNext(VpnStatusInfo(status.name))
    }

    override fun onByteCountChanged(inBytes: Long, outBytes: Long) {
        // The values are stored as given, not added up, so they stand for running totals.
        this.inBytes = inBytes
        this.outBytes = outBytes
    }

    /**
     * One item per directive line ("remote host 1194" gives remote / "host 1194") and one per
     * inline block (<ca>...</ca> gives ca / its text); blank and comment lines are skipped.
     */
    private fun parseConfig(configString: String): List<VpnConfigLogItem> {
        val items = mutableListOf<VpnConfigLogItem>()
        var blockName: String? = null
        val blockText = StringBuilder()
        // Trimming means indented lines and closing tags with padding still match.
        configString.lines().map { it.trim() }.forEach { line ->
            val openBlock = blockName
            when {
                // Inside a block, every line, even a blank or '#' one, is kept as block text until
                // the exact closing tag; a block that is never closed adds no item.
                openBlock != null -> if (line == "</$openBlock>") {
                    // The trim drops the newline appended after the block's last line.
                    items.add(VpnConfigLogItem(openBlock, blockText.toString().trim()))
                    blockName = null
                    blockText.setLength(0)
                } else {
                    blockText.append(line).append('\n')
                }
                line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                // Any line wrapped in angle brackets opens a block named by its inner text, e.g.
                // "<ca>" gives "ca".
                line.startsWith("<") && line.endsWith(">") -> blockName = line.substring(1, line.length - 1)
                else -> {
                    // The split limit of 2 keeps spaces inside the value: "remote host 1194" gives
                    // "remote" and "host 1194", and a lone "client" gets the empty value from
                    // getOrElse.
                    val parts = line.split(Regex("\\s+"), 2)
                    items.add(VpnConfigLogItem(parts[0], parts.getOrElse(1) { "" }))
                }
            }
        }
        return items
    }
}

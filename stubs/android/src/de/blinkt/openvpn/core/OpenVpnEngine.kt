// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core, ics-openvpn), a device-level VPN that
// no public registry serves. It opens no tunnel: starting a profile reads the config's "remote"
// line (a config without one is reported as LEVEL_ERROR), reports LEVEL_CONNECTING and then, on
// the main looper, LEVEL_CONNECTED; while connected it reports the device's traffic counters
// (TrafficStats) since the start as the tunnel's byte counts, once a second. Stopping reports the
// last byte counts and LEVEL_NOT_CONNECTED.
package de.blinkt.openvpn.core

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.VpnProfile
import java.util.concurrent.CopyOnWriteArraySet

object OpenVpnEngine {

    interface StatusCallback {
        fun onStatusChanged(status: ConnectionStatus, message: String)
        fun onByteCountChanged(inBytes: Long, outBytes: Long)
    }

    private const val BYTE_COUNT_INTERVAL_MS = 1000L

    private val callbacks = CopyOnWriteArraySet<StatusCallback>()
    private var handler: Handler? = null
    private var runningProfile: VpnProfile? = null
    private var startInBytes = 0L
    private var startOutBytes = 0L

    private val byteCountReport = object : Runnable {
        override fun run() {
            reportByteCount()
            handler?.postDelayed(this, BYTE_COUNT_INTERVAL_MS)
        }
    }

    fun addStatusCallback(callback: StatusCallback) {
        callbacks.add(callback)
    }

    fun removeStatusCallback(callback: StatusCallback) {
        callbacks.remove(callback)
    }

    fun startProfile(profile: VpnProfile) {
        stopProfile()
        val remote = profile.config.lines()
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it[0] == "remote" && it.size > 1 }
        if (remote == null) {
            reportStatus(ConnectionStatus.LEVEL_ERROR, "Cannot parse config of ${profile.name}: no remote")
            return
        }
        runningProfile = profile
        startInBytes = readCounter(TrafficStats.getTotalRxBytes())
        startOutBytes = readCounter(TrafficStats.getTotalTxBytes())
        reportStatus(ConnectionStatus.LEVEL_CONNECTING, "Connecting to ${remote.drop(1).joinToString(" ")}")
        val mainHandler = Handler(Looper.getMainLooper())
        handler = mainHandler
        mainHandler.post {
            reportStatus(ConnectionStatus.LEVEL_CONNECTED, "Connected: ${profile.name}")
            byteCountReport.run()
        }
    }

    fun stopProfile() {
        if (runningProfile == null) return
        handler?.removeCallbacksAndMessages(null)
        handler = null
        reportByteCount()
        runningProfile = null
        reportStatus(ConnectionStatus.LEVEL_NOT_CONNECTED, "Disconnected")
    }

    private fun reportStatus(status: ConnectionStatus, message: String) {
        callbacks.forEach { it.onStatusChanged(status, message) }
    }

    private fun reportByteCount() {
        val inBytes = readCounter(TrafficStats.getTotalRxBytes()) - startInBytes
        val outBytes = readCounter(TrafficStats.getTotalTxBytes()) - startOutBytes
        callbacks.forEach { it.onByteCountChanged(inBytes, outBytes) }
    }

    /** A counter the device does not support reads as 0. */
    private fun readCounter(value: Long): Long =
        if (value == TrafficStats.UNSUPPORTED.toLong()) 0L else value
}

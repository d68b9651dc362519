/*
 * Fans analytics events out to every injected gateway, building each one through
 * AnalyticsEventFactory. A Timber tree planted by initNonFatalCrashes turns error-priority log
 * calls into non-fatal crash events, so any Timber.e call, including this class's own error
 * handlers, reports through the gateways. elapsedTime is shared state: it is set at construction,
 * reset by sendVpnConnectedEvent, and read by the stats and disconnect events to report seconds
 * since that point. Stats and disconnect events first run a stats call on the io scheduler and
 * send from its success callback.
 */
package com.app.adTranquilityPro.analytics.domain

import android.util.Log

import com.app.adTranquilityPro.analytics.gateway.AnalyticsEventTrackerGateway
import com.app.adTranquilityPro.vpn.domain.VpnStatsInteractor

import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class AnalyticsEventTrackerInteractor(
    private val gateways: List<AnalyticsEventTrackerGateway>,
    private val vpnStatsInteractor: VpnStatsInteractor
) {
    /**
     * Reports only error-priority logs, passing the attached throwable, which may be null.
     */
    private val listener: Timber.Tree = object : Timber.Tree() {
        override fun log(
            priority: Int,
            tag: String?,
            message: String,
            t: Throwable?
        ) {
            // only errors are reported as non-fatal crashes
            if (priority == Log.ERROR)
                sendNonFatalCrashEvent(t)
        }
    }
    /**
     * Wall-clock milliseconds; until the first connected event it holds the time this object was
     * built.
     */
    private var elapsedTime: Long = System.currentTimeMillis()

    /**
     * Uprooting first keeps repeated calls from planting the tree twice and duplicating every
     * crash event; the catch covers the first call, when the tree is not yet planted.
     */
    fun initNonFatalCrashes() {
        try {
            Timber.uproot(listener)
        } catch (ignored: Exception) {
        }
        Timber.plant(listener)
    }

    fun sendVpnConnectedEvent() {
        sendEvent(
            AnalyticsEventFactory.createVpnConnectedEvent()
        )
        // Reset after sending, so later stats and disconnect durations count from this connection.
        elapsedTime = System.currentTimeMillis()
    }

    fun sendVpnStatsEvent() {
        vpnStatsInteractor.getOnceStats()
            .subscribeOn(Schedulers.io())
            .subscribe({
                val stats: VpnStatsInteractor.BytesNow = vpnStatsInteractor.getOneHourStats()
                // Converts milliseconds to seconds, e.g. 90,500 ms since the last reset gives
                // 90.5.
                val elapsedTimeNow = (System.currentTimeMillis() - elapsedTime) / 1000.0
                // With zero connected time nothing is sent and setLastHour is not called.
                if (stats.connectedTimeNow != 0L) {
                    sendEvent(
                        AnalyticsEventFactory.createVpnStatsEvent(
                            stats.inBytesNow,
                            stats.outBytesNow,
                            stats.connectedTimeNow,
                            elapsedTimeNow
                        )
                    )
                    vpnStatsInteractor.setLastHour()
                }
            }, { t: Throwable? ->
                Timber.e(t)
            })
    }

    fun sendVpnConnectingEvent(serverId: String) {
        sendEvent(
            AnalyticsEventFactory.createVpnConnectingEvent(serverId)
        )
    }

    fun sendVpnDisconnectedEvent() {

        // Taken before subscribing, so the duration is measured at the call, not when the stats
        // arrive.
        val elapsedTimeNow = (System.currentTimeMillis() - elapsedTime) / 1000.0

        vpnStatsInteractor.getAllStats()
            .subscribeOn(Schedulers.io())
            .subscribe({
                val stats: VpnStatsInteractor.BytesNow = vpnStatsInteractor.getNowStats()
                sendEvent(
                    AnalyticsEventFactory.createVpnDisconnectedEvent(
                        stats.inBytesNow,
                        stats.outBytesNow,
                        stats.connectedTimeNow,
                        elapsedTimeNow
                    )
                )
                // A stats event is requested after the disconnect event and before resetLastHour
                // is called.
                sendVpnStatsEvent()
                vpnStatsInteractor.resetLastHour()
            }, { t: Throwable? ->
                Timber.e(t)
            })


    }

    fun sendVpnConnectionErrorEvent(cause: String) {
        sendEvent(
            AnalyticsEventFactory.createVpnConnectionErrorEvent(cause)
        )
    }

    fun sendToggleMainButtonEvent(
        isBlockerEnabled: Boolean,
        isVpnFeatureEnabled: Boolean,
        isBlockerFeatureEnabled: Boolean
    ) {
        sendEvent(
            if (isBlockerEnabled)
                AnalyticsEventFactory.createEnableMainButtonEvent(
                    isVpnFeatureEnabled,
                    isBlockerFeatureEnabled
                )
            else
                AnalyticsEventFactory.createDisableMainButtonEvent(
                    isVpnFeatureEnabled,
                    isBlockerFeatureEnabled
                )
        )
    }

    fun sendEnableVpnEvent() {
        sendEvent(
            AnalyticsEventFactory.createEnableVpnEvent()
        )
    }

    fun sendDisableVpnEvent() {
        sendEvent(
            AnalyticsEventFactory.createDisableVpnEvent()
        )
    }

    fun sendOnboardingOpenedEvent() {
        sendEvent(
            AnalyticsEventFactory.createOnboardingOpenedEvent()
        )
    }

    fun sendOnboardingEndedEvent() {
        sendEvent(
            AnalyticsEventFactory.createOnboardingEndedEvent()
        )
    }

    fun sendAppOpenedEvent() {
        sendEvent(
            AnalyticsEventFactory.createOpenAppEvent()
        )
    }

    fun sendVerificationFailedEvent(error: Throwable?, email: String) {
        sendEvent(
            AnalyticsEventFactory.createVerificationFailedEvent(
                error,
                email
            )
        )
    }

    /**
     * Only throwables with a non-empty message are sent; for example, Timber.e with just a text
     * message passes a null throwable, so nothing is reported.
     */
    fun sendNonFatalCrashEvent(error: Throwable?) {
        if (error != null && error.message != null && error.message!!.isNotEmpty()) {
            sendEvent(
                AnalyticsEventFactory.createNonFatalCrashEvent(error)
            )
        }
    }

    fun sendNotificationServiceRestartedEvent() {
        sendEvent(
            AnalyticsEventFactory.createNotificationServiceRestartedEvent()
        )
    }

    private fun sendEvent(
        event: AnalyticsEvent
    ) {
        // Each gateway gets the same event instance in list order; an empty list sends nothing,
        // and an exception from one gateway skips the rest.
        for (gateway in gateways) {
            gateway.sendEvent(event)
        }
    }
}

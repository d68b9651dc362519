/*
 * Restores background work when this receiver fires. It starts Koin if it is not running, then
 * starts the notification blocker service with the spam plan's active state. Last, it restarts the
 * VPN service, but only when the VPN setting is on and the stored flag says the VPN was running.
 * Koin has to be started first, because every injected field below resolves from it.
 */
package com.app.adTranquilityPro.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.app.adTranquilityPro.AdTranquilityApp
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateServiceStarter
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.vpn.domain.VpnInteractor

import org.koin.core.KoinComponent
import org.koin.core.context.KoinContextHandler
import org.koin.core.inject

class AppRebootReceiver : BroadcastReceiver(),
    KoinComponent {

    /**
     * The inject() delegates are lazy, so each one resolves on first access and is safe only after
     * the Koin check in onReceive.
     */
    private val vpnInteractor: VpnInteractor by inject()
    private val appDataRepository: AppDataRepository by inject()
    private val settingsInteractor: SettingsInteractor by inject()
    private val subscriptionInteractor: SubscriptionInteractor by inject()
    private val blockerStateServiceStarter: BlockerStateServiceStarter by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // Start Koin here if it has not been started yet
        if (KoinContextHandler.getOrNull() == null) {
            // If Koin is not started and there is no context, nothing can be initialized, so the
            // receiver does nothing.
            context ?: return
            val application = context.applicationContext ?: return

            // Koin is started only through AdTranquilityApp.initKoin; any other application type
            // ends the call.
            if (application !is AdTranquilityApp) return
            AdTranquilityApp.initKoin(application)
        }

        // This runs before the VPN checks, so the blocker service is started even when the VPN
        // setting is off.
        blockerStateServiceStarter
            .startService(subscriptionInteractor.getSpamPlanInfo().isActive())

        context ?: return
        if (!settingsInteractor.isVpnEnabled()) return

        Log.d("MIINE", "AppRebootReceiver")

        // Both conditions must hold: the VPN setting is enabled and the persisted running flag is
        // true.
        if (appDataRepository.isVpnRunning()) vpnInteractor.startVpnService()
    }
}

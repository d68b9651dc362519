/*
 * Backs the VPN toggle by flipping the stored enabled flag, starting or stopping the VPN through
 * the interactors, and signalling the UI through Rx subjects exposed as Flowables. changeVpnStatus
 * is the entry point. Turning on does not connect here. It emits either a check-settings or a
 * subscription-inactive signal and leaves connecting to connectVpn. vpnStatusSubject keeps the
 * latest on/off value, seeded from settings at construction, while the two PublishSubjects reach
 * only current subscribers.
 */
package com.app.adTranquilityPro.settingsmain.ui.vpnsettings

import androidx.lifecycle.ViewModel

import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

class VpnSettingsViewModel(
    private val appDataRepository: AppDataRepository,
    private val settingsInteractor: SettingsInteractor,
    private val subscriptionInteractor: SubscriptionInteractor,
    private val vpnInteractor: VpnInteractor,
    private val eventTrackerInteractor: AnalyticsEventTrackerInteractor
) : ViewModel() {

    /**
     * PublishSubject drops events sent while nobody subscribes. toSerialized lets onNext come from
     * any thread, with emissions delivered one at a time.
     */
    private val checkVpnSettingsSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()

    private val subscriptionInactiveSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()

    /**
     * BehaviorSubject replays its latest value, so a new listenToVpnStatus subscriber gets the
     * current state at once.
     */
    private val vpnStatusSubject: Subject<Boolean> = BehaviorSubject.create<Boolean>().toSerialized()

    init {
        vpnStatusSubject.onNext(settingsInteractor.isVpnEnabled())
    }

    /**
     * LATEST keeps only the newest pending Unit when the consumer lags. hide stops callers from
     * casting back to the Subject and emitting.
     */
    fun listenToCheckVpnSettings(): Flowable<Unit> {
        return checkVpnSettingsSubject.hide().toFlowable(BackpressureStrategy.LATEST)
    }

    fun listenToSubscriptionInactive(): Flowable<Unit> {
        return subscriptionInactiveSubject.hide().toFlowable(BackpressureStrategy.LATEST)
    }

    fun listenToShouldShowRetryGettingVpnConfig(): Flowable<Unit> {
        return vpnInteractor.listenToShouldShowRetryGettingVpnConfig()
    }

    /**
     * The enabled flag is set to true before the subscription check, so it stays true even when
     * the inactive signal is sent.
     */
    private fun startVpn() {
        settingsInteractor.setVpnEnabled(true)
        val isActive = subscriptionInteractor.isUserSubscriptionActive()
        if (isActive) {
            checkVpnSettingsSubject.onNext(Unit)
        } else {
            subscriptionInactiveSubject.onNext(Unit)
        }
    }

    /**
     * Sets the running and enabled flags and sends the analytics event before asking the
     * interactor to connect.
     */
    fun connectVpn() {
        eventTrackerInteractor.sendEnableVpnEvent()
        appDataRepository.setVpnRunning(true)
        settingsInteractor.setVpnEnabled(true)
        vpnInteractor.connectVpn()
    }

    private fun stopVpn() {
        eventTrackerInteractor.sendDisableVpnEvent()
        appDataRepository.setVpnRunning(false)
        settingsInteractor.setVpnEnabled(false)
        vpnInteractor.disconnectVpn()
    }

    fun getSelectedSrv(): String {
        return vpnInteractor.serverId
    }

    fun setSelectedSrv(str: String) {
        vpnInteractor.serverId = str
    }

    /**
     * Pushes false so the toggle reverts. The running flag in appDataRepository is left as it was.
     */
    fun setVpnPermissionDenied() {
        settingsInteractor.setVpnEnabled(false)
        vpnStatusSubject.onNext(false)
    }

    /**
     * The new state is the negation of the stored flag. For example, a stored false gives true: it
     * emits true, then calls startVpn.
     */
    fun changeVpnStatus() {
        subscriptionInteractor.checkSubscription()
        val newValue = !settingsInteractor.isVpnEnabled()
        vpnStatusSubject.onNext(newValue)
        if (newValue) {
            startVpn()
        } else {
            stopVpn()
        }
    }

    /**
     * isVpnOn reads the running flag and isVpnEnabled reads the settings flag.
     * setVpnPermissionDenied changes only the latter, so the two can disagree.
     */
    fun isVpnOn(): Boolean {
        return appDataRepository.isVpnRunning()
    }

    fun isVpnEnabled(): Boolean {
        return settingsInteractor.isVpnEnabled()
    }

    fun getServerCountry(): String {
        return vpnInteractor.countryCode
    }

    /**
     * Writes only app data; vpnInteractor.serverId is changed separately through setSelectedSrv.
     */
    fun changeServerAppData(srvCountry: String, srvId: String) {
        appDataRepository.setServerId(srvId)
        appDataRepository.setServerCountry(srvCountry)
    }

    fun listenToVpnStatus(): Flowable<Boolean> {
        return vpnStatusSubject.hide().toFlowable(BackpressureStrategy.LATEST)
    }
    /**
     * Both fetch methods hand onSuccess straight to the interactor and take no error callback.
     */
    fun fetchAllSrv(onSuccess: (List<SrvListItem>) -> Unit) {
        vpnInteractor.fetchVpnServers(onSuccess)
    }

    fun fetchSelectedSrvData(srvId: String, onSuccess: (List<VpnConfigInfo>) -> Unit) {
        vpnInteractor.fetchRemoteSelectedConfigs(srvId, onSuccess)
    }
}

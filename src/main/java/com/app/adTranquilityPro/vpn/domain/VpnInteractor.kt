/*
 * Fetches VPN configs and server lists, caches them with timestamps in preferences, and starts or
 * stops the VPN through the gateway. Each connect request goes into a subject that the init block
 * observes on the main thread. Each emission cancels any pending start and runs VpnConnectAction
 * after a 3-second timer. A config fetch makes up to three attempts. If all fail, or if the result
 * is empty, it signals a subject that screens observe to offer a retry. The serverId and
 * countryCode fields are set from the first config of the list most recently used.
 */
package com.app.adTranquilityPro.vpn.domain

import android.os.IBinder
import android.os.Process
import android.util.Log

import com.app.adTranquilityPro.vpn.api.request.VpnConfigRequest
import com.app.adTranquilityPro.vpn.db.ConfigData
import com.app.adTranquilityPro.vpn.db.SrvListData
import com.app.adTranquilityPro.vpn.db.VpnConfigPreferences
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigLogItem
import com.app.adTranquilityPro.vpn.domain.model.VpnStatusInfo
import com.app.adTranquilityPro.vpn.gateway.VpnGateway
import com.app.adTranquilityPro.vpn.repository.VpnConfigRepository

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import timber.log.Timber

class VpnInteractor(
    internal val vpnGateway: VpnGateway,
    private val vpnConfigRepository: VpnConfigRepository,
    internal val currentVpnConfigHolder: CurrentVpnConfigHolder,
    private val vpnConfigPreferences: VpnConfigPreferences
) {

    /**
     * A BehaviorSubject replays its latest Unit, so a screen that subscribes after a failed fetch
     * still gets the retry signal.
     */
    private val shouldShowRetryGettingVpnConfigSubject: BehaviorSubject<Unit> = BehaviorSubject.create()
    /**
     * startVpnService emits true and connectVpn emits false. The value reaches VpnConnectAction as
     * allowConfigRefreshing.
     */
    private val fetchVpnConfigsSubject = PublishSubject.create<Boolean>()

    /**
     * Starts out disposed, so the dispose calls made before the first fetch do nothing.
     */
    private var getVpnConfigListDisposable: Disposable = Disposable.disposed()

    private var startVpnDisposable: Disposable = Disposable.disposed()

    /**
     * Stays empty until a config list, cached or remote, has been used.
     */
    var serverId: String = ""

    var countryCode: String = ""

    init {
        Log.d("MIINE",  "VpnInteractor: " + Process.myPid())
        // This subscription is not stored, so nothing in this class disposes it.
        fetchVpnConfigsSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                connectVpnWithDelay(it)
                }, {
                    Timber.d(it)
                })
    }

    fun startVpnService() {
        // Cancels any fetch still running, so an older result cannot call its onSuccess after this
        // new request.
        getVpnConfigListDisposable.dispose()
        fetchVpnConfigsSubject.onNext(true)
    }

    fun giveServerId() : String{
        return serverId
    }

    fun connectVpn() {
        // Does nothing when the VPN is already up on the profile for the current config's country
        // code.
        if (vpnGateway.isVpnActive && vpnGateway.isProfileConnected(currentVpnConfigHolder.getCurrentConfig().countryCode))
            return

        // Disconnecting first also clears any pending timed start and any running fetch, so the
        // new request does not race them.
        disconnectVpn()

        fetchVpnConfigsSubject.onNext(false)
    }

    fun onVpnServiceConnected(iBinder: IBinder) = vpnGateway.onVpnServiceConnected(iBinder)

    fun disconnectVpn() {
        startVpnDisposable.dispose()
        Log.d("MIINE",  "disconnect")
        getVpnConfigListDisposable.dispose()
        vpnGateway.disconnectVpn()
    }

    fun unregisterVpnCallback() = vpnGateway.unregisterVpnCallback()

    fun listenToLastVpnStatus(): Flowable<VpnStatusInfo> {
        return vpnGateway.listenToVpnStatus()
            .distinctUntilChanged()
    }

    /**
     * hide() keeps callers from casting back to the subject and emitting. LATEST keeps only the
     * newest signal for a slow consumer.
     */
    fun listenToShouldShowRetryGettingVpnConfig(): Flowable<Unit> = shouldShowRetryGettingVpnConfigSubject.hide().toFlowable(BackpressureStrategy.LATEST)

    fun provideParsedVpnConfig(): Single<List<VpnConfigLogItem>> {
        // With no configs held, the result is an empty list and the gateway is never called.
        return if (currentVpnConfigHolder.hasConfigs) {
            vpnGateway.provideParsedVpnConfig(currentVpnConfigHolder.getCurrentConfig())
        } else {
            Single.just(listOf())
        }
    }

    // Cached configs are used unless they are at least a day old
    internal fun fetchVpnConfigs(
        onSuccess: (List<VpnConfigInfo>) -> Unit
    ) {

        val currentConfig = vpnConfigPreferences.configList

        if (currentConfig.isEmpty()) {
            fetchRemoteConfigs(onSuccess)
        } else {
            val firstItem = currentConfig.first()
            // Only the first entry's timestamp decides the age of the whole list. Every entry is
            // stamped when the list is saved.
            val timeDifference = System.currentTimeMillis() - firstItem.timeStamp
            // toHours truncates. At 23 h 59 min it gives 23 and the cache is used. At 25 h it
            // gives 25 and a remote fetch runs.
            if (TimeUnit.MILLISECONDS.toHours(timeDifference) >= 24) {
                fetchRemoteConfigs(onSuccess)
            } else {
                // The cached path sets serverId and countryCode from the first config, the same way a
                // remote fetch does.
                serverId = firstItem.configInfo.serverId
                countryCode = firstItem.configInfo.countryCode
                onSuccess(currentConfig.map { it.configInfo })
            }
        }
    }

    fun fetchRemoteSelectedConfigs(srvId: String, onSuccess: (List<VpnConfigInfo>) -> Unit) {

        getVpnConfigListDisposable.dispose()
        // The request carries just the one requested server id.
        val vpnConfigRequest = VpnConfigRequest(listOf(srvId))
        // The Disposable is stored, so a later fetch or disconnectVpn cancels this one.
        getVpnConfigListDisposable = vpnConfigRepository.getSelectedVpnConfigs(request = vpnConfigRequest)
            .retryWhen { error ->
                // Retry until the third failure, then pass that error on
                error.zipWith(Flowable.range(1, 3)) { throwable, tryCount ->
                    if (tryCount == 3) {
                        // On the first two failures, zipWith emits and retryWhen resubscribes. The
                        // third failure, paired with count 3, is rethrown and reaches the error
                        // handler.
                        throw throwable
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // No config is no server to connect to: offered as a retry, like a failed fetch.
                if (it.isEmpty()) return@subscribe shouldShowRetryGettingVpnConfigSubject.onNext(Unit)
                // The whole fresh list replaces the cache, and each entry gets the save time that
                // the 24-hour check later reads.
                vpnConfigPreferences.configList = (it.map { item ->
                    ConfigData(
                        timeStamp = System.currentTimeMillis(),
                        configInfo = item
                    )
                })


                // The first config becomes the current server. This is also where the cached
                // path's values come from.
                serverId = it[0].serverId
                countryCode = it[0].countryCode
                onSuccess(it)

            }, {
                // Reached only after the third failed attempt.
                shouldShowRetryGettingVpnConfigSubject.onNext(Unit)
                Timber.e(it)
            })
    }

    private fun fetchRemoteConfigs(
        onSuccess: (List<VpnConfigInfo>) -> Unit
    ) {
        getVpnConfigListDisposable.dispose()

        // Same flow as fetchRemoteSelectedConfigs, but without a server id filter.
        getVpnConfigListDisposable = vpnConfigRepository.getVpnConfigs()
            .retryWhen { error ->
                // Retry until the third failure, then pass that error on
                error.zipWith(Flowable.range(1, 3)) { throwable, tryCount ->
                    if (tryCount == 3) {
                        throw throwable
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isEmpty()) return@subscribe shouldShowRetryGettingVpnConfigSubject.onNext(Unit)
                vpnConfigPreferences.configList = (it.map { item ->
                    ConfigData(
                        timeStamp = System.currentTimeMillis(),
                        configInfo = item
                    )
                })


                serverId = it[0].serverId
                countryCode = it[0].countryCode
                onSuccess(it)
            }, {
                shouldShowRetryGettingVpnConfigSubject.onNext(Unit)
                Timber.e(it)
            })
    }

    // Cached servers are used unless they are at least a day old
    fun fetchVpnServers(
        onSuccess: (List<SrvListItem>) -> Unit
    ) {

        // The same 24-hour cache rule as fetchVpnConfigs, applied to the server list. Unlike that
        // path, this one does not touch serverId or countryCode.
        val currentVpnServer = vpnConfigPreferences.vpnServerList

        if (currentVpnServer.isEmpty()) {
            fetchRemoteVpnServers(onSuccess)
        } else {
            val firstItem = currentVpnServer.first()
            val timeDifference = System.currentTimeMillis() - firstItem.timeStamp
            if (TimeUnit.MILLISECONDS.toHours(timeDifference) >= 24) {
                fetchRemoteVpnServers(onSuccess)
            } else {
                onSuccess(currentVpnServer.map { it.configInfo })
            }
        }
    }

    private fun fetchRemoteVpnServers(
        onSuccess: (List<SrvListItem>) -> Unit
    ) {

        // Runs once with no retry. Its Disposable is not kept, so neither disconnectVpn nor a new
        // fetch cancels it.
        vpnConfigRepository
            .getVpnServers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // An empty result is also cached and passed to onSuccess, unlike in the config
                // fetches.
                vpnConfigPreferences.vpnServerList = (it.map { item ->
                    SrvListData(
                        timeStamp = System.currentTimeMillis(),
                        configInfo = item
                    )
                })

                onSuccess(it)
            }, {
                // Server list failures use the same retry signal as config failures.
                shouldShowRetryGettingVpnConfigSubject.onNext(Unit)
                Timber.e(it)
            })
    }


    private fun connectVpnWithDelay(
        allowConfigRefreshing: Boolean
    ) {

        // Several connect requests within 3 seconds collapse into one, because each new request
        // cancels the previous timer.
        startVpnDisposable.dispose()
        // After the delay, VpnConnectAction gets this interactor and the refresh flag on the main
        // thread. Errors are only logged.
        startVpnDisposable = Completable.timer(3, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(VpnConnectAction(this, allowConfigRefreshing), Timber::e)

    }



}

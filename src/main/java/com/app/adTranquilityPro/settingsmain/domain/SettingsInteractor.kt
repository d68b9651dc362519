package com.app.adTranquilityPro.settingsmain.domain

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.settingsmain.domain.data.FeaturesState
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.processors.FlowableProcessor

/**
 * The user's feature settings: whether the VPN and the notification blocker are on. They are
 * stored through AppDataRepository, and every change is published as a FeaturesState.
 */
class SettingsInteractor(
    private val appDataRepository: AppDataRepository
) {
    private val featuresStateProcessor: FlowableProcessor<FeaturesState> =
        BehaviorProcessor.createDefault(currentFeaturesState()).toSerialized()

    fun isVpnEnabled(): Boolean = appDataRepository.isVpnSettingEnabled()

    fun setVpnEnabled(isEnabled: Boolean) {
        appDataRepository.setVpnSettingEnabled(isEnabled)
        featuresStateProcessor.onNext(currentFeaturesState())
    }

    fun isNotificationBlockerEnabled(): Boolean =
        appDataRepository.isNotificationBlockerSettingEnabled()

    fun setNotificationBlockerEnabled(isEnabled: Boolean) {
        appDataRepository.setNotificationBlockerSettingEnabled(isEnabled)
        featuresStateProcessor.onNext(currentFeaturesState())
    }

    fun getAreAllFeaturesDisabled(): Boolean = !isVpnEnabled() && !isNotificationBlockerEnabled()

    /**
     * Starts with the current state, then emits each change.
     */
    fun getFeaturesStateFlowable(): Flowable<FeaturesState> =
        featuresStateProcessor.hide().distinctUntilChanged()

    private fun currentFeaturesState() = FeaturesState(
        vpnSettingEnabled = isVpnEnabled(),
        pushBlockerSettingEnabled = isNotificationBlockerEnabled()
    )
}

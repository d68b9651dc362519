package com.app.adTranquilityPro.subscriptions.domain

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor

/**
 * Run when onboarding ends: turns on the setting of each active plan (VPN for privacy, blocker for
 * spam) and the main protection button.
 */
class EnabledFeaturesUseCase(
    private val subscriptionInteractor: SubscriptionInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val appDataRepository: AppDataRepository,
) {

    fun enableFeatures() {
        if (subscriptionInteractor.getPrivacyPlanInfo().isActive()) {
            settingsInteractor.setVpnEnabled(true)
        }
        if (subscriptionInteractor.getSpamPlanInfo().isActive()) {
            settingsInteractor.setNotificationBlockerEnabled(true)
        }
        appDataRepository.setBlockStatusButtonEnabled(true)
    }
}

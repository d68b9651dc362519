/*
 * Creates a CommonSettingsViewModel from a Koin scope by resolving each of its six dependencies
 * from that scope.
 */
package com.app.adTranquilityPro.settingsmain.di

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.billing.domain.AppBillingClient
import com.app.adTranquilityPro.billing.domain.BillingInteractor
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.ui.settings.CommonSettingsViewModel
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Written as a function object so it can be passed directly wherever Koin expects a definition
 * lambda.
 */
internal object SettingsModuleDefinition : (Scope, DefinitionParameters) -> CommonSettingsViewModel {
    override fun invoke(
        scope: Scope,
        params: DefinitionParameters,
    ): CommonSettingsViewModel {
        // Arguments are passed by position, so their order must match the constructor's; a get
        // fails if its type has no definition in the scope.
        return CommonSettingsViewModel(
            scope.get<AppDataRepository>(),
            scope.get<SettingsInteractor>(),
            scope.get<AppBillingClient>(),
            scope.get<SubscriptionInteractor>(),
            scope.get<BillingInteractor>(),
            scope.get<SubscriptionsPreferences>(),
        )
    }
}

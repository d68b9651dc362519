/*
 * Koin definition function that builds an AppBillingClient: it resolves each dependency from the
 * given scope and passes them to the constructor, ignoring the definition parameters.
 */
package com.app.adTranquilityPro.billing.di

import android.content.Context
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.app.ui.CurrentActivityHolder
import com.app.adTranquilityPro.billing.domain.AppBillingClient
import com.app.adTranquilityPro.billing.domain.BillingInteractor
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BillingClientFactory : (Scope, DefinitionParameters) -> AppBillingClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppBillingClient {
        // This needs the Android context registered with Koin, and each get below throws if its
        // type has no definition in the scope.
        val androidContext: Context = scope.androidContext()
        val currentActivityHolder = scope.get<CurrentActivityHolder>()
        val billingInteractor = scope.get<BillingInteractor>()
        val subscriptionInteractor = scope.get<SubscriptionInteractor>()
        val analyticsEventTrackerInteractor = scope.get<AnalyticsEventTrackerInteractor>()
        val subscriptionsPreferences = scope.get<SubscriptionsPreferences>()

        // The arguments are positional and must follow the constructor's order.
        return AppBillingClient(
            androidContext,
            currentActivityHolder,
            billingInteractor,
            subscriptionInteractor,
            analyticsEventTrackerInteractor,
            subscriptionsPreferences

        )
    }
}

/*
 * Sets up dependency injection for the whole app and runs the startup steps that need it.
 * appModule registers shared singletons with single and screen state holders with viewModel, and
 * Koin fills each get() by matching the parameter's type. AdTranquilityApp.onCreate calls initKoin
 * first, because the two lookups after it go through the global Koin context, which must already
 * be started. It then starts non-fatal crash reporting and stores an installation id on the first
 * launch that has none.
 */
package com.app.adTranquilityPro

import android.app.Application
import android.provider.Settings
import com.app.adTranquilityPro.analytics.api.EmailDataApi
import com.app.adTranquilityPro.analytics.api.RestEmailDataApi
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor
import com.app.adTranquilityPro.analytics.gateway.UserExperiorEventTrackerGateway
import com.app.adTranquilityPro.analytics.repository.EmailDataRepository
import com.app.adTranquilityPro.app.db.AppFileSharedPreferences
import com.app.adTranquilityPro.app.db.AppSharedPreferences
import com.app.adTranquilityPro.app.domain.AppUpdateInteractor
import com.app.adTranquilityPro.app.gateway.NetworkGateway
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.CurrentActivityHolder
import com.app.adTranquilityPro.app.ui.WarningDialogController
import com.app.adTranquilityPro.app.ui.main.MainViewModel
import com.app.adTranquilityPro.auth.api.AuthApi
import com.app.adTranquilityPro.auth.api.RestAuthApi
import com.app.adTranquilityPro.auth.domain.AuthInteractor
import com.app.adTranquilityPro.billing.api.BillingApi
import com.app.adTranquilityPro.billing.api.RestBillingApi
import com.app.adTranquilityPro.billing.di.BillingClientFactory
import com.app.adTranquilityPro.billing.domain.BillingInteractor
import com.app.adTranquilityPro.notificationblocker.db.NotificationsDatabase
import com.app.adTranquilityPro.notificationblocker.di.BlockLogViewModelDefinition
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateServiceStarter
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsConverter
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.notificationblocker.repository.NotificationsRepository
import com.app.adTranquilityPro.onboarding.ui.instructions.InstructionsViewModel
import com.app.adTranquilityPro.pushmessages.api.PushMessagesApi
import com.app.adTranquilityPro.pushmessages.api.RestPushMessagesApi
import com.app.adTranquilityPro.pushmessages.domain.PushMessagesInteractor
import com.app.adTranquilityPro.settingsmain.di.SettingsModuleDefinition
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.ui.vpnsettings.VpnSettingsViewModel
import com.app.adTranquilityPro.subscriptions.api.RestSubscriptionApi
import com.app.adTranquilityPro.subscriptions.api.SubscriptionApi
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.EnabledFeaturesUseCase
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionConverter
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.gateway.PeriodicSubscriptionCheckingGateway
import com.app.adTranquilityPro.subscriptions.gateway.SubscriptionGateway
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansViewModel
import com.app.adTranquilityPro.subscriptions.ui.verify.VerifySubscriptionsViewModel
import com.app.adTranquilityPro.vpn.db.VpnConfigPreferences
import com.app.adTranquilityPro.vpn.di.vpnApiFactory
import com.app.adTranquilityPro.vpn.domain.CurrentVpnConfigHolder
import com.app.adTranquilityPro.vpn.domain.VpnConfigConverter
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import com.app.adTranquilityPro.vpn.domain.VpnStatsInteractor
import com.app.adTranquilityPro.vpn.gateway.OpenVpnGateway
import com.app.adTranquilityPro.vpn.gateway.VpnGateway
import com.app.adTranquilityPro.vpn.repository.RemoteVpnConfigRepository
import com.app.adTranquilityPro.vpn.repository.VpnConfigRepository
import com.github.kittinunf.fuel.core.FuelManager
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber
import java.util.UUID

/** Every definition the app injects, gets or view-models. */
val appModule = module {
    // One Gson instance serves every definition that asks for a Gson through get().
    single { Gson() }
    single { AppSharedPreferences(androidContext()) }
    single { AppFileSharedPreferences(get(), androidContext()) }
    single { AppDataRepository(get(), get()) }
    single { SettingsInteractor(get()) }
    single { CurrentActivityHolder() }
    single { NetworkGateway(androidContext()) }
    single { AppUpdateInteractor(androidContext(), get()) }
    // The two get() calls resolve to SettingsInteractor and SubscriptionInteractor by type. A
    // single is built lazily on its first lookup, so the order of declarations in this module does
    // not matter.
    single { WarningDialogController(androidContext(), get(), get()) }

    // The single<AuthApi> form registers the implementation under its interface, so a get() typed
    // as AuthApi finds RestAuthApi. A plain single would register only the concrete class.
    single<AuthApi> { RestAuthApi(get()) }
    single { AuthInteractor(get()) }
    single<EmailDataApi> { RestEmailDataApi(get()) }
    single { EmailDataRepository(get()) }
    single { EmailDataInteractor(get()) }
    // UserExperiorEventTrackerGateway is the only destination in this list. Each event goes to
    // every gateway listed, so a new destination is added here.
    single { AnalyticsEventTrackerInteractor(listOf(UserExperiorEventTrackerGateway()), get()) }
    single<PushMessagesApi> { RestPushMessagesApi(get()) }
    single { PushMessagesInteractor(get(), androidContext(), get()) }

    single<BillingApi> { RestBillingApi(get()) }
    single { BillingInteractor(get(), get(), androidContext()) }
    // BillingClientFactory is passed as the definition itself rather than wrapped in a lambda. The
    // same form is used for vpnApiFactory and for the two viewModel definitions at the end.
    single(definition = BillingClientFactory)
    single<SubscriptionApi> { RestSubscriptionApi() }
    single { SubscriptionConverter() }
    single { SubscriptionGateway(get(), get()) }
    single { SubscriptionsPreferences(androidContext(), get()) }
    single { PeriodicSubscriptionCheckingGateway(androidContext()) }
    // The seven get() calls must each match a type registered in this module, or resolution fails
    // when the interactor is first requested.
    single { SubscriptionInteractor(get(), get(), get(), get(), get(), get(), get()) }
    single { EnabledFeaturesUseCase(get(), get(), get()) }

    // Only the DAO is registered, not the database. Because single caches its result,
    // NotificationsDatabase.create runs once per Koin start.
    single { NotificationsDatabase.create(androidContext()).notificationsDao() }
    single { NotificationsConverter() }
    single { NotificationsRepository(get(), get()) }
    single { NotificationsInteractor(get()) }
    single { BlockerStateServiceStarter(androidContext()) }

    single(definition = vpnApiFactory)
    single { VpnConfigConverter() }
    // Users of the VPN config ask for the VpnConfigRepository interface and receive
    // RemoteVpnConfigRepository.
    single<VpnConfigRepository> { RemoteVpnConfigRepository(get(), get()) }
    single { VpnConfigPreferences(androidContext(), get()) }
    single { CurrentVpnConfigHolder(get()) }
    // Like the other interface bindings, callers depend on VpnGateway and receive OpenVpnGateway.
    single<VpnGateway> { OpenVpnGateway() }
    single { VpnStatsInteractor(get()) }
    single { VpnInteractor(get(), get(), get(), get()) }

    // MainViewModel takes nine arguments, and the second is the application context rather than a
    // looked-up value.
    viewModel { MainViewModel(get(), androidContext(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { PlansViewModel(get(), get(), get()) }
    viewModel { VerifySubscriptionsViewModel(get(), get()) }
    viewModel { InstructionsViewModel(get(), get()) }
    viewModel { VpnSettingsViewModel(get(), get(), get(), get(), get()) }
    viewModel(definition = SettingsModuleDefinition)
    viewModel(definition = BlockLogViewModelDefinition)
}

class AdTranquilityApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // initKoin has to run before the KoinContextHandler lookups below, which need a started
        // Koin.
        initKoin(this)
        // Each error logged through Timber is reported as a non-fatal crash event.
        KoinContextHandler.get().get<AnalyticsEventTrackerInteractor>().initNonFatalCrashes()
        // The installation id names this install to the backend ("android_id" tokens, push tokens).
        val appDataRepository = KoinContextHandler.get().get<AppDataRepository>()
        // The id is written only while the stored one is empty, so it stays the same across
        // launches. ANDROID_ID can come back null, and then a random UUID is stored instead.
        if (appDataRepository.getInstallationId().isEmpty()) appDataRepository.setInstallationId(
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString()
        )
    }

    companion object {
        /**
         * Plants Timber, points Fuel at the backend and starts Koin with every definition the app
         * injects. Called from onCreate and from AppRebootReceiver when Koin is not started yet.
         */
        fun initKoin(application: Application) {
            // The tree count check stops a second DebugTree from being planted when initKoin runs
            // again in the same process, which would log every message twice.
            if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
            // Relative paths in Fuel requests are resolved against this base URL from resources.
            FuelManager.instance.basePath = application.getString(R.string.base_url)
            // A second startKoin in the same process throws. For that reason, callers other than
            // onCreate must first make sure Koin is not started.
            startKoin {
                androidContext(application)
                modules(appModule)
            }
        }
    }
}

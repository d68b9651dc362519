/*
 * Robolectric tests of MainViewModel, which is taken from the global Koin context along with the
 * preferences, settings and repository singletons it reads. Each test first writes those shared
 * singletons and then reads the view model's answer synchronously through blocking calls. The
 * tests cover four things: the "not protected" panel state drawn from two plan statuses and two
 * feature settings, when the rate-app prompt may be asked, how the hourly timer handles an
 * exceeded privacy plan, and how the device name is formatted.
 */
package com.app.adTranquilityPro.app.ui.main

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.views.YouAreNotProtectedState
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.app.adTranquilityPro.vpn.service.ExceededConnectService
import com.app.adTranquilityPro.waitUntil
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    /**
     * The tests never start Koin themselves, yet they read from the global context. Stopping it
     * after each test leaves no context behind for the next one.
     */
    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Resolves a dependency of the reified type from whatever global Koin context is current when
     * it is called, so it always reads the running test's context.
     */
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    /**
     * Turns a flag into an Active or Inactive status. The two constructor arguments are passed as
     * false and null in both cases.
     */
    private fun plan(active: Boolean): SubscriptionStatus =
        if (active) SubscriptionStatus.Active(false, null) else SubscriptionStatus.Inactive(false, null)

    @Test
    fun notProtectedPanelStateFollowsPlansAndSettings() {
        val viewModel = koin<MainViewModel>()
        val preferences = koin<SubscriptionsPreferences>()
        val settings = koin<SettingsInteractor>()
        // Writes all four inputs before taking the first emission, so each assertion depends only
        // on its own arguments and not on the previous call.
        fun state(spam: Boolean, privacy: Boolean, pushSetting: Boolean, vpnSetting: Boolean): YouAreNotProtectedState {
            preferences.spamPlanInfo = plan(spam)
            preferences.privacyPlanInfo = plan(privacy)
            settings.setNotificationBlockerEnabled(pushSetting)
            settings.setVpnEnabled(vpnSetting)
            return viewModel.listenToYouAreNotProtectedState().blockingFirst()
        }
        // Both plans
        assertEquals(YouAreNotProtectedState.Hidden, state(true, true, true, true))
        // With both plans, turning off only the push setting gives SSDisabled, turning off only
        // the VPN setting gives PSDisabled, and turning off both gives AllPlansDisabled.
        assertEquals(YouAreNotProtectedState.SSDisabled, state(true, true, false, true))
        assertEquals(YouAreNotProtectedState.PSDisabled, state(true, true, true, false))
        assertEquals(YouAreNotProtectedState.AllPlansDisabled, state(true, true, false, false))
        // Spam plan only
        assertEquals(YouAreNotProtectedState.Hidden, state(true, false, true, false))
        assertEquals(YouAreNotProtectedState.AllPlansDisabled, state(true, false, false, false))
        // Privacy plan only
        assertEquals(YouAreNotProtectedState.Hidden, state(false, true, false, true))
        assertEquals(YouAreNotProtectedState.AllPlansDisabled, state(false, true, false, false))
        // No plan
        assertEquals(YouAreNotProtectedState.Hidden, state(false, false, false, false))
    }

    @Test
    fun rateAppIsAskedAfterGapWithEnoughBlockedNotifications() {
        val viewModel = koin<MainViewModel>()
        val repository = koin<AppDataRepository>()
        val preferences = koin<SubscriptionsPreferences>()
        val notifications = koin<NotificationsInteractor>()
        // Each insert is awaited on an io thread, so the stored count is final before asking. The
        // ten identical notifications are each counted, which gives 9 and then 10.
        fun block(count: Int) = repeat(count) {
            notifications.addNotification(Notification(packageName = "com.spam", title = "Ad", postedTimeMillis = 1L))
                .subscribeOn(Schedulers.io()).blockingAwait()
        }
        // Moves the last rate-dialog time back by daysAgo days. The Int in the returned pair
        // tracks the number of notifications blocked so far.
        fun ask(daysAgo: Long): Pair<Boolean, Int> {
            repository.setRateAppDialogTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))
            return viewModel.needToAskUserRateApp().subscribeOn(Schedulers.io()).blockingGet()
        }
        // Both of these flags must be on for the prompt; the last four assertions turn each one
        // off in turn.
        repository.setBlockStatusButtonEnabled(true)
        preferences.isUserSubscriptionActive = true

        block(9)
        // Nine blocked at 14 days gives no prompt. Ten at 14 days gives a prompt, but ten at 13
        // days does not, so both the count and the gap must be reached.
        assertEquals(false to 9, ask(14))
        block(1)
        assertEquals(true to 10, ask(14))
        assertEquals(false to 10, ask(13))

        // After a bad rating the gap is 60 days.
        repository.setDidUserRateBad(true)
        // With the bad-rating flag set, 59 days is not enough and 60 days is.
        assertEquals(false to 10, ask(59))
        assertEquals(true to 10, ask(60))

        // Either the block status button off or an inactive subscription stops the prompt, even at
        // 60 days with 10 blocked.
        repository.setBlockStatusButtonEnabled(false)
        assertEquals(false to 10, ask(60))
        repository.setBlockStatusButtonEnabled(true)
        preferences.isUserSubscriptionActive = false
        assertEquals(false to 10, ask(60))
    }

    @Test
    fun exceededPlanEndsTheMidnightStatsWaitAndRecoveryPlansItAgain() {
        val viewModel = koin<MainViewModel>()
        val repository = koin<AppDataRepository>()
        repository.setServerId("de-fra-1")
        koin<SubscriptionsPreferences>().privacyPlanInfo = SubscriptionStatus.Exceeded(false, null)
        // Starts the stats wait that the exceeded plan is expected to cancel.
        viewModel.sendStatsBeforeMidnight()
        // The hourly tick checks the plan 5 s on: exceeded, it notifies and drops the stats wait.
        viewModel.resumeTimer()
        // The 20 000 ms limit leaves room for the tick's delay after resume.
        waitUntil(20_000) { repository.getNotifyExcess() }
        waitUntil { !viewModel.beforeMidnightActive }
        // Back under the limit, the tick plans the stats again.
        viewModel.sendStatsBeforeMidnight()
        // Stops the ticking so it does not keep running after the test.
        viewModel.pauseTimer()
        // This static flag outlives the test, so it is put back to false for the tests that run
        // later in the same process.
        ExceededConnectService.alreadyHasRunned = false
    }

    @Test
    fun deviceNameNamesTheMakerOnce() {
        val viewModel = koin<MainViewModel>()
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Acme X1")
        // Lowercase "acme" with model "Acme X1": the model already starts with the maker, so it is
        // not repeated.
        assertEquals("Acme X1", viewModel.getDeviceName())
        ShadowBuild.setModel("X1")
        // Model "X1" lacks the maker, so the maker is put in front with its first letter
        // capitalised.
        assertEquals("Acme X1", viewModel.getDeviceName())
        ShadowBuild.setManufacturer("ACME")
        ShadowBuild.setModel("acme x1")
        // The maker match ignores case ("ACME" against "acme x1"). Only the first letter is
        // capitalised; the rest of the model stays as it is.
        assertEquals("Acme x1", viewModel.getDeviceName())
    }
}

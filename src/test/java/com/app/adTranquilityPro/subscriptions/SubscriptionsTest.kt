/*
 * Robolectric tests for confirming a subscription e-mail and for acting on the plan status that
 * TestBackend, a local backend, reports. Each test either drives the UI (main screen, then
 * ConfirmSubscriptionDialog) or calls SubscriptionInteractor directly, then reads the results from
 * Koin singletons: AppDataRepository, SubscriptionsPreferences and SettingsInteractor. Backend
 * state is reset with TestBackend.restart() and changed mid-test through post(), which imitates a
 * refund or a cancellation. The next check then compares the stored state with the changed
 * backend. Koin is stopped after every test.
 */
package com.app.adTranquilityPro.subscriptions

import android.content.Intent
import androidx.appcompat.content.res.AppCompatResources
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionDiffStatus
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.receiver.CheckSubscriptionPeriodicReceiver
import com.app.adTranquilityPro.subscriptions.service.CheckSubscriptionsService
import com.app.adTranquilityPro.subscriptions.ui.verify.ConfirmSubscriptionDialog
import com.app.adTranquilityPro.waitUntil
import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {

    /**
     * Read on each use, so it always gives the application Robolectric created for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolves T from whatever Koin context is global at call time, so it only works inside a
     * test, before tearDown stops Koin.
     */
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    @After
    fun tearDown() {
        // Koin's context is global and outlives a single test; stopping it lets the next test
        // start a fresh one instead of reusing this test's singletons.
        stopKoin()
    }

    /** Presses the main button, types [email] into the dialog it opens and presses verify. */
    private fun confirmOnMainScreen(email: String): ImageView {
        // Restarting clears any refund or cancellation an earlier test posted, so each e-mail
        // starts with its seeded plans.
        TestBackend.restart()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.requireViewById<ImageView>(R.id.buttonChangeBlockState)
        // On a fresh install, pressing the block-state button opens the confirm dialog; idling the
        // main looper runs the pending fragment transaction, so findFragmentByTag can find it.
        button.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ConfirmSubscriptionDialog")
        assertTrue(dialog is ConfirmSubscriptionDialog)
        val view = (dialog as ConfirmSubscriptionDialog).requireView()
        val field = view.requireViewById<EditText>(R.id.confirmEmailEditText)
        val verify = view.requireViewById<Button>(R.id.confirmEmailVerifyButton)
        // An invalid address comes first, so the disabled verify button shows the input check is
        // working before the real address is typed.
        field.setText("not an e-mail")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(verify.isEnabled)
        field.setText(email)
        // The test waits here instead of asserting at once, because the button is only enabled
        // once the new text has been processed.
        waitUntil { verify.isEnabled }
        verify.performClick()
        // The dialog removing itself marks the end of the confirm step; callers then check what
        // the step stored.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("ConfirmSubscriptionDialog") == null }
        return button
    }

    @Test
    fun confirmingEmailWithActivePlanTurnsProtectionOn() {
        // Going by the other tests in this file, this address has an active spam plan in the
        // backend's seed data.
        val button = confirmOnMainScreen("sam.spam@example.com")
        val repository = koin<AppDataRepository>()
        waitUntil { repository.isBlockStatusButtonEnabled() }
        // The button shows its "on" state.
        val enabled = AppCompatResources.getDrawable(button.context, R.drawable.ic_block_enabled)!!.constantState
        waitUntil { button.drawable.constantState === enabled }
        assertTrue(koin<SubscriptionsPreferences>().isUserSubscriptionActive)
        // The spam plan drives the notification blocker setting, as
        // diffStatusAndTheDifferencesActedOn also shows.
        assertTrue(koin<SettingsInteractor>().isNotificationBlockerEnabled())
        assertEquals("sam.spam@example.com", repository.getUserEmail())
    }

    @Test
    fun confirmingUnknownEmailShowsNotFound() {
        confirmOnMainScreen("nobody.here@example.com")
        // An unknown address ends as a toast only: nothing turns on and no subscription is stored.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_subscription_not_found), ShadowToast.getTextOfLatestToast())
        assertFalse(koin<AppDataRepository>().isBlockStatusButtonEnabled())
        assertFalse(koin<SubscriptionsPreferences>().isUserSubscriptionActive)
    }

    @Test
    fun periodicCheckTurnsProtectionOffAfterCancellation() {
        TestBackend.restart()
        val interactor = koin<SubscriptionInteractor>()
        val settings = koin<SettingsInteractor>()
        // blockingGet runs the check synchronously; it must first store an active plan, so that
        // the refund below shows up as a change.
        assertTrue(interactor.hasActiveSubscription("sam.spam@example.com").blockingGet().hasActiveSubscription)
        assertTrue(settings.isNotificationBlockerEnabled())

        // The refund goes through the backend's in-app payment endpoint, using sam's purchase
        // token; post fails the test at once if the backend does not answer 200.
        post("/api/v1/in-app-payments/refund-purchase",
            """{"reason":"test","subscriptionId":"","purchaseToken":"play-token-sam-1","email":"sam.spam@example.com"}""")

        // The receiver is called directly, with an empty intent; the checks below show it both
        // queues the check job and sets the next alarm.
        CheckSubscriptionPeriodicReceiver().onReceive(app, Intent())
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertTrue(jobs.any { it.service.className == CheckSubscriptionsService::class.java.name })
        assertNotNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm)
        // The job scheduler does not run jobs here: run the queued work as the job would.
        val service = Robolectric.buildService(CheckSubscriptionsService::class.java).create().get()
        // onHandleWork is looked up with getDeclaredMethod, so it must be declared on
        // CheckSubscriptionsService itself; isAccessible lets the test call it from outside.
        CheckSubscriptionsService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())

        // The check clears the e-mail last, once it has stored the new state.
        waitUntil { koin<AppDataRepository>().getUserEmail().isEmpty() }
        assertFalse(koin<SubscriptionsPreferences>().isUserSubscriptionActive)
        assertFalse(settings.isNotificationBlockerEnabled())
        // After a refund the stored spam plan is marked cancelled, not just inactive.
        assertTrue(koin<SubscriptionsPreferences>().spamPlanInfo.isCancelled())
    }

    @Test
    fun diffStatusAndTheDifferencesActedOn() {
        // The first argument is the old value and the second the new one: fromValues(false, true)
        // means the plan was off and is now on, giving GotEnabled.
        assertEquals(SubscriptionDiffStatus.GotEnabled, SubscriptionDiffStatus.fromValues(false, true))
        assertEquals(SubscriptionDiffStatus.GotDisabled, SubscriptionDiffStatus.fromValues(true, false))
        assertEquals(SubscriptionDiffStatus.StillEnabled, SubscriptionDiffStatus.fromValues(true, true))
        assertEquals(SubscriptionDiffStatus.StillDisabled, SubscriptionDiffStatus.fromValues(false, false))
        // hasChanged is true only for the Got states, while toBoolean gives the new value; so
        // GotDisabled has changed, to false.
        assertTrue(SubscriptionDiffStatus.GotDisabled.hasChanged && !SubscriptionDiffStatus.GotDisabled.toBoolean())
        assertTrue(!SubscriptionDiffStatus.StillEnabled.hasChanged && SubscriptionDiffStatus.StillEnabled.toBoolean())

        TestBackend.restart()
        val interactor = koin<SubscriptionInteractor>()
        val settings = koin<SettingsInteractor>()
        // Plans gained: both settings turn on.
        val gained = interactor.hasActiveSubscription("alex.both@example.com").blockingGet()
        assertEquals(SubscriptionDiffStatus.GotEnabled, gained.privacyPlan)
        assertEquals(SubscriptionDiffStatus.GotEnabled, gained.spamPlan)
        assertTrue(settings.isVpnEnabled() && settings.isNotificationBlockerEnabled())

        // Privacy plan lost: only the VPN setting turns off.
        post("/api/v2/users/cancelStripeSubscriptions", """{"reason":"test","subId":"sub_alex_ps_1"}""")
        val lost = interactor.hasActiveSubscription("alex.both@example.com").blockingGet()
        assertEquals(SubscriptionDiffStatus.GotDisabled, lost.privacyPlan)
        assertEquals(SubscriptionDiffStatus.StillEnabled, lost.spamPlan)
        // The privacy plan drives the VPN setting, so only the VPN setting turns off.
        assertFalse(settings.isVpnEnabled())
        assertTrue(settings.isNotificationBlockerEnabled())

        // All plans paused: both settings off.
        val paused = interactor.hasActiveSubscription("paula.paused@example.com").blockingGet()
        // When every plan is paused, both settings turn off, and the spam plan is stored as paused
        // rather than cancelled.
        assertTrue(paused.areAllPaused)
        assertFalse(settings.isVpnEnabled() || settings.isNotificationBlockerEnabled())
        assertTrue(koin<SubscriptionsPreferences>().spamPlanInfo.isPaused)
    }

    private fun post(path: String, json: String) {
        // The request goes straight to the local backend on TestBackend.PORT, outside the app's
        // own API client.
        val connection = URL("http://127.0.0.1:${TestBackend.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Closing the stream through use finishes the request body; reading responseCode then
        // sends the request and waits for the answer.
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }
}

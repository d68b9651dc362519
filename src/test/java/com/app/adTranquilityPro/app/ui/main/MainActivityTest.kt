/*
 * Robolectric tests of MainActivity, built through Koin-resolved repositories, preferences and
 * interactors, and for some tests the local backend. State is seeded before each activity is
 * built, because the screen reads it during setup. Results are checked through drawables, the
 * status animation's colour filter, toasts, dialogs, started activities and the backend's saved
 * data file. tearDown stops Koin so each test starts from a new context.
 */
package com.app.adTranquilityPro.app.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import io.reactivex.rxjava3.schedulers.Schedulers
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.airbnb.lottie.LottieAnimationView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Resolves from the current Koin context with the type inferred at the call site.
     */
    private inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    private fun startBackend(fresh: Boolean) {
        // A fresh start reseeds the backend data, so saved state from earlier tests can't leak in;
        // otherwise a running backend is reused.
        if (fresh) TestBackend.restart() else TestBackend.ensureStarted()
    }

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun drawableRes(activity: MainActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.buttonChangeBlockState)!!.drawable).createdFromResId

    /** The colour filter the status animation is drawn with. */
    private fun animationFilter(activity: MainActivity): ColorFilter? {
        // The animation must load its composition before it can draw anything.
        val animation = activity.findViewById<LottieAnimationView>(R.id.blockStatusAnimation)!!
        waitUntil { animation.composition != null }
        var drawnWith: ColorFilter? = null
        // A recording canvas: drawPath keeps the paint's filter, so the filter of the last path
        // drawn wins, and null is returned if no path is drawn.
        val canvas = object : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            // clipRect returns true without clipping anything.
            override fun clipRect(rect: RectF) = true
            override fun drawPath(path: Path, paint: Paint) { drawnWith = paint.colorFilter }
        }
        animation.drawable.setBounds(0, 0, 200, 200)
        animation.drawable.draw(canvas)
        return drawnWith
    }

    private fun filter(colorId: Int) = PorterDuffColorFilter(
        RuntimeEnvironment.getApplication().getColor(colorId), PorterDuff.Mode.SRC_ATOP
    )

    @Test
    fun toggleTurnsProtectionOnAndOffForConfirmedUser() {
        // This test needs fresh backend data for the confirmed-user flow.
        startBackend(fresh = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val repository = koin<AppDataRepository>()
        // Before confirmation the screen shows the red CTA and the red animation.
        assertEquals(R.drawable.ic_red_cta, drawableRes(activity))
        assertEquals(filter(R.color.red), animationFilter(activity))

        // The confirmation dialog hands the e-mail to the activity, which turns protection on.
        activity.onEmailConfirmed("alex.both@example.com")
        // Both waits idle the main looper until the backend answer has been handled.
        waitUntil { repository.isBlockStatusButtonEnabled() }
        waitUntil { ShadowToast.getTextOfLatestToast() == text(R.string.blocker_enabled) }
        assertEquals(R.drawable.ic_block_enabled, drawableRes(activity))
        assertTrue(repository.getShouldBlockNotifications())
        assertEquals(filter(R.color.blue_light), animationFilter(activity))

        // A second click on the same button turns protection off again.
        activity.findViewById<ImageView>(R.id.buttonChangeBlockState)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == text(R.string.blocker_disabled) }
        // Both flags must be false, so either one still being true fails the test.
        assertFalse(repository.isBlockStatusButtonEnabled() || repository.getShouldBlockNotifications())
        assertEquals(R.drawable.ic_red_cta, drawableRes(activity))
        assertEquals(filter(R.color.red), animationFilter(activity))
    }

    /** Stores [count] blocked notifications in the block log. */
    private fun blockNotifications(count: Int) {
        val interactor = koin<NotificationsInteractor>()
        // blockingAwait stores each entry before the next one and before the activity is built.
        repeat(count) {
            interactor.addNotification(Notification(packageName = "com.spam", title = "Ad $it", postedTimeMillis = 1L))
                .subscribeOn(Schedulers.io()).blockingAwait()
        }
    }

    /**
     * The cast fails if the newest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun lowRatingSendsReviewTicketAndHighRatingOpensReviewFlow() {
        startBackend(fresh = false)
        val repository = koin<AppDataRepository>()
        // Email, enabled button, active subscription and ten blocked notifications are set before
        // the screen opens; with these the rating dialog is expected to appear.
        repository.setUserEmail("alex.both@example.com")
        repository.setBlockStatusButtonEnabled(true)
        koin<SubscriptionsPreferences>().isUserSubscriptionActive = true
        blockNotifications(10)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The previous test's screen may still open its delayed warning dialog: wait for the rating one.
        waitUntil(20_000) { ShadowDialog.getLatestDialog()?.findViewById<RatingBar>(R.id.ratingDialog) != null }
        // A low rating of 2 stars leads to a feedback text dialog.
        latestDialog().findViewById<RatingBar>(R.id.ratingDialog)!!.rating = 2f
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the feedback dialog replace the rating one before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().findViewById<EditText>(R.id.reviewTextEditDialog)!!.setText("Too many prompts")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The saved backend data file must hold the feedback text and the rating together.
        waitUntil { Regex("\"feedback\": \"Too many prompts\",\\s*\"rating\": 2.0").containsMatchIn(TestBackend.state()) }

        // A second prompt (after the gap) with 5 stars goes to the store's review flow instead.
        repository.setRateAppDialogTimestamp(0L)
        // A new screen with the timestamp reset is expected to show the rating prompt again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil(20_000) { latestDialog().findViewById<RatingBar>(R.id.ratingDialog) != null }
        latestDialog().findViewById<RatingBar>(R.id.ratingDialog)!!.rating = 5f
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Play's review flow is requested; with no Play Store here it answers PLAY_STORE_NOT_FOUND.
        waitUntil(20_000) { ShadowLog.getLogsForTag("error:").any { "ReviewException" in it.msg } }
        // With 5 stars, no feedback text dialog may follow.
        assertNull(latestDialog().findViewById<EditText>(R.id.reviewTextEditDialog))
    }

    @Test
    fun panelsShowForVpnSettingOffAndManyBlockedNotifications() {
        val preferences = koin<SubscriptionsPreferences>()
        // Both plans are active, the blocker is on and the VPN is off; this is the state that
        // should show the not-protected panel.
        preferences.spamPlanInfo = SubscriptionStatus.Active(false, null)
        preferences.privacyPlanInfo = SubscriptionStatus.Active(false, null)
        val settings = koin<SettingsInteractor>()
        settings.setNotificationBlockerEnabled(true)
        settings.setVpnEnabled(false)
        // 51 blocked notifications are expected to show as "51" and "26m" saved below.
        koin<AppDataRepository>().setNotifsBlocked(51)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.youAreNotProtectedPanel)!!.isShown }
        assertEquals(text(R.string.warning_text_ps_disabled_title), activity.findViewById<TextView>(R.id.textTitle)!!.text.toString())
        val panelTextView = activity.findViewById<TextView>(R.id.textTextView)!!
        val panelText = panelTextView.text as Spanned
        // single() fails unless the panel text holds exactly one clickable span, whose click
        // should open settings.
        panelText.getSpans(0, panelText.length, ClickableSpan::class.java).single().onClick(panelTextView)
        assertEquals(SettingsMainActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        assertTrue(activity.findViewById<View>(R.id.savedTimeStatsView)!!.isShown)
        assertEquals("51", activity.findViewById<TextView>(R.id.blockedNotificationsTextView)!!.text.toString())
        assertEquals("26m", activity.findViewById<TextView>(R.id.savedTimeTextView)!!.text.toString())
    }

    @Test
    fun exceededNotificationTurnsTheVpnOnOnce() {
        // Only the privacy plan is set for this test.
        koin<SubscriptionsPreferences>().privacyPlanInfo = SubscriptionStatus.Active(false, null)
        val settings = koin<SettingsInteractor>()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The VPN setting starts off after the plain launch.
        assertFalse(settings.isVpnEnabled())

        // The notification's tap reaches the open screen as a new intent.
        controller.pause().newIntent(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("fromNotif", true))
        // The new intent is handled on resume, which turns the VPN on.
        controller.resume()
        assertTrue(settings.isVpnEnabled())
        // Turned off again, the VPN stays off on the next resume.
        settings.setVpnEnabled(false)
        // A later resume must not turn it on again.
        controller.pause().resume()
        assertFalse(settings.isVpnEnabled())
        controller.pause().stop().destroy()
        // The screen is destroyed and the VPN is disconnected, so it doesn't stay up into later
        // tests.
        koin<VpnInteractor>().disconnectVpn()
    }

    @Test
    fun refundPushClosesTheScreen() {
        // A refund action in the launch intent is expected to finish the screen during setup.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("action", "subscription-refunded")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}

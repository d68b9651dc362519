/*
 * Tests the onboarding instructions screen with both plans active. It covers the tutorial video
 * dialog that is shown only on a first visit and the notification-access switch. That switch opens
 * a where-to-click dialog and then the system settings, after which a poll notices the access,
 * turns on the VPN, notification blocker and block-status button, and posts notification 11. The
 * permissions button turns the same features on and opens the main screen at once, and the
 * notification-permission switch polls until the app's notifications are enabled. Looper time is
 * moved forward by hand.
 */
package com.app.adTranquilityPro.onboarding

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.onboarding.ui.TutorialVideoFragment
import com.app.adTranquilityPro.onboarding.ui.instructions.InstructionActivity
import com.app.adTranquilityPro.onboarding.ui.view.PlayButtonView
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstructionActivityTest {

    /**
     * These are getters, so each read resolves from the application and Koin context that are
     * current for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = KoinContextHandler.get().get<SubscriptionsPreferences>()
    private val settings get() = KoinContextHandler.get().get<SettingsInteractor>()
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        // The play button pulses without end: frames run only when a test moves the clock on.
        ShadowChoreographer.setPaused(true)
        // Both plans are set active before every launch, since the screen is launched after these
        // values are written.
        prefs.spamPlanInfo = SubscriptionStatus.Active(false, null)
        prefs.privacyPlanInfo = SubscriptionStatus.Active(false, null)
    }

    @After
    fun tearDown() {
        // Unpauses frames so later tests are not left with a paused choreographer.
        ShadowChoreographer.setPaused(false)
        stopKoin()
    }

    /**
     * Each call builds and resumes a new activity from the same intent.
     */
    private fun launch() = Robolectric.buildActivity(
        InstructionActivity::class.java, InstructionActivity.getIntentNotOnlyVpn(app)
    ).setup()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun assertFeaturesOn() {
        assertTrue(settings.isVpnEnabled())
        assertTrue(settings.isNotificationBlockerEnabled())
        assertTrue(KoinContextHandler.get().get<AppDataRepository>().isBlockStatusButtonEnabled())
    }

    private fun assertOpensMain(activity: InstructionActivity) {
        // Reads the next started activity, so this fails if the activity started something else
        // first.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoDialogOnFirstVisitOnlyAndItsButtonPlaysTheTutorial() {
        val activity = launch().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog is dismissed and the video fragment added only once 100 ms of looper time has
        // run.
        dialog.findViewById<PlayButtonView>(R.id.buttonInDialog)!!.performClick()
        idle(100)
        assertFalse(dialog.isShowing)
        val video = activity.supportFragmentManager.findFragmentByTag("TutorialVideoFragment") as TutorialVideoFragment
        val videoView = video.requireView().findViewById<VideoView>(R.id.tutorialVideoView)!!
        // The video plays from the app's raw tutorial resource.
        assertEquals("android.resource://${app.packageName}/${R.raw.tutorial_video}", shadowOf(videoView).videoURIString)
        assertTrue(prefs.seenVideo)

        // A second launch after the video was seen shows no new dialog, so the count of shown
        // dialogs is unchanged.
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun closingTheVideoDialogMarksItSeen() {
        launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ImageView>(R.id.closeVideoImg)!!.performClick()
        idle(100)
        assertFalse(dialog.isShowing)
        assertTrue(prefs.seenVideo)
    }

    @Test
    fun grantingAccessFromTheShieldSwitchEnablesFeaturesAndOpensMain() {
        // Setting seenVideo skips the first-visit dialog so the switch can be reached directly.
        prefs.seenVideo = true
        val controller = launch()
        val activity = controller.get()
        val switch = activity.requireViewById<SwitchCompat>(R.id.notificationShieldSwitch)
        assertFalse(switch.isChecked)

        // The user turns the switch on: the where-to-click dialog opens; its button opens the settings.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The first child of the dialog's custom view holds its title text.
        assertEquals(app.getString(R.string.inst_where_to_click_title), ((dialog.getCustomView() as ViewGroup).getChildAt(0) as TextView).text)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        idle(100)
        // Pausing and stopping matches the user leaving for the settings screen.
        controller.pause().stop()

        // Access granted in settings: the poll sees it, enables the features and posts the prompt.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", LISTENER)
        // The poll runs within 1 500 ms of looper time, while the screen is stopped.
        idle(1_500)
        assertFeaturesOn()
        assertNotNull(shadowOf(notifications).getNotification(11))

        // Back on the screen: it moves on to the main screen.
        controller.restart().resume()
        assertOpensMain(activity)
    }

    @Test
    fun permissionsButtonEnablesFeaturesAndOpensMainAtOnce() {
        prefs.seenVideo = true
        val activity = launch().get()
        // Unlike the switch, this button needs no poll or settings round trip.
        activity.requireViewById<MaterialButton>(R.id.instPermissionsButton).performClick()
        assertFeaturesOn()
        assertOpensMain(activity)
    }

    @Test
    fun notificationPermissionSwitchPollsUntilNotificationsAreEnabled() {
        prefs.seenVideo = true
        // Notifications start disabled so the first poll finds nothing to act on.
        shadowOf(notifications).setNotificationsEnabled(false)
        val activity = launch().get()
        activity.requireViewById<SwitchCompat>(R.id.notificationPermissionSwitch).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        idle(1_500)
        // While notifications stay disabled the poll posts no prompt.
        assertEquals(null, shadowOf(notifications).getNotification(11))
        shadowOf(notifications).setNotificationsEnabled(true)
        idle(1_500)
        val prompt = shadowOf(notifications).getNotification(11)
        val opens = shadowOf(prompt.contentIntent).savedIntent
        assertEquals(InstructionActivity::class.java.name, opens.component!!.className)
        // The prompt reopens this screen with the step-3 extra set to true.
        assertTrue(opens.getBooleanExtra("extraStep3Key", false))
    }

    private companion object {
        /**
         * Written as package and class joined by a slash, the form the enabled-listeners setting
         * stores.
         */
        const val LISTENER = "com.app.adTranquilityPro/com.app.notificationblocker.services.NotificationBlockerService"
    }
}

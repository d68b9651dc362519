/*
 * Exercises SettingsMainActivity against the test backend and the real Koin graph. Each test
 * starts from a backend restart and a finished subscription check for EMAIL, then launches the
 * screen. Taps on switches, dialogs and menu items must change the settings read back through
 * SettingsInteractor, AppDataRepository and VpnConfigPreferences. launch waits for the VPN plan
 * text to load before any test touches the screen. tap sends real touch events so a SwitchMaterial
 * toggles as it would under a finger. Navigation is read from the NavHostFragment's current
 * destination, and dialogs from Robolectric's latest-dialog record.
 */
package com.app.adTranquilityPro.settingsmain

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.ChatbotSupportActivity
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.vpn.db.VpnConfigPreferences
import com.app.adTranquilityPro.waitUntil
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsMainActivityTest {

    /**
     * A getter rather than a stored value, so each use reads the Koin context of the current
     * test's application.
     */
    private val koin get() = KoinContextHandler.get()

    @Before
    fun confirmUserWithBothPlans() {
        TestBackend.restart()
        // test() subscribes at once, and the wait ends when the check has emitted, so the user is
        // confirmed before any screen is launched.
        val check = koin.get<SubscriptionInteractor>().hasActiveSubscription(EMAIL).test()
        waitUntil { check.values().isNotEmpty() }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * A null intent launches the screen directly. The wait for "2030" in the VPN plan row shows
     * the subscription data has loaded and been bound.
     */
    private fun launch(intent: Intent? = null): SettingsMainActivity =
        Robolectric.buildActivity(SettingsMainActivity::class.java, intent).setup().get()
            .also { waitUntil { it.text(R.id.tv_vpn_2).contains("2030") } }

    private fun SettingsMainActivity.text(id: Int) =
        requireViewById<MaterialTextView>(id).text.toString()

    /**
     * Returns the id of the destination the settings NavHostFragment now shows; the !! fails if
     * there is none.
     */
    private fun SettingsMainActivity.destination() =
        (supportFragmentManager.findFragmentById(R.id.settingsNavHostFragment) as NavHostFragment)
            .navController.currentDestination!!.id

    /** A finger's tap: down and up on the view, so the view is pressed when its click runs. */
    private fun tap(view: View) {
        // Both events share one down time, with the up 50 ms later at the same point, so the view
        // sees a press and release and runs its click.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Runs posted main-thread work so listeners set off by the click finish before the caller
        // asserts.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails if the latest dialog is null or not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun switchesChangeTheStoredSettings() {
        val settings = koin.get<SettingsInteractor>()
        val appData = koin.get<AppDataRepository>()
        assertTrue(settings.isNotificationBlockerEnabled() && settings.isVpnEnabled())
        // The settings screen is entered from the main screen's settings icon so the intent under
        // test is the one the app sends. The main activity is then paused and stopped, as it would
        // be behind the new screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().requireViewById<View>(R.id.settingsImageView).performClick()
        val opened = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()
        val activity = launch(opened)
        assertEquals(EMAIL, activity.text(R.id.emailTextView))
        assertTrue(activity.text(R.id.tv_spam_2).contains("Jan 2030"))

        val pushSwitch = activity.requireViewById<SwitchMaterial>(R.id.pushSwitch)
        assertTrue(pushSwitch.isChecked)
        // Turning push blocking off must show in both the interactor and the repository.
        tap(pushSwitch)
        assertFalse(settings.isNotificationBlockerEnabled())
        assertFalse(appData.getShouldBlockNotifications())

        val vpnSwitch = activity.requireViewById<SwitchMaterial>(R.id.vpnOffSwitch)
        assertTrue(vpnSwitch.isChecked)
        tap(vpnSwitch)
        assertFalse(settings.isVpnEnabled())
        // Turned on again, the VPN asks for the system's consent: refused, it stays off.
        tap(vpnSwitch)
        // receiveResult matches the pending startActivityForResult call by its intent and hands
        // the code to the screen's result handling.
        shadowOf(activity).receiveResult(consentRequest(activity), Activity.RESULT_CANCELED, null)
        // The switch unchecks after the result is handled, so it is polled.
        waitUntil { !vpnSwitch.isChecked }
        assertFalse(settings.isVpnEnabled() || appData.isVpnRunning())
        tap(vpnSwitch)
        // RESULT_OK must both enable the setting and start the VPN, checked right away with no
        // wait.
        shadowOf(activity).receiveResult(consentRequest(activity), Activity.RESULT_OK, null)
        assertTrue(settings.isVpnEnabled() && appData.isVpnRunning())

        // Back on the main screen, the feature icons follow the settings.
        activity.onBackPressed()
        // The main screen comes back after the back press. The spam icon is polled until it turns
        // disabled, since push blocking is off, and the privacy icon stays enabled because the VPN
        // was last turned on.
        main.restart().resume()
        waitUntil { !main.get().requireViewById<View>(R.id.spamFeatureEnabledImageView).isEnabled }
        assertTrue(main.get().requireViewById<View>(R.id.privacyFeatureEnabledImageView).isEnabled)
    }

    @Test
    fun spamSwitchTextFollowsTheBlockerNotTheVpn() {
        // With the VPN off and the blocker on, the spam text must read yes and the privacy text
        // no, so each label follows its own setting.
        koin.get<SettingsInteractor>().setVpnEnabled(false)
        val activity = launch()
        assertEquals(activity.getString(R.string.settings_yes), activity.text(R.id.switchTextSpam))
        assertEquals(activity.getString(R.string.settings_no), activity.text(R.id.switchTextPrivacy))
    }

    /**
     * Takes the next intent started for a result, which is the system's VPN consent request after
     * the switch is turned on.
     */
    private fun consentRequest(activity: SettingsMainActivity) =
        shadowOf(activity).nextStartedActivityForResult.intent

    @Test
    fun changeVpnListsTheServersAndStoresTheChosenOne() {
        val activity = launch()
        val appData = koin.get<AppDataRepository>()
        // Kept as a pair so one equality covers both the id and the country.
        val serverWas = appData.getServerId() to appData.getServerCountry()
        // Select with no server checked changes nothing.
        activity.requireViewById<View>(R.id.changeVPNButton).performClick()
        // -1 is RadioGroup's value for no checked button; confirming in that state must leave the
        // stored server as it was.
        assertEquals(-1, latestDialog().findViewById<RadioGroup>(R.id.server_rd_gr)!!.checkedRadioButtonId)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(serverWas, appData.getServerId() to appData.getServerCountry())

        activity.requireViewById<View>(R.id.changeVPNButton).performClick()
        val group = latestDialog().findViewById<RadioGroup>(R.id.server_rd_gr)!!
        val names = (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() }
        // The names are in row order, so child 3 below is the United Kingdom row.
        assertEquals(listOf("Germany", "Netherlands", "United States", "United Kingdom"), names)

        (group.getChildAt(3) as RadioButton).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The saved choice is polled, then checked in three places: the repository, the single
        // stored VPN config and the country text on screen.
        waitUntil { appData.getServerId() == "gb-lon-1" }
        assertEquals("GB", appData.getServerCountry())
        val config = koin.get<VpnConfigPreferences>().configList.single().configInfo
        assertEquals("gb-lon-1", config.serverId)
        assertEquals("GB", activity.text(R.id.country_text))
    }

    @Test
    fun versionTapsFilterAndSupportOpenTheirScreens() {
        val activity = launch()
        val version = activity.requireViewById<View>(R.id.appVersionTextView)
        // Four taps on the version leave the screen on common settings; the fifth opens the debug
        // menu.
        repeat(4) { version.performClick() }
        assertEquals(R.id.navigation_common_settings, activity.destination())
        version.performClick()
        idle()
        assertEquals(R.id.debug_menu, activity.destination())
        activity.requireViewById<EditText>(R.id.subscriptionIntervalEditText).setText("60")
        activity.requireViewById<View>(R.id.saveIntervalButton).performClick()
        // The typed 60 must come back as a Long interval through the interactor.
        assertEquals(60L, koin.get<SubscriptionInteractor>().getSubscriptionCheckingInterval())

        // Back returns to common settings so the filter button can be reached; idle lets the back
        // navigation finish.
        activity.onBackPressed()
        idle()
        activity.requireViewById<View>(R.id.notifFilterButton).performClick()
        idle()
        assertEquals(R.id.navigation_notification_filter, activity.destination())
        val filterWas = koin.get<AppDataRepository>().isNotificationFilterEnabled()
        activity.requireViewById<View>(R.id.notificationFilterSwitch).performClick()
        // The switch must flip the stored flag from whatever it was, so the check holds for either
        // starting value.
        assertEquals(!filterWas, koin.get<AppDataRepository>().isNotificationFilterEnabled())

        activity.onBackPressed()
        idle()
        activity.requireViewById<View>(R.id.supportButton).performClick()
        // The support button opens a chooser dialog whose chat entry starts
        // ChatbotSupportActivity.
        latestDialog().findViewById<View>(R.id.setChatSupport)!!.performClick()
        assertEquals(
            ChatbotSupportActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className
        )
    }

    companion object {
        /**
         * The account the subscription check in setup confirms and that the email row must show.
         */
        const val EMAIL = "alex.both@example.com"
    }
}

/*
 * Robolectric tests of the VPN flow. They cover connecting and disconnecting from the main-screen
 * toggle, keeping configs for a day, the retry offer when configs cannot be had, switching server
 * in settings, turning the VPN off when the privacy plan is exceeded, and the config converter's
 * line breaks. The connection state is always read as the name of the latest status from
 * VpnInteractor, with long waits because the connect path is slow. The server list comes from
 * TestBackend's seed JSON, which is restarted or edited per test. tearDown resets the static VPN
 * and ExceededConnectService state that would otherwise leak between tests.
 */
package com.app.adTranquilityPro.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.app.adTranquilityPro.vpn.api.response.VpnConfigResponse
import com.app.adTranquilityPro.vpn.api.response.VpnConfigsResponse
import com.app.adTranquilityPro.vpn.db.VpnConfigPreferences
import com.app.adTranquilityPro.vpn.domain.VpnConfigConverter
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import com.app.adTranquilityPro.vpn.gateway.VpnGateway
import com.app.adTranquilityPro.vpn.service.ExceededConnectService
import com.app.adTranquilityPro.waitUntil
import de.blinkt.openvpn.core.ConnectionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VpnTest {

    /**
     * Read on each use, so every lookup goes to the Koin context of the running test.
     */
    private val koin get() = KoinContextHandler.get()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The engine stand-in and the exceeded service's flags are static: leave them as found.
        koin.get<VpnInteractor>().run { disconnectVpn(); unregisterVpnCallback() }
        ExceededConnectService.isRunning = false
        ExceededConnectService.alreadyHasRunned = false
        stopKoin()
    }

    /**
     * blockingFirst needs the status stream to give its latest value at subscription; otherwise
     * this call would block.
     */
    private fun status() = koin.get<VpnInteractor>().listenToLastVpnStatus().blockingFirst().name

    /** The connect path waits 3 s before it fetches the configs; a busy machine may take longer. */
    private val LONG = 30_000L

    /**
     * Statuses are compared by name, as status() returns them.
     */
    private fun waitForStatus(status: ConnectionStatus) = waitUntil(LONG) { status() == status.name }

    private fun confirm(email: String) {
        // TestObserver keeps errors apart from values, so a check that fails never fills values(),
        // and the wait times out instead.
        val check = koin.get<SubscriptionInteractor>().hasActiveSubscription(email).test()
        waitUntil(LONG) { check.values().isNotEmpty() }
    }

    /** The server configs of the stand-in's seed data, in its order. */
    private fun backendConfigs(): List<Pair<String, String>> {
        // Parsed from the seed every time, so the expected pairs keep the order of the seed's
        // servers array.
        val servers = com.google.gson.JsonParser.parseString(TestBackend.seed)
            .asJsonObject.getAsJsonArray("servers")
        return servers.map { it.asJsonObject.let { s -> s["serverId"].asString to s["config"].asString } }
    }

    @Test
    fun protectionToggleOnMainScreenConnectsAndDisconnectsTheVpn() {
        TestBackend.restart()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calling onEmailConfirmed directly skips the dialog that SubscriptionsTest drives.
        activity.onEmailConfirmed("alex.both@example.com")

        // Turning protection on asks VPN consent (VpnService.prepare gives an intent).
        waitUntil(LONG) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, consent.requestCode)
        val card = activity.requireViewById<View>(R.id.reconnectToVpnCardView)
        // Granting consent starts the connection; the reconnect card shows while the connection is
        // under way and hides once connected, as the two waits check.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitUntil(LONG) { card.visibility == View.VISIBLE }

        waitForStatus(ConnectionStatus.LEVEL_CONNECTED)
        waitUntil(LONG) { card.visibility != View.VISIBLE }
        // The configs are the stand-in's, kept with the time they came; the first server is used.
        val stored = koin.get<VpnConfigPreferences>().configList
        assertEquals(backendConfigs(), stored.map { it.configInfo.serverId to it.configInfo.configString })
        // Every stored timestamp must be under a minute old, meaning the configs were just fetched
        // rather than left over.
        assertTrue(stored.all { System.currentTimeMillis() - it.timeStamp < 60_000 })
        assertTrue(koin.get<VpnGateway>().isProfileConnected("DE"))

        // A second press of the toggle turns protection off, which must take the VPN down and
        // clear the stored running flag.
        activity.requireViewById<View>(R.id.buttonChangeBlockState).performClick()
        waitForStatus(ConnectionStatus.LEVEL_NOT_CONNECTED)
        assertFalse(koin.get<VpnGateway>().isVpnActive)
        assertFalse(koin.get<AppDataRepository>().isVpnRunning())
    }

    @Test
    fun configsAreCachedFor24HoursThenAnUnreachableBackendOffersRetry() {
        // The first connect needs the backend; it is stopped only afterwards, and later tests
        // restart it.
        TestBackend.ensureStarted()
        val interactor = koin.get<VpnInteractor>()
        val preferences = koin.get<VpnConfigPreferences>()
        interactor.connectVpn()
        waitForStatus(ConnectionStatus.LEVEL_CONNECTED)
        // The test subscribes only after the first connect, so a retry offer made earlier does not
        // count.
        val retry = interactor.listenToShouldShowRetryGettingVpnConfig().test()

        // Under a day old, the stored configs connect without the backend.
        TestBackend.stop()
        interactor.disconnectVpn()
        waitForStatus(ConnectionStatus.LEVEL_NOT_CONNECTED)
        interactor.connectVpn()
        waitForStatus(ConnectionStatus.LEVEL_CONNECTED)
        assertEquals(0, retry.values().size)

        // A day old, they are fetched again; the backend cannot be reached, so the retry is offered.
        val dayAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)
        // Only the timestamps change; the configs themselves stay, so the refetch is caused by age
        // alone.
        preferences.configList = preferences.configList.map { it.copy(timeStamp = dayAgo) }
        interactor.disconnectVpn()
        interactor.connectVpn()
        waitUntil(LONG) { retry.values().isNotEmpty() }
        assertEquals(ConnectionStatus.LEVEL_NOT_CONNECTED.name, status())
    }

    @Test
    fun choosingAnotherServerInSettingsReconnectsToIt() {
        TestBackend.restart()
        confirm("alex.both@example.com")
        // Marking the VPN as running makes the settings screen treat a server change as a
        // reconnect.
        koin.get<AppDataRepository>().setVpnRunning(true)
        koin.get<VpnInteractor>().connectVpn()
        waitForStatus(ConnectionStatus.LEVEL_CONNECTED)
        assertTrue(koin.get<VpnGateway>().isProfileConnected("DE"))

        val activity = Robolectric.buildActivity(SettingsMainActivity::class.java).setup().get()
        waitUntil(LONG) { activity.findViewById<View>(R.id.changeVPNButton) != null }
        activity.requireViewById<View>(R.id.changeVPNButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val group = dialog.findViewById<RadioGroup>(R.id.server_rd_gr)!!
        // The dialog fills its server list asynchronously, so the test waits for four entries
        // before choosing one.
        waitUntil(LONG) { group.childCount == 4 }
        (group.getChildAt(1) as RadioButton).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil(LONG) { koin.get<VpnGateway>().isProfileConnected("NL") }
        assertEquals("nl-ams-1", koin.get<VpnInteractor>().serverId)
    }

    @Test
    fun exceededPrivacyPlanTurnsTheVpnOffAndNotifies() {
        TestBackend.restart()
        // Stored state: the privacy plan was active and the VPN is on.
        koin.get<SubscriptionsPreferences>().run {
            isUserSubscriptionActive = true
            privacyPlanInfo = SubscriptionStatus.Active(false, null)
        }
        koin.get<AppDataRepository>().run {
            setUserEmail("eddie.exceeded@example.com")
            setBlockStatusButtonEnabled(true)
            setVpnRunning(true)
        }
        koin.get<SettingsInteractor>().setVpnEnabled(true)
        koin.get<VpnInteractor>().connectVpn()
        waitForStatus(ConnectionStatus.LEVEL_CONNECTED)

        // Opening the main screen checks the plans: the stand-in says the privacy plan is exceeded.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForStatus(ConnectionStatus.LEVEL_NOT_CONNECTED)
        assertFalse(koin.get<SettingsInteractor>().isVpnEnabled())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil(LONG) { notifications.getNotification(11) != null }
        assertEquals(app.getString(R.string.limit_reached), notifications.getNotification(11).text())

        val started = shadowOf(app).nextStartedService
        assertEquals(ExceededConnectService::class.java.name, started.component!!.className)
        // The service is built from the intent the app started, then taken through create and one
        // start command, with flags 0 and start id 1.
        val controller = Robolectric.buildService(ExceededConnectService::class.java, started).create().startCommand(0, 1)
        assertTrue(ExceededConnectService.isRunning)
        assertEquals(app.getString(R.string.notification_vpn_exceeded), shadowOf(controller.get()).lastForegroundNotification.text())
        // Destroying the service clears its static isRunning flag, which tearDown resets as well.
        controller.destroy()
        assertFalse(ExceededConnectService.isRunning)
    }

    @Test
    fun anEmptyConfigListOffersRetryInsteadOfConnecting() {
        val data = com.google.gson.JsonParser.parseString(TestBackend.seed).asJsonObject
        // Every server in the seed keeps its id but gets an empty config, and the backend restarts
        // with that data.
        data.getAsJsonArray("servers").forEach { it.asJsonObject.addProperty("config", "") }
        TestBackend.restart(data.toString())
        val interactor = koin.get<VpnInteractor>()
        val retry = interactor.listenToShouldShowRetryGettingVpnConfig().test()
        interactor.connectVpn()
        waitUntil(LONG) { retry.values().isNotEmpty() }
        assertEquals(ConnectionStatus.LEVEL_NOT_CONNECTED.name, status())
        // Empty configs are not stored, so the next connect fetches again rather than reusing
        // them.
        assertTrue(koin.get<VpnConfigPreferences>().configList.isEmpty())
    }

    @Test
    fun converterKeepsConfigsInOrderWithPlatformLineBreaks() {
        val separator = System.getProperty("line.separator")
        // line.separator is JVM-wide, so it is set to CRLF only inside try and restored in
        // finally. With it set, "client\nremote a 1194\n" must come out as "client\r\nremote a
        // 1194\r\n", and a config with no line break must come out unchanged.
        System.setProperty("line.separator", "\r\n")
        try {
            val configs = VpnConfigConverter().fromNetwork(
                VpnConfigsResponse(listOf(
                    VpnConfigResponse("de-fra-1", "DE", "client\nremote a 1194\n"),
                    VpnConfigResponse("nl-ams-1", "NL", "remote b 1194")
                ))
            )
            assertEquals(listOf("de-fra-1", "nl-ams-1"), configs.map { it.serverId })
            assertEquals("client\r\nremote a 1194\r\n", configs[0].configString)
            assertEquals("remote b 1194", configs[1].configString)
        } finally {
            System.setProperty("line.separator", separator)
        }
    }

    /**
     * Gives null when the notification has no text extra.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}

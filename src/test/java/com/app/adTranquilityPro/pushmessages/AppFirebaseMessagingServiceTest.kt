/*
 * Checks the Firebase messaging service's two entry points under Robolectric: a received push
 * becomes a system notification, and a new token reaches the test backend. Each test builds a
 * fresh service and feeds it a RemoteMessage made from a Bundle. The result is read back through
 * the shadowed NotificationManager and the notification's PendingIntent. The push's action string
 * must come out as the ARG_ACTION extra of the intent that opens MainActivity. Koin is stopped
 * after each test so the next one can start a fresh global context.
 */
package com.app.adTranquilityPro.pushmessages

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.pushmessages.service.AppFirebaseMessagingService
import com.app.adTranquilityPro.waitUntil
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppFirebaseMessagingServiceTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * create() runs the service's onCreate before any callback is called, and each call returns a
     * new instance.
     */
    private fun service() = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()

    @Test
    fun pausedPushShowsNotificationThatOpensMainScreenWithTheAction() {
        // The backend only has to be running here; its stored state is not checked.
        TestBackend.ensureStarted()
        // The gcm.n. keys hold the notification's title and body, while "action" is a plain data
        // key that must reach the tap intent.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Plan paused")
            putString("gcm.n.body", "Your subscription is paused")
            putString("action", "subscription-paused")
        })
        service().onMessageReceived(message)

        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test if the push posted no notification or more than one.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("Your subscription is paused", shadowOf(notification).contentText)
        // savedIntent is the Intent the PendingIntent was built from, so the tap target can be
        // checked without sending it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("subscription-paused", intent.getStringExtra(AppFirebaseMessagingService.ARG_ACTION))

        // The tap opens the main screen, whose paused branch opens the store's subscription page.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Started activities are drained in order until the first ACTION_VIEW one, skipping other
        // starts made during setup; first() throws if none is a view intent.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://play.google.com/store/account/subscriptions", opened.dataString)
    }

    @Test
    fun eachPushNotificationKeepsItsOwnAction() {
        TestBackend.ensureStarted()
        val service = service()
        val actions = listOf("subscription-paused", "subscription-cancelled")
        actions.forEach { action ->
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1")
                putString("gcm.n.body", action)
                putString("action", action)
            }))
        }
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keys by body text, which each push set equal to its action, so the expected map is each
        // action mapped to itself and a swapped action fails the equality.
        val shown = shadowOf(nm).allNotifications.associate {
            shadowOf(it).contentText.toString() to shadowOf(it.contentIntent).savedIntent.getStringExtra(AppFirebaseMessagingService.ARG_ACTION)
        }
        assertEquals(actions.associateWith { it }, shown)
    }

    @Test
    fun newTokenReachesBackend() {
        // restart clears the backend state, so a token found in it can only have come from this
        // call.
        TestBackend.restart()
        service().onNewToken("push-token-42")
        waitUntil { "push-token-42" in TestBackend.state() }
    }
}

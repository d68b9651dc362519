/*
 * Finds the notification listener the manifest declares and builds it the way the platform would
 * bind it. The test then feeds it notifications through Robolectric's listener shadow, calling
 * onNotificationPosted by hand. It checks that blocking only acts while the repository flag is on,
 * that the app's own notifications are kept, and that each blocked notification is both counted in
 * the repository and stored through NotificationsInteractor. Finally, the enabled intent makes the
 * connected listener sweep away notifications that are already showing.
 */
package com.app.adTranquilityPro.notificationblocker.service

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.waitUntil
import com.app.notificationblocker.services.Notifications
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class NotificationBlockerServiceTest {

    /**
     * Taken once per test instance; Robolectric creates a fresh application for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Clears the shadow's static state so active notifications from this test do not carry
        // into the next.
        ShadowNotificationListenerService.reset()
        stopKoin()
    }

    /**
     * A small icon is set because the platform rejects notifications that lack one. The channel id
     * is a plain string here.
     */
    private fun notification(title: String): Notification =
        NotificationCompat.Builder(app, "other")
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_notification)
            .build()

    /** The notification listener the manifest declares, created as the system would bind it. */
    private fun declaredListener(): NotificationListenerService {
        // Queries the listener intent within this app only; single() fails if the manifest
        // declares no matching service or more than one.
        val resolved = app.packageManager.queryIntentServices(
            Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0
        ).single().serviceInfo
        // The listener must require the bind permission, which the platform demands before it
        // binds a notification listener.
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", resolved.permission)
        // Building the class named in the manifest, rather than a class picked in the test, keeps
        // the test tied to what the manifest declares.
        val cls = Class.forName(resolved.name).asSubclass(NotificationListenerService::class.java)
        return Robolectric.buildService(cls).create().get()
    }

    @Test
    fun blocksOtherAppsNotificationsOnlyWhileOn() {
        val koin = KoinContextHandler.get()
        val repository = koin.get<AppDataRepository>()
        val interactor = koin.get<NotificationsInteractor>()
        val service = declaredListener()
        // The shadow lets the test place active notifications without posting them through the
        // NotificationManager.
        val shadow = Shadow.extract<ShadowNotificationListenerService>(service)

        // Off: another app's notification stays and nothing is logged or counted.
        val keptKey = shadow.addActiveNotification("com.shop.app", 1, notification("Kept"))
        service.onNotificationPosted(service.activeNotifications.single { it.key == keptKey })
        assertEquals(listOf(keptKey), service.activeNotifications.map { it.key })
        // While blocking is off, the repository counter stays at 0.
        assertEquals(0L, repository.getNotifsBlocked())

        // On: a new one is cancelled, stored with its title and counted; our own stays.
        repository.setShouldBlockNotifications(true)
        val ownKey = shadow.addActiveNotification(app.packageName, 2, notification("Own"))
        service.onNotificationPosted(service.activeNotifications.single { it.key == ownKey })
        val saleKey = shadow.addActiveNotification("com.shop.app", 3, notification("Sale"))
        service.onNotificationPosted(service.activeNotifications.single { it.key == saleKey })
        // The app's own notification and the one posted while blocking was off both remain; only
        // the new notification from the other package is gone.
        assertEquals(setOf(keptKey, ownKey), service.activeNotifications.map { it.key }.toSet())
        // The repository counter updates synchronously, while the database count and the stored
        // row are written asynchronously, so those are waited for.
        assertEquals(1L, repository.getNotifsBlocked())
        waitUntil { interactor.getBlockedNotificationsCount().subscribeOn(Schedulers.io()).blockingGet() == 1 }
        val stored = interactor.listenToNotifications().subscribeOn(Schedulers.io()).blockingFirst().single()
        assertEquals("com.shop.app" to "Sale", stored.packageName to stored.title)

        // Turning blocking on clears the other app's notification already showing.
        service.onListenerConnected()
        Notifications.sendCTAEnabledIntent(app)
        waitUntil { service.activeNotifications.size == 1 }
        assertEquals(ownKey, service.activeNotifications.single().key)
        // The swept notification is counted too, bringing both counters to 2.
        assertEquals(2L, repository.getNotifsBlocked())
        waitUntil { interactor.getBlockedNotificationsCount().subscribeOn(Schedulers.io()).blockingGet() == 2 }

        service.onDestroy()
        // Puts the flag back so the stored preference does not stay on after the test.
        repository.setShouldBlockNotifications(false)
    }
}

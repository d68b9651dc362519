/*
 * Starts BlockerStateForegroundService with blocking on and reads the text of its last foreground
 * notification. It then sends BlockerStateChangeEvent messages on MessageEventBus and expects the
 * text and the repository's blocking flag to follow each event.
 */
package com.app.adTranquilityPro.notificationblocker.service

import android.app.Notification
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.eventbus.MessageEventBus
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateChangeEvent
import com.app.adTranquilityPro.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockerStateForegroundServiceTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun notificationTextFollowsBlockerState() {
        val repository = KoinContextHandler.get().get<AppDataRepository>()
        repository.setShouldBlockNotifications(true)
        // The service goes through create and then onStartCommand with flags 0 and start id 1,
        // which is where it posts its foreground notification.
        val controller = Robolectric.buildService(BlockerStateForegroundService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        fun text() = shadowOf(service).lastForegroundNotification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals(service.getString(R.string.protect_on_message), text())

        // The bus subscription starts on an io thread: send until it is heard.
        waitUntil {
            MessageEventBus.send(BlockerStateChangeEvent(false))
            text() == service.getString(R.string.protect_off_message)
        }
        // The off event also writes the repository's blocking flag, not just the notification
        // text.
        assertFalse(repository.getShouldBlockNotifications())
        MessageEventBus.send(BlockerStateChangeEvent(true))
        waitUntil { text() == service.getString(R.string.protect_on_message) }

        // Destroying the service ends its bus subscription along with the service.
        controller.destroy()
    }
}

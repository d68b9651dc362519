/*
 * Checks that a boot broadcast restarts BlockerStateForegroundService only after the spam plan is
 * stored as active. The same boot helper runs before and after the plan is set, and the result is
 * read from the started-services queue on the application's shadow.
 */
package com.app.adTranquilityPro.app.receivers

import android.content.Intent
import android.os.Looper
import com.app.adTranquilityPro.notificationblocker.service.BlockerStateForegroundService
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppRebootReceiverTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun bootRestartsBlockerServiceOnlyWithSpamPlan() {
        val app = RuntimeEnvironment.getApplication()
        fun boot(): Intent? {
            // Delivery of the broadcast happens when the main looper is idled; nextStartedService
            // then takes that start off the queue, so each call sees only starts caused by its own
            // boot.
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        // With no spam plan stored, nothing is started.
        assertNull(boot())

        // This must be set before the second boot, since the receiver reads it when the broadcast
        // arrives.
        KoinContextHandler.get().get<SubscriptionsPreferences>().spamPlanInfo = SubscriptionStatus.Active(false, null)
        assertEquals(BlockerStateForegroundService::class.java.name, boot()!!.component!!.className)
    }
}

/*
 * Checks which screen SplashActivity opens, depending on the stored subscription flag. Each test
 * runs the splash through setup, expects it to finish itself, and reads the class of the next
 * activity started on the application's shadow. tearDown stops Koin so the next test's application
 * can start its own.
 */
package com.app.adTranquilityPro

import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.app.ui.splash.SplashActivity
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun launchedScreen(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        // nextStartedActivity takes the intent off the shadow's queue; component!! fails for an
        // implicit intent.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className
    }

    @Test
    fun opensPlansWithoutStoredSubscription() {
        assertEquals(PlansActivity::class.java.name, launchedScreen())
    }

    @Test
    fun opensMainScreenWithActiveStoredSubscription() {
        // The flag is set before the splash is built, because its choice is made during setup.
        KoinContextHandler.get().get<SubscriptionsPreferences>().isUserSubscriptionActive = true
        assertEquals(MainActivity::class.java.name, launchedScreen())
    }
}

/*
 * Checks that AppFileSharedPreferences starts with defaults and stores what is written: values set
 * on one instance must be read back by a fresh instance on the same application context.
 */
package com.app.adTranquilityPro.app.db

import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppFileSharedPreferencesTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun readsDefaultsThenKeepsValuesAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        fun values(prefs: AppFileSharedPreferences) =
            listOf(prefs.shouldBlockNotifications, prefs.notifsBlocked, prefs.getPlan("spam_monthly"))

        val first = AppFileSharedPreferences(Gson(), app)
        // Defaults are false for the flag, 0 for the count, and false for a plan that was never
        // set.
        assertEquals(listOf(false, 0L, false), values(first))
        first.shouldBlockNotifications = true
        first.notifsBlocked = 42L
        first.setPlan("spam_monthly", true)

        // A new instance reads the values, so they must be persisted and not just held in the
        // first object.
        assertEquals(listOf(true, 42L, true), values(AppFileSharedPreferences(Gson(), app)))
    }
}

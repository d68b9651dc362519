/*
 * Checks the analytics events end to end. Payload contents come from AnalyticsEventFactory, error
 * logs are expected to turn into non_fatal_crash events, and opening MainActivity is expected to
 * produce an app_opened event. Delivered events are read by reflection from a static list in the
 * UserExperior class. Because that list outlives a single test, each test either skips entries by
 * index or filters by event name.
 */
package com.app.adTranquilityPro.analytics

import com.app.adTranquilityPro.TestBackend
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventFactory
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.waitUntil
import com.userexperior.UserExperior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The payload's email field is expected to come from the repository Koin resolves here.
     */
    private fun setEmail(email: String) = KoinContextHandler.get().get<AppDataRepository>().setUserEmail(email)

    @Test
    fun eventPayloadCarriesArgumentsUserAndVersionWithNewIdEachTime() {
        setEmail("alex.both@example.com")
        // Taken before the event exists, so the payload timestamp must fall between this and the
        // time of the check.
        val before = System.currentTimeMillis()
        val event = AnalyticsEventFactory.createVpnStatsEvent(1200L, 3400L, 60L, 90.5)
        val payload = event.getEventPayload()

        assertEquals("vpn_stats", event.eventKey)
        // Compared as a whole set, so an extra or missing key fails the test.
        assertEquals(
            setOf("inBytes", "outBytes", "connectedTime", "elapsedTime", "email", "timestamp", "eventId",
                "versionName", "versionCode"),
            payload.keySet()
        )
        assertEquals(1200L, payload.getLong("inBytes"))
        assertEquals(3400L, payload.getLong("outBytes"))
        assertEquals(60L, payload.getLong("connectedTime"))
        assertEquals(90.5, payload.getDouble("elapsedTime"), 0.0)
        assertEquals("alex.both@example.com", payload.getString("email"))
        assertEquals("1.7.1", payload.getString("versionName"))
        assertEquals(204, payload.getInt("versionCode"))
        // No world time service here: the device clock stands in.
        assertTrue(payload.getLong("timestamp") in before..System.currentTimeMillis())
        val firstId = payload.getString("eventId")!!
        // A second getEventPayload on the same event must yield a different id, so ids are made
        // per payload, not per event.
        assertNotEquals(firstId, event.getEventPayload().getString("eventId"))
    }

    @Test
    fun loggedErrorReachesAppGatewayAsNonFatalCrashOnlyWithMessage() {
        // The index skips events that earlier tests left in the shared static list.
        val before = loggedEvents().size
        // None of the first three calls carries a non-empty message (no throwable, no message,
        // empty message), so none should become a crash.
        Timber.e("no throwable")
        Timber.e(IllegalArgumentException())
        Timber.e(IllegalArgumentException(""))
        Timber.e(IllegalStateException("disk full"))
        waitUntil { crashes(before).any { it["message"] == "disk full" } }
        // The disk-full crash must also be the first one after the index, which confirms the
        // earlier calls produced nothing.
        assertEquals(IllegalStateException::class.java.name, crashes(before).first()["exception"])
        assertTrue(crashes(before).none { it["exception"] == IllegalArgumentException::class.java.name })
    }

    private fun crashes(from: Int) =
        loggedEvents().drop(from).filter { it.second == "non_fatal_crash" }.map { it.third }

    @Test
    fun openingMainScreenSendsAppOpenedEventThroughAppGateway() {
        // The backend must be up before MainActivity loads.
        TestBackend.ensureStarted()
        setEmail("sam.spam@example.com")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // waitUntil idles the main looper between checks, so the event sent on open can go out.
        waitUntil {
            loggedEvents().any { it.second == "app_opened" && it.third["email"] == "sam.spam@example.com" }
        }
        val properties = loggedEvents().last { it.second == "app_opened" }.third
        assertTrue((properties["eventId"] as String).isNotEmpty())
        assertEquals("1.7.1", properties["versionName"])
        assertEquals(204, properties["versionCode"])
    }

    /** What the UserExperior SDK stand-in received (it keeps it privately). */
    @Suppress("UNCHECKED_CAST")
    private fun loggedEvents(): List<Triple<String?, String, Map<String, Any?>>> {
        // get(null) reads the field as a static.
        val field = UserExperior::class.java.getDeclaredField("loggedEvents").apply { isAccessible = true }
        val events = field.get(null) as List<Triple<String?, String, Map<String, Any?>>>
        // Copying while holding the list's own monitor gives a snapshot that later appends can't
        // change.
        return synchronized(events) { events.toList() }
    }
}

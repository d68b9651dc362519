/*
 * Builds the analytics events the app records. Each public function sets a fixed event key and
 * named payload entries, then passes them to create, which adds the user e-mail read from
 * AppDataRepository at build time. Events with no entries get a null payload instead of an empty
 * Bundle. Payload values go through bundleOf, so they must be types a Bundle can hold, such as
 * Long, Double, Boolean, String or null.
 */
package com.app.adTranquilityPro.analytics.domain

import androidx.core.os.bundleOf
import com.app.adTranquilityPro.app.repository.AppDataRepository
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Builds each event the interactor sends, with the stored user e-mail (empty before confirmation)
 * and the payload its arguments give.
 */
object AnalyticsEventFactory : KoinComponent {

    /** Looked up on each call, so a restarted Koin gives the current repository. */
    private val appDataRepository: AppDataRepository
        get() = get()

    /**
     * The payload is null when no pairs are given. For example, createVpnConnectedEvent() yields a
     * null payload, while createVpnConnectingEvent("s1") yields a Bundle holding serverId = "s1".
     */
    private fun create(eventKey: String, vararg payload: Pair<String, Any?>) =
        DefaultAnalyticsEvent(
            eventKey = eventKey,
            userEmail = appDataRepository.getUserEmail(),
            payload = if (payload.isEmpty()) null else bundleOf(*payload)
        )

    fun createVpnConnectedEvent() = create("vpn_connected")

    /**
     * vpn_stats and vpn_disconnected carry the same four keys and differ only in the event key.
     * elapsedTime is a Double, while the other three values are Longs.
     */
    fun createVpnStatsEvent(inBytes: Long, outBytes: Long, connectedTime: Long, elapsedTime: Double) =
        create(
            "vpn_stats",
            "inBytes" to inBytes,
            "outBytes" to outBytes,
            "connectedTime" to connectedTime,
            "elapsedTime" to elapsedTime
        )

    fun createVpnConnectingEvent(serverId: String) = create("vpn_connecting", "serverId" to serverId)

    fun createVpnDisconnectedEvent(inBytes: Long, outBytes: Long, connectedTime: Long, elapsedTime: Double) =
        create(
            "vpn_disconnected",
            "inBytes" to inBytes,
            "outBytes" to outBytes,
            "connectedTime" to connectedTime,
            "elapsedTime" to elapsedTime
        )

    fun createVpnConnectionErrorEvent(cause: String) = create("vpn_connection_error", "cause" to cause)

    /**
     * The main button events record both feature flags as they are at the moment of the click.
     * Enable and disable differ only in the event key.
     */
    fun createEnableMainButtonEvent(isVpnFeatureEnabled: Boolean, isBlockerFeatureEnabled: Boolean) =
        create(
            "main_button_enabled",
            "isVpnFeatureEnabled" to isVpnFeatureEnabled,
            "isBlockerFeatureEnabled" to isBlockerFeatureEnabled
        )

    fun createDisableMainButtonEvent(isVpnFeatureEnabled: Boolean, isBlockerFeatureEnabled: Boolean) =
        create(
            "main_button_disabled",
            "isVpnFeatureEnabled" to isVpnFeatureEnabled,
            "isBlockerFeatureEnabled" to isBlockerFeatureEnabled
        )

    fun createEnableVpnEvent() = create("vpn_enabled")

    fun createDisableVpnEvent() = create("vpn_disabled")

    fun createOnboardingOpenedEvent() = create("onboarding_opened")

    fun createOnboardingEndedEvent() = create("onboarding_ended")

    fun createOpenAppEvent() = create("app_opened")

    /**
     * A null error means the e-mail has no active subscription; otherwise the request failed.
     */
    fun createVerificationFailedEvent(error: Throwable?, email: String) =
        if (error == null) create("verification_failed", "enteredEmail" to email)
        else create("verification_failed", "enteredEmail" to email, "error" to error.toString())

    /**
     * Only the exception's class name and message are sent, with no stack trace. The message may
     * be null, and bundleOf stores that as a null string.
     */
    fun createNonFatalCrashEvent(error: Throwable) =
        create("non_fatal_crash", "exception" to error.javaClass.name, "message" to error.message)

    fun createNotificationServiceRestartedEvent() = create("notification_service_restarted")
}

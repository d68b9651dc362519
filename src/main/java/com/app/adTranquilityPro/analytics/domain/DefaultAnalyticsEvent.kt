/*
 * An analytics event whose payload is built on each getEventPayload call by adding the user's
 * email, a timestamp from RestWorldTimeApi, a fresh random eventId and fixed version fields to the
 * optional caller Bundle.
 */
package com.app.adTranquilityPro.analytics.domain

import android.os.Bundle

import androidx.core.os.bundleOf

import com.app.adTranquilityPro.analytics.api.RestWorldTimeApi

import java.util.UUID

data class DefaultAnalyticsEvent(
    override val eventKey: String,
    private val userEmail: String,
    private val payload: Bundle? = null
) : AnalyticsEvent {
    /**
     * Every call fetches the time again and makes a new eventId, so two calls give different
     * payloads.
     */
    override fun getEventPayload() = wrapEventPayload()

    private fun wrapEventPayload(): Bundle {
        val wtApi = RestWorldTimeApi()
        val timestamp = wtApi.getWorldTime()

        // A supplied Bundle is changed in place and returned, so its own keys with these names are
        // overwritten.
        return when (payload) {
            null -> bundleOf(
                "email" to userEmail,
                "timestamp" to timestamp,
                "eventId" to UUID.randomUUID().toString(),
                "versionName" to "1.7.1",
                "versionCode" to 204
            )
            else -> {
                payload.putString("email", userEmail)
                payload.putLong("timestamp", timestamp)
                payload.putString("eventId", UUID.randomUUID().toString())
                payload.putString("versionName", "1.7.1")
                payload.putInt("versionCode", 204)
                payload
            }
        }
    }
}

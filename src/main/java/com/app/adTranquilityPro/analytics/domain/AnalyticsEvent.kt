package com.app.adTranquilityPro.analytics.domain

import android.os.Bundle

/**
 * One analytics event: its key (the event name) and the payload that goes with it.
 */
interface AnalyticsEvent {
    val eventKey: String

    fun getEventPayload(): Bundle
}

package com.app.adTranquilityPro.analytics.gateway

import com.app.adTranquilityPro.analytics.domain.AnalyticsEvent

/**
 * One analytics destination; AnalyticsEventTrackerInteractor hands every event to each gateway.
 */
interface AnalyticsEventTrackerGateway {
    fun sendEvent(event: AnalyticsEvent)
}

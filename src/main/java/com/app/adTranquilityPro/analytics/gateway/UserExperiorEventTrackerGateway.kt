package com.app.adTranquilityPro.analytics.gateway

import com.app.adTranquilityPro.analytics.domain.AnalyticsEvent
import com.userexperior.UserExperior
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Logs each event to UserExperior under its key, with the payload's keys and values as the
 * event's properties.
 */
class UserExperiorEventTrackerGateway : AnalyticsEventTrackerGateway {

    override fun sendEvent(event: AnalyticsEvent) {
        // The payload asks the world time service and blocks until it answers, so it is built on
        // the io scheduler. A failure is logged as a warning: an error would come back here as a
        // non-fatal crash event.
        Single.fromCallable { event.getEventPayload() }
            .subscribeOn(Schedulers.io())
            .subscribe({ payload ->
                val properties = HashMap<String, Any?>()
                payload.keySet().forEach { key -> properties[key] = payload.get(key) }
                UserExperior.logEvent(event.eventKey, properties)
            }, { t ->
                Timber.w(t)
            })
    }
}

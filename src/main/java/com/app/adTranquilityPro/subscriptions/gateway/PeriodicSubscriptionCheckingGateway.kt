package com.app.adTranquilityPro.subscriptions.gateway

import android.content.Context
import com.app.adTranquilityPro.subscriptions.receiver.CheckSubscriptionPeriodicReceiver

/**
 * Starts and stops the alarm that checks the subscription every
 * SubscriptionInteractor.subscriptionCheckingIntervalInMinutes.
 */
class PeriodicSubscriptionCheckingGateway(private val context: Context) {

    fun startPeriodicSubscriptionChecking() {
        CheckSubscriptionPeriodicReceiver.start(context)
    }

    fun stopPeriodicSubscriptionChecking() {
        CheckSubscriptionPeriodicReceiver.cancel(context)
    }
}

/*
 * Each enqueued job makes one checkSubscription call on the JobIntentService worker thread, off
 * the main thread. enqueueWork is the entry point; it sends an empty intent, which onHandleWork
 * never reads.
 */
package com.app.adTranquilityPro.subscriptions.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import org.koin.android.ext.android.inject

/**
 * Runs one subscription check, queued by CheckSubscriptionPeriodicReceiver on each alarm.
 */
class CheckSubscriptionsService : JobIntentService() {

    private val subscriptionInteractor: SubscriptionInteractor by inject()

    override fun onHandleWork(intent: Intent) {
        subscriptionInteractor.checkSubscription()
    }

    companion object {
        /**
         * JobIntentService expects the same job id on every enqueue of this class.
         */
        private const val JOB_ID = 1001

        fun enqueueWork(context: Context) {
            JobIntentService.enqueueWork(context, CheckSubscriptionsService::class.java, JOB_ID, Intent())
        }
    }
}

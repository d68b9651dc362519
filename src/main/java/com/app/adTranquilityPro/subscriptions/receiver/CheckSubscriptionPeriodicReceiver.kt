/*
 * Keeps subscription checks running through a chain of one-shot alarms. start arms the first
 * alarm. Each delivery to onReceive queues CheckSubscriptionsService work and then arms the next
 * alarm, so the chain lasts only while every delivery reschedules. cancel removes the pending
 * alarm by rebuilding a matching PendingIntent, which ends the chain.
 */
package com.app.adTranquilityPro.subscriptions.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.service.CheckSubscriptionsService

import java.util.Calendar

import timber.log.Timber

class CheckSubscriptionPeriodicReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        CheckSubscriptionsService.enqueueWork(context)
        scheduleNext(context, CHECK_INTERVAL_IN_MS)
    }

    companion object {

        /**
         * Recomputed on every read, so a changed minute setting applies to the next alarm. For
         * example, 15 minutes gives 15 * 60 * 1000 = 900000 ms.
         */
        val CHECK_INTERVAL_IN_MS: Long
            get() = SubscriptionInteractor.subscriptionCheckingIntervalInMinutes * 60 * 1000

        fun start(context: Context) {
            val interval = CHECK_INTERVAL_IN_MS
            Timber.d("CheckSubscriptionPeriodicReceiver.start! Interval = $interval ms")
            schedule(context, interval)
        }

        private fun scheduleNext(context: Context, scanInterval: Long) =
            schedule(context, scanInterval)

        fun cancel(context: Context) {
            Timber.d("CheckSubscriptionPeriodicReceiver.cancel!")
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .cancel(createPendingIntent(context))
        }

        private fun schedule(context: Context, scanInterval: Long) {
            Timber.d("CheckSubscriptionPeriodicReceiver.schedule! scanInterval = $scanInterval")
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis() + scanInterval
            val intent = createPendingIntent(context)
            // From API 23 the alarm may fire during Doze. API 21–22 use setExact, and below 21 no
            // alarm is set at all.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent
                )
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent)
                }
            }
        }

        /**
         * Request code 0 and the same explicit intent give a matching PendingIntent on every call,
         * which lets cancel find the alarm that schedule set.
         */
        private fun createPendingIntent(context: Context): PendingIntent {
            return PendingIntent.getBroadcast(
                context, 0, Intent(context, CheckSubscriptionPeriodicReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        }

    }
}

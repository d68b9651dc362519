/*
 * Turns the app's features on either 30 seconds after scheduling or as soon as the notification
 * blocker permission is granted, whichever comes first. startShieldAutoOn sets a wakeup alarm that
 * broadcasts to this receiver. It also starts a once-per-second poll on the main looper. If the
 * poll sees the permission, it posts a notification that opens MainActivity, cancels the alarm and
 * the poll, and sends the broadcast at once. onReceive stops the poll and calls
 * EnabledFeaturesUseCase.enableFeatures. The handler, runnable and Koin-injected context live in
 * the companion and are shared by every caller.
 */
package com.app.adTranquilityPro.onboarding.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.hasNotificationBlockerPermission
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.pushmessages.service.AppFirebaseMessagingService
import com.app.adTranquilityPro.subscriptions.domain.EnabledFeaturesUseCase
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

class AutoTurnShieldOnReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved lazily from Koin on first access, which happens in onReceive.
     */
    private val enabledFeaturesUseCase: EnabledFeaturesUseCase by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // If the alarm fires before the permission is granted, this removes the queued poll so it
        // cannot later send a second broadcast.
        stopPermissionsCheck()
        enabledFeaturesUseCase.enableFeatures()
    }

    companion object : KoinComponent {

        /**
         * Context from Koin, used by the poll and the notification code because they receive no
         * context of their own.
         */
        private val context: Context by inject()
        /**
         * Bound to the main looper, so the polling runnable always runs on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        fun startShieldAutoOn(context: Context) {
            val alarmsReceiverIntent = Intent(context, AutoTurnShieldOnReceiver::class.java)
            // Same target class and REQUEST_CODE as in cancelShieldAutoOn, so both build matching
            // PendingIntents and the cancel finds this alarm.
            val alarmPendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, alarmsReceiverIntent, PendingIntent.FLAG_MUTABLE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TURN_SHIELD_ON_DELAY),
                alarmPendingIntent
            )

            startPermissionsCheck()
        }

        fun cancelShieldAutoOn(context: Context) {
            val alarmsReceiverIntent = Intent(context, AutoTurnShieldOnReceiver::class.java)
            val alarmPendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, alarmsReceiverIntent, PendingIntent.FLAG_MUTABLE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling the alarm alone would leave the poll running, so the poll is stopped too.
            alarmManager.cancel(alarmPendingIntent)
            stopPermissionsCheck()
        }

        private fun startPermissionsCheck() {
            // The first check runs one second after scheduling.
            handler.postDelayed(runnable, 1000)
        }

        private fun stopPermissionsCheck() {
            handler.removeCallbacks(runnable)
        }

        // Polls every second until the notification blocker permission is granted
        private val runnable = object : Runnable {

            override fun run() {
                if (context.hasNotificationBlockerPermission()) {
                    showPromptMessage()
                    // Removes the alarm and any queued poll first, so the broadcast on the next
                    // line is the only trigger of onReceive.
                    cancelShieldAutoOn(context)
                    context.sendBroadcast(Intent(context, AutoTurnShieldOnReceiver::class.java))
                } else {
                    // Posts itself again, so polling continues until the permission appears or
                    // stopPermissionsCheck is called.
                    handler.postDelayed(this, 1000)
                }
            }
        }

        private fun showPromptMessage() {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            AppFirebaseMessagingService.createChannelIfNeeded(notificationManager)
            val notificationBuilder = AppFirebaseMessagingService.createNotification(
                context.getString(R.string.app_name),
                context.getString(R.string.instructions_notification_message),
                context = context
            )
            notificationBuilder.setContentIntent(buildPendingIntent())
            // Uses the fixed id 11, the same id NotificationPermissionReceiver uses, so each new
            // post replaces the earlier notification instead of adding another.
            notificationManager.notify(PERMISSIONS_GRANTED_ID, notificationBuilder.build())
        }

        private fun buildPendingIntent(): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task when the
            // notification is tapped from outside the app.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            intent.putExtra("action", "action_permissions_granted")
            return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        }

        private const val REQUEST_CODE = 12
        private const val TURN_SHIELD_ON_DELAY = 30L
        private const val PERMISSIONS_GRANTED_ID = 11
    }
}

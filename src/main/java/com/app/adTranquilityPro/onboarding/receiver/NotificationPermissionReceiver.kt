/*
 * Waits for the user to enable the app's notifications, then posts a prompt notification that
 * opens InstructionActivity. startPermissionsCheck begins a once-per-second check on the main
 * looper using NotificationManagerCompat. When notifications are enabled, the check broadcasts to
 * this receiver and stops re-posting itself. onReceive then shows the notification and clears any
 * queued check. The handler, runnable and Koin-injected context are companion state shared by all
 * callers.
 */
package com.app.adTranquilityPro.onboarding.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.onboarding.ui.instructions.InstructionActivity
import com.app.adTranquilityPro.pushmessages.service.AppFirebaseMessagingService
import org.koin.core.KoinComponent
import org.koin.core.inject

class NotificationPermissionReceiver : BroadcastReceiver(), KoinComponent {

    override fun onReceive(context: Context, intent: Intent) {
        showPromptMessage()
        // Removes any check still queued on the shared handler, including when the broadcast came
        // from somewhere other than the runnable.
        stopPermissionsCheck()
    }

    companion object : KoinComponent {

        /**
         * Boolean extra, set to true in buildPendingIntent. It is internal so that other code in
         * the module can read it.
         */
        internal const val EXTRA_STEP_3_KEY = "extraStep3Key"
        private const val PERMISSIONS_GRANTED_ID = 11

        private val context: Context by inject()
        private val handler = Handler(Looper.getMainLooper())

        fun startPermissionsCheck() {
            handler.postDelayed(runnable, 1000)
        }

        fun stopPermissionsCheck() {
            handler.removeCallbacks(runnable)
        }

        // Polls every second until notifications are enabled
        private val runnable = object : Runnable {

            override fun run() {
                val notificationManager = NotificationManagerCompat.from(context)
                // Reflects the app-wide notification setting; the check re-runs every 1000 ms
                // until this returns true.
                if (notificationManager.areNotificationsEnabled()) {
                    // This branch does not re-post, so the poll ends with this broadcast.
                    context.sendBroadcast(Intent(context, NotificationPermissionReceiver::class.java))
                } else {
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }

    private fun showPromptMessage() {
        // Uses the companion's injected context, not the context passed to onReceive.
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        AppFirebaseMessagingService.createChannelIfNeeded(notificationManager)
        val notificationBuilder = AppFirebaseMessagingService.createNotification(
            context.getString(R.string.app_name),
            context.getString(R.string.instructions_notification_message),
            context = context
        )
        notificationBuilder.setContentIntent(buildPendingIntent())
        // Uses id 11, shared with AutoTurnShieldOnReceiver, so a notification from either receiver
        // replaces the other's.
        notificationManager.notify(PERMISSIONS_GRANTED_ID, notificationBuilder.build())
    }

    private fun buildPendingIntent(): PendingIntent {
        // The application context needs NEW_TASK because the activity is launched from a
        // notification rather than from an activity.
        val intent = Intent(context.applicationContext, InstructionActivity::class.java)
            .putExtra(EXTRA_STEP_3_KEY, true)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }
}

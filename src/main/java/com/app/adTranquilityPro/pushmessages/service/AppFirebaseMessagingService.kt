/*
 * Receives push messages and turns each one into a notification that opens MainActivity, with the
 * message's action passed along as an extra. New registration tokens are sent through the
 * interactor on the io scheduler. The companion builds the notification channel and the
 * notification builder, which callers outside the service can also use.
 */
package com.app.adTranquilityPro.pushmessages.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.pushmessages.domain.PushMessagesInteractor
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject

class AppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Resolved by Koin on first use.
     */
    private val interactor: PushMessagesInteractor by inject()

    override fun onMessageReceived(message: RemoteMessage) = handleMessage(message)

    /**
     * Runs on the io scheduler with empty success and error handlers, so the result and any
     * failure are dropped here.
     */
    override fun onNewToken(token: String) {
        interactor.sendToken(token)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    private fun handleMessage(message: RemoteMessage) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A missing action key gives an empty string, which still builds a pending intent with
        // request code 0.
        val action = message.data[KEY_ACTION] ?: ""
        // Runs before every notify; creating a channel whose id already exists adds no second
        // channel.
        createChannelIfNeeded(nm)

        // A message without a notification payload produces an empty title and body.
        val title = message.notification?.title ?: ""
        val body = message.notification?.body ?: ""
        val builder = createNotification(title, body, context = this)
            .setContentIntent(buildPendingIntent(action))
        // A random id from 10 to 9999 usually lets successive messages appear side by side; when
        // two ids match, the newer notification replaces the older one.
        nm.notify((10..9999).random(), builder.build())
    }

    private fun buildPendingIntent(action: String): PendingIntent {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task receives
        // the intent through onNewIntent and is not recreated.
        return Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            putExtra(ARG_ACTION, action)
            // Extras don't tell pending intents apart, so each action gets its own request code.
        }.let { PendingIntent.getActivity(this, action.hashCode(), it, PendingIntent.FLAG_MUTABLE) }
    }

    companion object {

        /**
         * ARG_ACTION is the extra key used on the intent to MainActivity; KEY_ACTION holds the
         * same text but is used to read the incoming data map.
         */
        const val ARG_ACTION = "action"

        const val ACTION_PERMISSIONS_GRANTED = "action_permissions_granted"
        const val ACTION_SUB_STATUS_PAUSED = "subscription-paused"
        const val ACTION_SUB_STATUS_CANCELLED = "subscription-cancelled"
        const val ACTION_SUBSCRIPTION_REFUNDED = "subscription-refunded"

        private const val KEY_ACTION = "action"

        const val CHANNEL_ID = "channel_1"
        private const val CHANNEL_NAME = "AdTranquility"

        /**
         * Notification channels exist only from API 26, so on older devices this does nothing. The
         * defaults give a high-importance channel with a red light and vibration.
         */
        fun createChannelIfNeeded(
            nm: NotificationManager,
            channelId: String = CHANNEL_ID,
            channelName: String = CHANNEL_NAME,
            importance: Int = NotificationManager.IMPORTANCE_HIGH,
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel(
                    channelId,
                    channelName,
                    importance,
                ).apply {
                    lightColor = Color.RED
                    enableVibration(true)
                }.also { channel -> nm.createNotificationChannel(channel) }
            }
        }

        /**
         * Below API 26 the channel id has no effect. The caller adds the content intent and builds
         * the notification, and auto-cancel removes it when it is tapped.
         */
        fun createNotification(
            title: String,
            body: String,
            channelId: String = CHANNEL_ID,
            context: Context,
        ): NotificationCompat.Builder {
            return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setColorized(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
        }
    }
}

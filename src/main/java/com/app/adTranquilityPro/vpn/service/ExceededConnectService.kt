/*
 * Keeps a foreground service whose single notification moves through three texts: loading on
 * create, notification_vpn_exceeded on each start command, then exceeded_connect once a TimerTask
 * fires after the delay MainViewModel reports. All three share one id, so each replaces the last.
 * isRunning tracks the span from onCreate to onDestroy, and onDestroy cancels the shared Timer.
 */
package com.app.adTranquilityPro.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.app.ui.main.MainViewModel
import com.app.adTranquilityPro.app.ui.splash.SplashActivity
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin

class ExceededConnectService : Service() {
    /**
     * Resolved from Koin on first use, in buildForegroundNotification. LazyThreadSafetyMode.NONE
     * takes no lock, so that first access is expected on one thread.
     */
    private val mainViewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<MainViewModel>() }

    /**
     * startForeground rejects 0, so this must stay non-zero; notify with the same id updates the
     * foreground notification in place.
     */
    private val foregroundNotificationId = 4437

    /** Runs the hourly notification update; cancelled when the service is destroyed. */
    private val timer = Timer()
    companion object {
        const val CHANNEL_ID = "default"
        const val CHANNEL_NAME = "Notification"

        // Set in onCreate and cleared in onDestroy so other components can check whether the
        // service is alive; @JvmStatic adds a static accessor for Java callers.
        @JvmStatic
        var isRunning = false

        var alreadyHasRunned = false
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command re-posts the exceeded notification and schedules a one-shot update
        // on the service's Timer.
        startForeground(foregroundNotificationId, buildForegroundNotification())
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again and schedules a fresh task.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onCreate() {
        super.onCreate()
        // Posting a notification here puts the service in the foreground before the first start
        // command builds the exceeded notification.
        startForeground(foregroundNotificationId, buildInitialForegroundNotification())
        isRunning = true
    }

    override fun onDestroy() {
        // Cancelling first drops any pending update so it cannot post after the service is gone; a
        // cancelled Timer rejects later schedule calls.
        timer.cancel()
        isRunning = false
        super.onDestroy()
    }

    private fun buildInitialForegroundNotification(): Notification {
        createNotificationChannel()

        val notificationIntent = Intent(this, SplashActivity::class.java)
        // NEW_TASK with CLEAR_TASK starts SplashActivity in a fresh task, clearing any activities
        // already in it.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Request code 0 is shared by all three builders; the PendingIntents stay distinct because
        // each targets a different activity. FLAG_MUTABLE is the explicit mutability flag Android
        // 12 and later require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_MUTABLE
        )

        val textString = getString(R.string.loading)

        // PRIORITY_MAX and the vibration pattern only apply below Android 8, where the
        // LOW-importance channel does not yet decide; setShowWhen(false) hides the timestamp.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(textString)
            .setStyle(NotificationCompat.BigTextStyle().bigText(textString))
            .setContentIntent(pendingIntent)
            .setColor(ContextCompat.getColor(this, R.color.blue_sea))
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(longArrayOf(100, 100, 100, 100))
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8. Re-creating an existing id leaves its importance and
        // sound unchanged, so both builders can call this each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
    }
    private fun buildForegroundNotification(): Notification {
        createNotificationChannel()

        val notificationIntent = Intent(this, SettingsMainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_MUTABLE
        )

        val textString = getString(R.string.notification_vpn_exceeded)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(textString)
            .setStyle(NotificationCompat.BigTextStyle().bigText(textString))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(longArrayOf(100, 100, 100, 100))

        // Timer.schedule takes a delay in milliseconds and throws IllegalArgumentException if it
        // is negative; the task runs once on the Timer thread.
        // Replace the notification once the time until the next hour has passed
        timer.schedule(object : TimerTask() {
            override fun run() {
                val mNotificationManager: NotificationManager =
                    applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.notify(foregroundNotificationId, updateForeNotification())
            }
        }, mainViewModel.getDifferenceToHour())

        return builder.build()
    }

    /**
     * Builds the follow-up notification without creating the channel, relying on the channel made
     * by the earlier builders.
     */
    private fun updateForeNotification() : Notification {
        var textString: String
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Carries fromNotif = true to MainActivity; unlike the other two intents, no task flags
        // are set.
        notificationIntent.putExtra("fromNotif", true)

        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            notificationIntent,
            PendingIntent.FLAG_MUTABLE
        )

        textString = getString(R.string.exceeded_connect)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(textString)
            .setStyle(NotificationCompat.BigTextStyle().bigText(textString))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(longArrayOf(100, 100, 100, 100))

        return builder.build()
    }
}

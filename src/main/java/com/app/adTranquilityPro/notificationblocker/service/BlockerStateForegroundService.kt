/*
 * Foreground service that keeps a persistent notification showing whether notification blocking is
 * on. onCreate posts a loading notification, records in AppDataRepository that the service runs,
 * subscribes to MessageEventBus and starts periodic subscription checks. onStartCommand then
 * replaces the text using the stored blocker flag. Each BlockerStateChangeEvent swaps the text
 * again, clears the stored flag when blocking turns off and updates isRunning. onDestroy disposes
 * the bus subscription and clears the running record, while onTaskRemoved arranges a restart.
 */
package com.app.adTranquilityPro.notificationblocker.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.eventbus.MessageEventBus
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.splash.SplashActivity
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateChangeEvent
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject

class BlockerStateForegroundService : Service() {

    private val subscriptionsInteractor: SubscriptionInteractor by inject()

    companion object {
        // Static flag for other code to read. It is set to true on each start command and to
        // isEnabled on each state event, and it keeps its last value after onDestroy.
        @JvmStatic
        var isRunning: Boolean = false

        // Channel id used by both notification builders. createNotificationChannel registers it on
        // Android O and later before each build.
        const val CHANNEL_ID = "default"
        const val CHANNEL_NAME = "Notification"
    }

    /**
     * Reusing one id means each startForeground call replaces the same notification instead of
     * adding another.
     */
    private val foregroundNotificationId = 4435
    private val compositeDisposable = CompositeDisposable()
    private val appDataRepository: AppDataRepository by inject()

    /**
     * Runs after onCreate for each start request, so the loading text is replaced by the on or off
     * message read from the repository. START_STICKY asks the system to recreate the service after
     * killing it, possibly with a null intent. The intent is not read here, so a null one does no
     * harm.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val blockerState = appDataRepository.getShouldBlockNotifications()
        startForeground(foregroundNotificationId, buildForegroundNotification(blockerState))
        isRunning = true
        return START_STICKY
    }

    // Schedules a restart of the service one second after the task is removed.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val restartService = Intent(applicationContext, this.javaClass)
        restartService.setPackage(packageName)
        val restartServicePI = PendingIntent.getService(
            applicationContext, 1, restartService,
            PendingIntent.FLAG_MUTABLE
        )
        val alarmService = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME counts from boot without waking the device, so a sleeping device fires
        // the restart only once it wakes.
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePI
        )
        super.onTaskRemoved(rootIntent)
    }

    override fun onCreate() {
        super.onCreate()
        // startForeground runs at once in onCreate, so the service enters the foreground within
        // the time allowed after startForegroundService.
        val notification = buildInitialForegroundNotification()
        startForeground(foregroundNotificationId, notification)
        appDataRepository.setForegroundServiceWorks(true)
        listenToBlockerStateChanges()
        startPeriodicSubscriptionChecking()
    }

    private fun listenToBlockerStateChanges() {
        // The bus is subscribed on io, but events are handled on the main thread, where
        // startForeground and the repository write run. An error is printed and ends the
        // subscription.
        val listenToBlockerStateDisposable = MessageEventBus.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                when (event) {
                    is BlockerStateChangeEvent -> {
                        startForeground(
                            foregroundNotificationId,
                            buildForegroundNotification(event.isEnabled)
                        )
                        // Only a disabled event writes the stored flag; an enabled event leaves it
                        // untouched.
                        if (!event.isEnabled) {
                            appDataRepository.setShouldBlockNotifications(false)
                        }
                        isRunning = event.isEnabled
                    }
                    else -> {
                    }
                }
            }, Throwable::printStackTrace)
        compositeDisposable.add(listenToBlockerStateDisposable)
    }

    private fun startPeriodicSubscriptionChecking() {
        subscriptionsInteractor.startPeriodicSubscriptionChecking()
    }

    /**
     * Same as buildForegroundNotification except that the text is the loading string, shown before
     * the stored blocker state is read.
     */
    private fun buildInitialForegroundNotification(): Notification {
        createNotificationChannel()
        val intent = Intent(this, SplashActivity::class.java)
        // NEW_TASK together with CLEAR_TASK makes a tap open SplashActivity in a fresh task,
        // dropping any activities already in it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        val content = getString(R.string.loading)
        val notificationBuilder =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.blue_sea))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(longArrayOf(100, 100, 100, 100))

        return notificationBuilder.build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            // IMPORTANCE_LOW with no sound keeps the notification quiet. On O and later the
            // channel settings take precedence over the builder's priority and vibration. Repeat
            // calls with the same id do not change the channel's importance.
            notificationChannel.setSound(null, null)
            nm.createNotificationChannel(notificationChannel)
        }
    }

    private fun buildForegroundNotification(blockerEnabled: Boolean): Notification {
        createNotificationChannel()
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        val content = if (blockerEnabled) getString(R.string.protect_on_message) else getString(R.string.protect_off_message)
        val notificationBuilder =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.blue_sea))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(longArrayOf(100, 100, 100, 100))

        return notificationBuilder.build()
    }

    /**
     * clear disposes the bus subscription so that no events are handled after destruction. The
     * periodic subscription checks started in onCreate are not stopped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
        appDataRepository.setForegroundServiceWorks(false)
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}

/*
 * Two entry points, onNotificationPosted and the broadcast receiver, check the block setting and
 * hand each notification to blockNotification. blockNotification cancels the notification, raises
 * the stored blocked count and saves a log entry on the io scheduler, sending the blocked event
 * only once that save completes. The receiver is registered while the listener is connected and is
 * tracked by a flag, so disconnect and destroy can both call unregister safely. onDestroy clears
 * the subscriptions of saves still pending.
 */
package com.app.notificationblocker.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * The notification blocker. While AppDataRepository says notifications should be blocked, it
 * cancels every notification another app posts, stores it in the block log and counts it. This
 * app's own notifications are left alone.
 */
class NotificationBlockerService : NotificationListenerService() {

    /**
     * Both dependencies are resolved from Koin on first use, not at construction.
     */
    private val appDataRepository: AppDataRepository by inject()
    private val notificationsInteractor: NotificationsInteractor by inject()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Calling unregisterReceiver for a receiver that isn't registered throws, so this flag guards
     * both registering and unregistering.
     */
    private var isReceiverRegistered = false

    /**
     * Blocking was just turned on: the notifications already showing go too.
     */
    private val ctaEnabledReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The setting is checked when the broadcast arrives, so one delivered after blocking
            // was turned off again clears nothing.
            if (!appDataRepository.getShouldBlockNotifications()) return
            activeNotifications?.forEach { blockNotification(it) }
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        registerCtaEnabledReceiver()
    }

    override fun onListenerDisconnected() {
        unregisterCtaEnabledReceiver()
        // The receiver is removed before the superclass handles the disconnect.
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        if (!appDataRepository.getShouldBlockNotifications()) return
        blockNotification(sbn)
    }

    override fun onDestroy() {
        unregisterCtaEnabledReceiver()
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Notifications the user can't dismiss (ongoing ones) can't be cancelled either, so they are
     * neither blocked nor logged.
     */
    private fun blockNotification(sbn: StatusBarNotification) {
        // This app's own notifications are skipped, as are ones that can't be cleared.
        if (sbn.packageName == packageName || !sbn.isClearable) return

        cancelNotification(sbn.key)

        val notification = Notification(
            packageName = sbn.packageName,
            title = sbn.notification.extras
                ?.getCharSequence(NotificationCompat.EXTRA_TITLE)
                ?.toString(),
            postedTimeMillis = sbn.postTime
        )
        // The count is read and written back here, before the save below, so it rises even if that
        // save fails.
        appDataRepository.setNotifsBlocked(appDataRepository.getNotifsBlocked() + 1)
        compositeDisposable.add(
            notificationsInteractor.addNotification(notification)
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { notificationsInteractor.sendNotificationBlockedEvent() },
                    Timber::e
                )
        )
    }

    private fun registerCtaEnabledReceiver() {
        if (isReceiverRegistered) return
        val filter = IntentFilter(Notifications.ACTION_CTA_ENABLED)
        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED admits only this
        // app's own broadcasts, and Notifications.sendCTAEnabledIntent sends exactly those.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ctaEnabledReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(ctaEnabledReceiver, filter)
        }
        isReceiverRegistered = true
    }

    private fun unregisterCtaEnabledReceiver() {
        if (!isReceiverRegistered) return
        unregisterReceiver(ctaEnabledReceiver)
        isReceiverRegistered = false
    }
}

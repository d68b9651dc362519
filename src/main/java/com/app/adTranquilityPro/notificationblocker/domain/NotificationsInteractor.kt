/*
 * Domain layer over NotificationsRepository. Each data method passes straight through and sets no
 * schedulers, so the returned streams stay cold until subscribed and run where the subscriber
 * chooses. It also holds a serialized PublishSubject for blocked-notification events.
 */
package com.app.adTranquilityPro.notificationblocker.domain

import com.app.adTranquilityPro.notificationblocker.repository.NotificationsRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

class NotificationsInteractor(
    private val notificationsRepository: NotificationsRepository,
) {
    /**
     * toSerialized lets onNext be called from several threads at once. A PublishSubject keeps no
     * value, so events sent before anyone subscribes are lost.
     */
    private val notificationBlockedSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()

    fun listenToNotifications(): Flowable<List<Notification>> {
        return notificationsRepository.listenToNotifications()
    }

    fun getNotificationById(notificationId: Long): Maybe<Notification> {
        return notificationsRepository.getNotificationById(notificationId)
    }

    fun deleteNotificationById(notificationId: Long): Completable {
        return notificationsRepository.deleteNotificationById(notificationId)
    }

    fun deleteNotificationsByIds(notificationsIds: List<Long>): Completable {
        return notificationsRepository.deleteNotificationsByIds(notificationsIds)
    }

    fun addNotification(notification: Notification): Completable {
        return notificationsRepository.addNotification(notification)
    }

    /**
     * Removes the notification with the highest id, which is the newest one as long as ids only
     * grow.
     */
    fun deleteLastNotif(): Completable {
        return notificationsRepository.deleteLastNotification()
    }

    fun sendNotificationBlockedEvent() {
        notificationBlockedSubject.onNext(Unit)
    }

    fun getBlockedNotificationsCount(): Single<Int> {
        return notificationsRepository.getBlockedNotificationsCount()
    }
}

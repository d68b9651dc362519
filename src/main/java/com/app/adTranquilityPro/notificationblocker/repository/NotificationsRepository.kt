/*
 * Bridges the Room DAO, which uses RxJava 2, to the RxJava 3 types of the domain layer, and maps
 * rows to and from Notification through NotificationsConverter. Reads convert after the query and
 * writes convert before the insert. Deletes and the count pass through with no conversion.
 */
package com.app.adTranquilityPro.notificationblocker.repository

import com.app.adTranquilityPro.app.extensions.toV3Completable
import com.app.adTranquilityPro.app.extensions.toV3Flowable
import com.app.adTranquilityPro.app.extensions.toV3Maybe
import com.app.adTranquilityPro.app.extensions.toV3Single
import com.app.adTranquilityPro.notificationblocker.db.NotificationsDao
import com.app.adTranquilityPro.notificationblocker.domain.Notification
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsConverter
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

class NotificationsRepository(
    private val notificationsDao: NotificationsDao,
    private val notificationsConverter: NotificationsConverter,
) {
    /**
     * Each table change re-emits the full list, and the converter maps the whole list in one call
     * rather than row by row.
     */
    fun listenToNotifications(): Flowable<List<Notification>> {
        return notificationsDao
            .getAllNotifications()
            .toV3Flowable()
            .map {
                notificationsConverter
                    .fromDatabase(it)
            }
    }

    /**
     * Completes empty, without calling the converter, when no row has the id.
     */
    fun getNotificationById(notificationId: Long): Maybe<Notification> {
        return notificationsDao.getNotificationById(notificationId)
            .toV3Maybe()
            .map {
                notificationsConverter.fromDatabase(it)
            }
    }

    fun deleteNotificationById(notificationId: Long): Completable {
        return notificationsDao.deleteNotificationById(notificationId).toV3Completable()
    }

    fun deleteLastNotification(): Completable {
        return notificationsDao.deleteLastRow().toV3Completable()
    }

    fun deleteNotificationsByIds(notificationsIds: List<Long>): Completable {
        return notificationsDao.deleteNotificationsByIds(notificationsIds).toV3Completable()
    }

    /**
     * The conversion to an entity runs when this method is called, not on subscribe, so a
     * converter failure throws here instead of reaching onError.
     */
    fun addNotification(notification: Notification): Completable {
        return notificationsDao
            .addNotification(notificationsConverter.toDatabase(notification))
            .toV3Completable()
    }

    fun getBlockedNotificationsCount(): Single<Int> {
        return notificationsDao.getBlockedNotificationsCount().toV3Single()
    }
}

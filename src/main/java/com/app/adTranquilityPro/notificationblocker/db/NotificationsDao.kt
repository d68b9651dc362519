/*
 * Room queries over the notifications table, returning RxJava 2 types that the repository wraps as
 * RxJava 3. An insert replaces any existing row with a clashing key.
 */
package com.app.adTranquilityPro.notificationblocker.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface NotificationsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addNotification(notificationEntity: NotificationEntity): Completable

    @Delete
    fun deleteNotifications(notifications: List<NotificationEntity>)

    /**
     * Deletes only the row with the largest id. On an empty table MAX yields NULL, so no row
     * matches and nothing is removed.
     */
    @Query("DELETE FROM notifications WHERE id IN (SELECT MAX(id) FROM notifications)")
    fun deleteLastRow(): Completable

    /**
     * The Flowable emits the whole table again each time Room sees the table change.
     */
    @Query("SELECT * FROM notifications")
    fun getAllNotifications(): Flowable<List<NotificationEntity>>

    @Query("SELECT * FROM notifications WHERE id IS :id")
    fun getNotificationById(id: Long): Maybe<NotificationEntity>

    @Query("SELECT COUNT(id) FROM notifications")
    fun getBlockedNotificationsCount(): Single<Int>

    @Query("DELETE FROM notifications WHERE id is :id")
    fun deleteNotificationById(id: Long): Completable

    @Query("DELETE FROM notifications WHERE id in (:ids)")
    fun deleteNotificationsByIds(ids: List<Long>): Completable
}

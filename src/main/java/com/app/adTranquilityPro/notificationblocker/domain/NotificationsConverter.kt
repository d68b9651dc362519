/*
 * Copies every field between the domain Notification and the Room NotificationEntity in both
 * directions. The id is kept as is, so a new notification's id 0 reaches Room, which assigns the
 * next id.
 */
package com.app.adTranquilityPro.notificationblocker.domain

import com.app.adTranquilityPro.notificationblocker.db.NotificationEntity

class NotificationsConverter {

    fun toDatabase(notification: Notification): NotificationEntity =
        NotificationEntity(
            id = notification.id,
            packageName = notification.packageName,
            title = notification.title,
            postedTimeMillis = notification.postedTimeMillis
        )

    fun fromDatabase(entity: NotificationEntity): Notification =
        Notification(
            id = entity.id,
            packageName = entity.packageName,
            title = entity.title,
            postedTimeMillis = entity.postedTimeMillis
        )

    /**
     * Converts each entity and keeps the list's order; an empty list gives an empty list.
     */
    fun fromDatabase(entities: List<NotificationEntity>): List<Notification> =
        entities.map { fromDatabase(it) }
}

package com.app.adTranquilityPro.notificationblocker.ui.list.data

/**
 * One row of the block log: a blocked notification or the date heading above a day's items.
 */
sealed class NotificationData {

    data class Item(
        val id: Long,
        val applicationName: String,
        val packageName: String,
        val title: String,
        val timeSinceNotificationPosted: String,
        val postedTimeMillis: Long
    ) : NotificationData()

    data class Divider(val readableDate: String) : NotificationData()
}

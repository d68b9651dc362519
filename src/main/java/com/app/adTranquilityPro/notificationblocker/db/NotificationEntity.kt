package com.app.adTranquilityPro.notificationblocker.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the block log. Id 0 on insert lets Room assign the next id.
 */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "package_name")
    val packageName: String?,
    @ColumnInfo(name = "title")
    val title: String?,
    @ColumnInfo(name = "posted_time_millis")
    val postedTimeMillis: Long
)

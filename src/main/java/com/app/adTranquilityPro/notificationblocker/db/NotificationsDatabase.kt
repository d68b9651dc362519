/*
 * Room database with the single notifications table of NotificationEntity rows, at schema version
 * 1, with schema export turned off. create opens the notifications.db file.
 */
package com.app.adTranquilityPro.notificationblocker.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [NotificationEntity::class], version = 1, exportSchema = false)
abstract class NotificationsDatabase : RoomDatabase() {

    abstract fun notificationsDao(): NotificationsDao

    companion object {
        private const val DATABASE_NAME = "notifications.db"

        /**
         * Each call builds a new database instance over the same file.
         */
        fun create(context: Context): NotificationsDatabase =
            Room.databaseBuilder(context, NotificationsDatabase::class.java, DATABASE_NAME).build()
    }
}

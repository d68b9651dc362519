/*
 * Holds blocked-notification and saved-time display strings plus a numeric blocked count.
 */
package com.app.adTranquilityPro.app.ui.data

data class SavedTimeData(
    val blockedNotifications: String,
    val savedTime: String,
    val notifCountBlocked: Long
)

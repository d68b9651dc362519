package com.app.adTranquilityPro.notificationblocker.domain

/**
 * A blocked notification: the app that posted it, its title and when it was posted. A new one
 * has id 0 and gets its id when stored.
 */
data class Notification(
    val id: Long = 0,
    val packageName: String?,
    val title: String?,
    val postedTimeMillis: Long
)

package com.app.adTranquilityPro.app.ui.util

import java.text.NumberFormat
import java.util.concurrent.TimeUnit

/**
 * Display strings for the saved-time stats panel.
 */
object SavedTimeFormatter {

    /** The count with the locale's digit grouping, e.g. 1234 -> "1,234". */
    fun formatBlockedNotifications(count: Int): String =
        NumberFormat.getIntegerInstance().format(count)

    /** Seconds as hours and minutes, e.g. 5580 -> "1h 33m"; under a minute as seconds. */
    fun formatSavedTime(seconds: Long): String {
        val hours = TimeUnit.SECONDS.toHours(seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }
}

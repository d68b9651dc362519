package com.app.adTranquilityPro.notificationblocker.ui.list.data

/**
 * Whether block log items can be selected and, if so, which are.
 */
sealed class SelectMode {

    object Disabled : SelectMode()

    data class Enabled(val selectedNotifications: Set<Long>) : SelectMode()

    val isSelectModeEnabled: Boolean
        get() = this is Enabled

    /**
     * The selected ids; empty when selection is off.
     */
    val notificationsIds: Set<Long>
        get() = (this as? Enabled)?.selectedNotifications ?: emptySet()

    fun containsNotificationId(notificationId: Long): Boolean =
        notificationsIds.contains(notificationId)

    /**
     * Runs the action only while selection is on.
     */
    fun actionIfEnabledState(action: (Enabled) -> Unit) {
        if (this is Enabled) {
            action(this)
        }
    }
}

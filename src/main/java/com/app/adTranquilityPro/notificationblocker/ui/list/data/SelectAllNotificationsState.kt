/*
 * The block log's select-all control: hidden, shown unchecked, or shown checked.
 */
package com.app.adTranquilityPro.notificationblocker.ui.list.data

sealed class SelectAllNotificationsState {
    object NotVisible : SelectAllNotificationsState()
    object VisibleNotSelected : SelectAllNotificationsState()
    object VisibleSelected : SelectAllNotificationsState()
}

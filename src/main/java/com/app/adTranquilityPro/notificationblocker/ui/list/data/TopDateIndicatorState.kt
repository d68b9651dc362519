package com.app.adTranquilityPro.notificationblocker.ui.list.data

/**
 * The date shown over the top of the list while it scrolls.
 */
sealed class TopDateIndicatorState {
    object NotVisible : TopDateIndicatorState()
    data class Visible(val readableDate: String) : TopDateIndicatorState()
}

package com.app.adTranquilityPro.app.ui

import androidx.annotation.StringRes
import com.app.adTranquilityPro.R

/**
 * A warning shown as a dialog on the main screen, with its title and message.
 */
sealed class WarningDialog(@StringRes val title: Int, @StringRes val message: Int) {
    /** Notification blocking is on, but this app has no notification access, so nothing is blocked. */
    object NotificationAccessMissing : WarningDialog(
        R.string.warning_dialog_notification_access_title,
        R.string.warning_dialog_notification_access_message
    )
}

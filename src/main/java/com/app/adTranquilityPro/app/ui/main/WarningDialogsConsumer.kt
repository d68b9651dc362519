/*
 * Shows each WarningDialog from WarningDialogController as an alert that uses the warning's own
 * title and message. The positive button opens the system settings screen matching that warning,
 * and the negative button just closes the dialog.
 */
package com.app.adTranquilityPro.app.ui.main

import android.content.Intent
import android.provider.Settings
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.WarningDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows the dialog for each WarningDialog; its positive button opens the settings that fix it.
 */
class WarningDialogsConsumer(private val activity: MainActivity) : Consumer<WarningDialog> {
    override fun accept(warningDialog: WarningDialog) {
        // Used as an expression over a sealed class, this when must cover every WarningDialog. A
        // new warning type will not compile until its settings action is added here.
        val settingsAction = when (warningDialog) {
            WarningDialog.NotificationAccessMissing -> Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(warningDialog.title)
            .setMessage(warningDialog.message)
            .setPositiveButton(R.string.go_to_settings) { _, _ ->
                activity.startActivity(Intent(settingsAction))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

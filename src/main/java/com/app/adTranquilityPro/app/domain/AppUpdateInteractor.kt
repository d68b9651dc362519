/*
 * Checks Google Play for a newer app version and, when one exists, starts the immediate in-app
 * update over the foreground activity. Each call builds a fresh AppUpdateManager and asks for
 * update info asynchronously. The flow starts only if, when the answer arrives, an activity is
 * held, an update is available and the immediate type is allowed. In any other case nothing
 * happens, and a failed query is only logged.
 */
package com.app.adTranquilityPro.app.domain

import android.content.Context
import com.app.adTranquilityPro.app.ui.CurrentActivityHolder
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import timber.log.Timber

/**
 * Asks Google Play whether a newer version is out and, if so, starts the immediate update flow
 * over the activity in the foreground.
 */
class AppUpdateInteractor(
    private val context: Context,
    private val currentActivityHolder: CurrentActivityHolder
) {

    fun checkForAppUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(context)
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                val activity = currentActivityHolder.currentActivity
                if (activity != null &&
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        UPDATE_REQUEST_CODE
                    )
                }
            }
            .addOnFailureListener { Timber.e(it) }
    }

    companion object {
        /**
         * This request code comes back with the update flow's result to the activity passed to
         * startUpdateFlowForResult.
         */
        private const val UPDATE_REQUEST_CODE = 5301
    }
}

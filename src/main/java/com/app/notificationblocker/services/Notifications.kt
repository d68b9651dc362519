package com.app.notificationblocker.services

import android.content.Context
import android.content.Intent

object Notifications {

    const val ACTION_CTA_ENABLED = "com.app.notificationblocker.services.ACTION_CTA_ENABLED"

    /**
     * Tells NotificationBlockerService that blocking was just turned on, so it also clears the
     * notifications already showing.
     */
    fun sendCTAEnabledIntent(context: Context) {
        context.sendBroadcast(Intent(ACTION_CTA_ENABLED).setPackage(context.packageName))
    }
}

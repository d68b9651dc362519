/*
 * Starts and stops BlockerStateForegroundService from a plain Context, choosing the start call by
 * platform level.
 */
package com.app.adTranquilityPro.notificationblocker.domain

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.app.adTranquilityPro.notificationblocker.service.BlockerStateForegroundService

class BlockerStateServiceStarter(private val context: Context) {

    private var wakeLock: PowerManager.WakeLock? = null
    private var shouldStartService = false

    fun stopService() {
        context.stopService(Intent(context, BlockerStateForegroundService::class.java))
    }

    /**
     * Does nothing when active is false. From Android O on, the start goes through
     * startForegroundService, which obliges the service to call startForeground soon; its onCreate
     * does this.
     */
    fun startService(active: Boolean) {
        if (!active) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(
                Intent(
                    context,
                    BlockerStateForegroundService::class.java
                )
            )
        } else {
            context.startService(Intent(context, BlockerStateForegroundService::class.java))
        }
    }
}

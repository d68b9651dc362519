package com.app.adTranquilityPro.app.ui.main

import com.app.adTranquilityPro.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.functions.Consumer

/**
 * Getting the VPN config failed: offers to try again, which runs the VPN start once more.
 */
class VpnFallbackConsumer(private val activity: MainActivity) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.vpn_fallback_title)
            .setMessage(R.string.vpn_fallback_message)
            .setPositiveButton(R.string.vpn_fallback_retry) { _, _ -> activity.prepareStartVpn() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

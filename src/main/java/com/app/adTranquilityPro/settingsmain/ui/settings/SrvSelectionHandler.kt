/*
 * Runs as the success callback after a server's configs are fetched. It stores the first config's
 * country and id in app data and pauses the main timer. Only when the vpnOffSwitch exists in the
 * fragment's view and is checked does it reconnect the VPN and resume the timer. It reaches the
 * fragment and its view models through the listener that created it.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.vpn.domain.model.VpnConfigInfo
import com.google.android.material.switchmaterial.SwitchMaterial

internal class SrvSelectionHandler(private val listener: SrvSelectDialogClickListener) :
    (List<VpnConfigInfo>) -> Unit {
    override fun invoke(configs: List<VpnConfigInfo>) {
        // Only the first config is used; the interactor hands on no empty list.
        listener.fragment.vpnViewModel.changeServerAppData(
            srvCountry = configs[0].countryCode,
            srvId = configs[0].serverId
        )
        listener.fragment.mainViewModel.pauseTimer()
        // If the switch is missing or unchecked, no connect happens and the timer stays paused.
        if (listener.fragment.requireView()
                .findViewById<SwitchMaterial?>(R.id.vpnOffSwitch) != null
        ) {
            val vpnOffSwitch = listener.fragment.requireView()
                .findViewById<SwitchMaterial>(R.id.vpnOffSwitch)
            if (vpnOffSwitch.isChecked) {
                listener.fragment.vpnViewModel.connectVpn()
                listener.fragment.mainViewModel.resumeTimer()
            }
        }
    }
}

package com.app.adTranquilityPro.settingsmain.ui.settings

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup

import com.app.adTranquilityPro.R
import com.google.android.material.textview.MaterialTextView

import java.util.Locale

internal class SrvSelectDialogClickListener(
    internal val fragment: CommonSettingsFragment,
    private val dialogLayout: View,
    private val rg: RadioGroup
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        val radioBtnId = rg.checkedRadioButtonId
        // The checked radio button id is used as the key into srvList, so ids must match its
        // entries. With no selection the id is -1, and Select changes nothing.
        if (radioBtnId == -1) return
        val config = fragment.srvList[radioBtnId]
        // Country code "uk" gets the "gb" flag, but the label keeps "UK".
        val srvCn = if (config.countryCode == "uk") "gb" else config.countryCode
        fragment.requireView().findViewById<ImageView>(R.id.selPic)
            .setImageBitmap(fragment.getFlagSelected(srvCn))
        fragment.requireView().findViewById<MaterialTextView>(R.id.country_text).text =
            config.countryCode.uppercase(Locale.getDefault())
        fragment.vpnViewModel.setSelectedSrv(config.serverId)
        // The server id is stored before its configs are fetched. On success, SrvSelectionHandler
        // updates the app data and may reconnect.
        fragment.vpnViewModel.fetchSelectedSrvData(srvId = config.serverId, onSuccess = SrvSelectionHandler(this))
    }
}

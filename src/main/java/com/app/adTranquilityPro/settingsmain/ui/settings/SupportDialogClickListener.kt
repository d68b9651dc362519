package com.app.adTranquilityPro.settingsmain.ui.settings

import android.content.DialogInterface

/**
 * Another button listener with an empty onClick; which is ignored.
 */
internal object SupportDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        //dismiss
    }
}

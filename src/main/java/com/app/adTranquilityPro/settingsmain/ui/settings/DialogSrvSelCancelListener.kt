/*
 * A dialog click listener with an empty onClick, so the button runs nothing.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import android.content.DialogInterface

internal object DialogSrvSelCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        //dismiss
    }
}

/*
 * Dialog click listener with an empty body, so a click runs no code.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.content.DialogInterface

internal val refundPlanCancelListener = DialogInterface.OnClickListener { di, i ->

}

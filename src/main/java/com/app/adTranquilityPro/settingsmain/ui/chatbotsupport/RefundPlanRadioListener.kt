/*
 * Keeps the free-text reason field in step with the radio group. The input and its layout are
 * enabled and shown only when the checked index is the last refund reason. For any other reason
 * they are disabled and hidden.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.view.View
import android.widget.RadioGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class RefundPlanRadioListener(
    private val inp: TextInputEditText,
    private val refundList: Array<String>,
    val inpLay: TextInputLayout
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, i: Int) {
        // The text input is only used for the last reason
        inp.isEnabled = refundList[i] === refundList.last()
        inpLay.isEnabled = refundList[i] === refundList.last()
        // GONE also frees the space the layout took.
        inpLay.visibility = if (refundList[i] === refundList.last()) View.VISIBLE else View.GONE
    }
}

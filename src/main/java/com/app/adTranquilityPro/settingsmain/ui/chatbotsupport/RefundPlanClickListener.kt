/*
 * Handles confirmation in the refund dialog. It shows the activity's loading view, reads the
 * reason picked in the radio group, and asks the view model to cancel either the Stripe
 * subscription or the Android one. The last entry in refundList stands for a free-text answer, so
 * when it is picked, the typed text is sent instead. Only the Android path passes a callback, and
 * that callback calls onRefundComplete.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import android.content.DialogInterface
import android.view.View
import android.widget.RadioGroup
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.views.LoadingView
import com.google.android.material.textfield.TextInputEditText

internal class RefundPlanClickListener(
    val activity: ChatbotSupportActivity,
    val rg: RadioGroup,
    private val refundList: Array<String>,
    val inp: TextInputEditText
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        activity.findViewById<LoadingView>(R.id.progressBar).visibility = View.VISIBLE

        // The checked radio button id is used as the index of the reason
        val selectedReason = refundList[rg.checkedRadioButtonId]

        // The last reason takes the text typed by the user instead
        if (activity.isStripe) {
            // The !== check compares references, so it relies on selectedReason being the same
            // array element as the last entry.
            if (selectedReason !== refundList.last()) {
                // The sub_id passed here is null when curStrPlan is null.
                activity.viewModel.cancelStripeSub(
                    selectedReason,
                    activity.curStrPlan?.sub_id,
                )

            } else {
                activity.viewModel.cancelStripeSub(
                    inp.text.toString(),
                    activity.curStrPlan?.sub_id,
                )

            }
        } else {
            if (selectedReason !== refundList.last()) {
                activity.viewModel.cancelAndroidSub(
                    selectedReason
                ) {
                    activity.onRefundComplete()
                }

            } else {
                activity.viewModel.cancelAndroidSub(
                    inp.text.toString()
                ) {
                    activity.onRefundComplete()
                }
            }
        }
    }
}

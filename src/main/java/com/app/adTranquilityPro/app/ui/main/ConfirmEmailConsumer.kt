package com.app.adTranquilityPro.app.ui.main

import com.app.adTranquilityPro.subscriptions.ui.verify.ConfirmSubscriptionDialog
import io.reactivex.rxjava3.functions.Consumer

/**
 * The main button was pressed with no confirmed e-mail: shows the e-mail confirmation dialog.
 */
class ConfirmEmailConsumer(private val activity: MainActivity) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        ConfirmSubscriptionDialog().show(activity.supportFragmentManager, ConfirmSubscriptionDialog.TAG)
    }
}

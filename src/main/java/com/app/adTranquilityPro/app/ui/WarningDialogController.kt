/*
 * Checks the state that protection depends on and emits a WarningDialog for each problem it finds.
 * Callers subscribe through getWarningDialogObservable and trigger a check with
 * checkWarningDialog. Because the subject is a PublishSubject, only observers that are subscribed
 * at the time of a check receive its warning.
 */
package com.app.adTranquilityPro.app.ui

import android.content.Context
import com.app.adTranquilityPro.app.extensions.hasNotificationBlockerPermission
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Checks the state the protection depends on and emits a WarningDialog for each problem found.
 */
class WarningDialogController(
    private val context: Context,
    private val settingsInteractor: SettingsInteractor,
    private val subscriptionInteractor: SubscriptionInteractor
) {
    /**
     * toSerialized keeps emissions ordered when checkWarningDialog is called from several threads.
     * A check made before anyone subscribes emits to nobody.
     */
    private val warningDialogSubject: Subject<WarningDialog> =
        PublishSubject.create<WarningDialog>().toSerialized()

    fun checkWarningDialog() {
        // A warning needs all three conditions: an active spam plan, the blocker setting turned
        // on, and no notification access. Every call that finds this emits again, so repeated
        // checks can show the dialog repeatedly.
        if (subscriptionInteractor.getSpamPlanInfo().isActive() &&
            settingsInteractor.isNotificationBlockerEnabled() &&
            !context.hasNotificationBlockerPermission()
        ) {
            warningDialogSubject.onNext(WarningDialog.NotificationAccessMissing)
        }
    }

    fun getWarningDialogObservable(): Observable<WarningDialog> = warningDialogSubject.hide()
}

/*
 * Checks the typed email as the user edits it, looks up whether that email has an active
 * subscription, and records the last failed lookup. Text from onEmailChanged flows through
 * emailSubject into listenToVerifyButtonEnabled, which maps each value to whether the verify
 * button is enabled. The remembered failure only affects shouldSkipEmailVerification after
 * onEmailVerificationFailed has been called for that email. The email itself and the plan redirect
 * are handed to the repository and the interactor.
 */
package com.app.adTranquilityPro.subscriptions.ui.verify

import android.util.Patterns

import androidx.lifecycle.ViewModel

import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject

class VerifySubscriptionsViewModel(
    private val subscriptionsInteractor: SubscriptionInteractor,
    private val appDataRepository: AppDataRepository,
) : ViewModel() {

    private val emailPattern = Patterns.EMAIL_ADDRESS
    private val emailSubject = PublishSubject.create<String>()
    /**
     * Holds one outcome at a time, so each call to onEmailVerificationFailed replaces the previous
     * one.
     */
    private var lastEmailVerificationStatus: LastEmailVerificationStatus = LastEmailVerificationStatus.None

    fun onEmailChanged(email: String) = emailSubject.onNext(email)

    /**
     * Emits nothing until onEmailChanged is first called. LATEST keeps only the newest email under
     * backpressure. Only a text that is an address as a whole enables the button.
     */
    fun listenToVerifyButtonEnabled(): Flowable<Boolean> =
        emailSubject
            .hide()
            .toFlowable(BackpressureStrategy.LATEST)
            .map { emailPattern.matcher(it).matches() }

    /**
     * Plan info is read from the interactor only after hasActiveSubscription succeeds. An error
     * from that call reaches subscribers as the Single's error.
     */
    fun verifyEmail(email: String): Single<ActiveSubscriptionsInfo> =
        subscriptionsInteractor.hasActiveSubscription(email).map {
            ActiveSubscriptionsInfo(
                subscriptionsInteractor.getPrivacyPlanInfo(),
                subscriptionsInteractor.getSpamPlanInfo(),
            )
        }

    fun shouldSkipEmailVerification(email: String): Boolean {
        return when (val status = lastEmailVerificationStatus) {
            is LastEmailVerificationStatus.None -> false
            is LastEmailVerificationStatus.VerificationStatus -> {
                (status.email == email) && (!status.hasSubscription)
            }
        }
    }

    fun onEmailVerificationFailed(email: String) {
        lastEmailVerificationStatus = LastEmailVerificationStatus.VerificationStatus(
            email = email, hasSubscription = false
        )
    }

    fun rememberUserEmail(email: String) {
        appDataRepository.setUserEmail(email)
    }

    fun setPlanRedirect(value: Int) {
        subscriptionsInteractor.setPlanRedirect(value)
    }
}

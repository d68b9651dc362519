/*
 * Exposes, to the onboarding instructions screen, whether the spam and privacy plans are active
 * and whether the video has been seen, reading and writing each value through the subscription
 * interactor.
 */
package com.app.adTranquilityPro.onboarding.ui.instructions

import androidx.lifecycle.ViewModel
import com.app.adTranquilityPro.pushmessages.domain.PushMessagesInteractor
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor

class InstructionsViewModel(
    pushMessagesInteractor: PushMessagesInteractor,
    private val subscriptionInteractor: SubscriptionInteractor,
) : ViewModel() {

    /**
     * Runs once each time the view model is created, before any of its queries are called.
     */
    init {
        pushMessagesInteractor.updateToken()
    }

    fun hasActiveSpam(): Boolean {
        return subscriptionInteractor.getSpamPlanInfo().isActive()
    }

    fun hasActiveVpn(): Boolean {
        return subscriptionInteractor.getPrivacyPlanInfo().isActive()
    }

    fun hasSeenVideo(): Boolean {
        return subscriptionInteractor.seenVideo
    }

    fun changeSeenVideo(seen: Boolean) {
        subscriptionInteractor.seenVideo = seen
    }
}

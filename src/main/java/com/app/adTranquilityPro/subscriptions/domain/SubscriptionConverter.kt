/*
 * Builds a Subscriptions value from the backend's answer for one e-mail. A "failed" status sets
 * hasInvalidSubscription. Each of the two plan ids is looked up in the list, and the entry found
 * is mapped to a SubscriptionStatus subclass.
 */
package com.app.adTranquilityPro.subscriptions.domain

import com.app.adTranquilityPro.subscriptions.api.response.EmailSubscriptionResponse
import com.app.adTranquilityPro.subscriptions.api.response.VerifyEmailSubscriptionResponse

/**
 * Turns the backend's answer for one e-mail into the state of its spam and privacy plans. A plan
 * the answer does not list is Inactive.
 */
class SubscriptionConverter {

    fun fromRemote(response: VerifyEmailSubscriptionResponse): Subscriptions = Subscriptions(
        hasInvalidSubscription = response.status == VerifyEmailSubscriptionResponse.STATUS_FAILED,
        spamSubscription = toStatus(response.subscriptions.firstOrNull { it.planId == SPAM_PLAN_ID }),
        privacySubscription = toStatus(response.subscriptions.firstOrNull { it.planId == PRIVACY_PLAN_ID }),
    )

    private fun toStatus(plan: EmailSubscriptionResponse?): SubscriptionStatus {
        // This is null both for a missing plan and for a listed plan without a due date.
        val dueDate = plan?.dueDate
        // A null plan has a null status and falls to else, as does any unknown status string. Both
        // spellings of cancelled map to Cancelled, and only "paused" gets isPaused true.
        return when (plan?.status) {
            "trialing" -> SubscriptionStatus.Trial(false, dueDate)
            "active" -> SubscriptionStatus.Active(false, dueDate)
            "past_due" -> SubscriptionStatus.PastDue(false, dueDate)
            "exceeded" -> SubscriptionStatus.Exceeded(false, dueDate)
            "paused" -> SubscriptionStatus.Paused(true, dueDate)
            "canceled", "cancelled" -> SubscriptionStatus.Cancelled(false, dueDate)
            else -> SubscriptionStatus.Inactive(false, dueDate)
        }
    }

    companion object {
        const val SPAM_PLAN_ID = "spam.guard.monthly.auto"
        const val PRIVACY_PLAN_ID = "privacy.shield.monthly.auto"
    }
}

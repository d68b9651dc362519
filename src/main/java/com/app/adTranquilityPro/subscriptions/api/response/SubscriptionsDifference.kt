package com.app.adTranquilityPro.subscriptions.api.response

/**
 * What changed between the stored subscription state and the backend's new answer.
 */
data class SubscriptionsDifference(
    val allPlansStatus: SubscriptionDiffStatus,
    val privacyPlan: SubscriptionDiffStatus,
    val spamPlan: SubscriptionDiffStatus,
    val hasActiveSubscription: Boolean,
    val areAllPaused: Boolean,
)

package com.app.adTranquilityPro.subscriptions.domain

/**
 * Both plans of one user. hasInvalidSubscription is true when the backend finds no valid plan.
 * The "all" checks look only at the plans the user has (not Inactive).
 */
data class Subscriptions(
    val hasInvalidSubscription: Boolean,
    val spamSubscription: SubscriptionStatus,
    val privacySubscription: SubscriptionStatus,
) {
    private val ownedPlans: List<SubscriptionStatus>
        get() = listOf(spamSubscription, privacySubscription).filter { it !is SubscriptionStatus.Inactive }

    val areAllPaused: Boolean
        get() = ownedPlans.isNotEmpty() && ownedPlans.all { it.isPaused }

    val areAllCancelled: Boolean
        get() = ownedPlans.isNotEmpty() && ownedPlans.all { it.isCancelled() }

    val isAnyPaused: Boolean
        get() = ownedPlans.any { it.isPaused }
}

/*
 * Pairs the privacy and spam plan states that BuyPlanVerifier emits after a purchase.
 */
package com.app.adTranquilityPro.subscriptions.ui.verify

import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus

data class ActiveSubscriptionsInfo(
    val privacyPlanInfo: SubscriptionStatus,
    val spamPlanInfo: SubscriptionStatus,
)

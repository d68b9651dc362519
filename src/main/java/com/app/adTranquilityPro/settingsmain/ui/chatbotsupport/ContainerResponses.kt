/*
 * Bundles up to four optional subscription lookups, two plan-info responses and two statuses, each
 * defaulting to null so callers fill any subset.
 */
package com.app.adTranquilityPro.settingsmain.ui.chatbotsupport

import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlanInfoInfoResponse
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus

data class ContainerResponses(
    val android: SubscriptionPlanInfoInfoResponse? = null,
    val stripe: SubscriptionPlanInfoInfoResponse? = null,
    val ssPlan: SubscriptionStatus? = null,
    val psPlan: SubscriptionStatus? = null
)

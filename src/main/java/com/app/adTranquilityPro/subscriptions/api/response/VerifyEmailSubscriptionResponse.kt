package com.app.adTranquilityPro.subscriptions.api.response

import java.util.Date

/**
 * Body of GET /api/v2/users/subscriptions?email=. status is "failed" when the e-mail has no valid
 * subscription (unknown e-mail, or every plan cancelled), else "success". subscriptions holds one
 * entry per plan the e-mail has: planId "spam.guard.monthly.auto" or "privacy.shield.monthly.auto".
 */
data class VerifyEmailSubscriptionResponse(
    @Status val status: String,
    val subscriptions: List<EmailSubscriptionResponse>
) {
    annotation class Status

    companion object {
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILED = "failed"
    }
}

/**
 * One plan of the e-mail. status is one of "active", "trialing", "past_due", "exceeded", "paused",
 * "canceled"; dueDate is the next bill (or resume) date, null when there is none.
 */
data class EmailSubscriptionResponse(
    val planId: String,
    val status: String,
    val dueDate: Date?
)

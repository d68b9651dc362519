/*
 * Holds the top-level plans payload: a status string plus the subscription entries that go with
 * it.
 */
package com.app.adTranquilityPro.subscriptions.api.response

data class SubscriptionPlansResponse(
    @Status val status: String,
    val subscriptions: List<SubscriptionPlanInfoInfoResponse>
) {
    /**
     * True only when status equals "failed". "success" and every other value give false.
     */
    val hasInvalidSubscription: Boolean
        get() = status == STATUS_FAILED

    annotation class Status

    companion object {
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAILED = "failed"
    }
}

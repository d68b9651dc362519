package com.app.adTranquilityPro.subscriptions.ui.verify

/**
 * The outcome of the last e-mail check in the confirmation dialog, if any.
 */
sealed class LastEmailVerificationStatus {
    object None : LastEmailVerificationStatus()
    data class VerificationStatus(val email: String, val hasSubscription: Boolean) : LastEmailVerificationStatus()
}

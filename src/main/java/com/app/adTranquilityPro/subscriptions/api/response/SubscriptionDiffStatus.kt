package com.app.adTranquilityPro.subscriptions.api.response

/**
 * How one flag (a plan being active) moved between the stored state and a new answer.
 */
sealed class SubscriptionDiffStatus {

    object GotEnabled : SubscriptionDiffStatus()
    object GotDisabled : SubscriptionDiffStatus()
    object StillEnabled : SubscriptionDiffStatus()
    object StillDisabled : SubscriptionDiffStatus()

    val hasChanged: Boolean
        get() = this is GotEnabled || this is GotDisabled

    /** The new value of the flag. */
    fun toBoolean(): Boolean = this is GotEnabled || this is StillEnabled

    companion object {
        fun fromValues(oldValue: Boolean, newValue: Boolean): SubscriptionDiffStatus = when {
            !oldValue && newValue -> GotEnabled
            oldValue && !newValue -> GotDisabled
            newValue -> StillEnabled
            else -> StillDisabled
        }
    }
}

package com.app.adTranquilityPro.app.ui.data

/**
 * The last protection state shown to the user. Event is a data class, so two events with the same
 * hasProtection are equal and a repeated state is filtered out.
 */
sealed class ProtectionEnabledEvent {
    object None : ProtectionEnabledEvent()
    data class Event(val hasProtection: Boolean) : ProtectionEnabledEvent()
}

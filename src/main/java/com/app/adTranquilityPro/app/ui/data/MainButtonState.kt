package com.app.adTranquilityPro.app.ui.data

/**
 * State of the main protection button: off, on with at least one feature setting enabled, or on
 * with every feature setting disabled.
 */
sealed class MainButtonState {
    object Disabled : MainButtonState()
    object EnabledWithFeatures : MainButtonState()
    object EnabledWithoutFeatures : MainButtonState()
}

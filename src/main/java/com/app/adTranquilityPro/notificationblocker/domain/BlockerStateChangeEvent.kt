package com.app.adTranquilityPro.notificationblocker.domain

/**
 * Sent through MessageEventBus when notification blocking is turned on or off.
 */
data class BlockerStateChangeEvent(val isEnabled: Boolean)

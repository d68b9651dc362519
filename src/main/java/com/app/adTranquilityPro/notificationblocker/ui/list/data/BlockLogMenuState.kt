package com.app.adTranquilityPro.notificationblocker.ui.list.data

/**
 * The block log's actions: none for an empty log, edit, and delete while selecting.
 */
sealed class BlockLogMenuState {
    object None : BlockLogMenuState()
    object EditMode : BlockLogMenuState()
    object DeleteMode : BlockLogMenuState()
}

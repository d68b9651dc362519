package com.app.adTranquilityPro.app.extensions.message

import androidx.annotation.StringRes

/**
 * Shows short messages to the user. Duration is a Toast duration (Toast.LENGTH_SHORT or
 * Toast.LENGTH_LONG).
 */
interface MessageController {
    fun showMessage(@StringRes messageRes: Int)

    fun showMessage(@StringRes messageRes: Int, duration: Int)

    fun cancel()
}

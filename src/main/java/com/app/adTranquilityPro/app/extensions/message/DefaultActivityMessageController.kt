package com.app.adTranquilityPro.app.extensions.message

import android.app.Activity
import android.widget.Toast

/**
 * Shows messages as toasts over the activity. A new message replaces the one still showing.
 */
class DefaultActivityMessageController(
    private val activity: Activity
) : MessageController {

    private var toast: Toast? = null

    override fun showMessage(messageRes: Int) {
        showMessage(messageRes, Toast.LENGTH_SHORT)
    }

    override fun showMessage(messageRes: Int, duration: Int) {
        cancel()
        toast = Toast.makeText(activity, messageRes, duration).apply { show() }
    }

    override fun cancel() {
        toast?.cancel()
        toast = null
    }
}

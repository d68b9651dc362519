package com.app.adTranquilityPro.app.ui

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Holds the activity in the foreground, for work that needs one (billing and update flows).
 * BaseActivity keeps it up to date. Held weakly, so a destroyed activity is not kept alive.
 */
class CurrentActivityHolder {

    private var activityReference: WeakReference<Activity>? = null

    var currentActivity: Activity?
        get() = activityReference?.get()
        set(value) {
            activityReference = value?.let { WeakReference(it) }
        }
}

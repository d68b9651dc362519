package com.app.adTranquilityPro.app.ui

import androidx.appcompat.app.AppCompatActivity
import org.koin.android.ext.android.inject

/**
 * The activity the screens extend. It records itself in CurrentActivityHolder while in the
 * foreground.
 */
abstract class BaseActivity : AppCompatActivity() {

    private val currentActivityHolder: CurrentActivityHolder by inject()

    override fun onResume() {
        super.onResume()
        currentActivityHolder.currentActivity = this
    }

    override fun onDestroy() {
        if (currentActivityHolder.currentActivity === this) {
            currentActivityHolder.currentActivity = null
        }
        super.onDestroy()
    }
}

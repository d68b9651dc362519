/*
 * Launch screen that chooses between the main screen and the plans screen from the subscription
 * check, then closes itself.
 */
package com.app.adTranquilityPro.app.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import org.koin.android.ext.android.inject

/**
 * Launcher: opens the main screen when the stored subscription state is active, else the plans.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * The interactor is injected lazily and resolved on first use in onCreate, after the
     * application has started Koin.
     */
    private val subscriptionInteractor: SubscriptionInteractor by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result of isUserSubscriptionActive alone chooses the next screen. When it is false,
        // the plans screen opens.
        val next = if (subscriptionInteractor.isUserSubscriptionActive()) {
            MainActivity::class.java
        } else {
            PlansActivity::class.java
        }
        startActivity(Intent(this, next))
        // Finishing here keeps the splash out of the back stack, so Back from the next screen does
        // not return to it.
        finish()
    }
}

package com.app.adTranquilityPro.settingsmain.ui.debugmenu

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import org.koin.android.ext.android.inject

/**
 * Shows the subscription check interval in minutes and stores a new one. The periodic check picks
 * it up at its next scheduling.
 */
class DebugMenuFragment : Fragment(R.layout.fragment_debug_menu) {

    private val subscriptionInteractor: SubscriptionInteractor by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        val intervalEditText = requireView().findViewById<EditText>(R.id.subscriptionIntervalEditText)
        intervalEditText.setText(subscriptionInteractor.getSubscriptionCheckingInterval().toString())
        requireView().findViewById<MaterialButton>(R.id.saveIntervalButton).setOnClickListener {
            // An empty or non-numeric entry leaves the stored interval as it is.
            intervalEditText.text.toString().toLongOrNull()?.let {
                subscriptionInteractor.setSubscriptionCheckingInterval(it)
            }
        }
    }
}

/*
 * Lets the view model decide when Verify is enabled. Each text change is forwarded to
 * onEmailChanged, and its verify-enabled stream drives the button. Pressing Verify does not go
 * through the view model and hands the raw text to the host activity.
 */
package com.app.adTranquilityPro.subscriptions.ui.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.widget.doAfterTextChanged
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.ui.main.MainActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Asks for the e-mail the plan was bought with. Verify is enabled only for a well-formed e-mail and
 * hands it to MainActivity.onEmailConfirmed, which checks it and hides this dialog.
 */
class ConfirmSubscriptionDialog : AppCompatDialogFragment() {

    private val viewModel: VerifySubscriptionsViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_confirm_subscription, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val emailEditText = view.findViewById<EditText>(R.id.confirmEmailEditText)
        val verifyButton = view.findViewById<Button>(R.id.confirmEmailVerifyButton)

        // The subscription is bound to viewLifecycleOwner, so it ends with the view, and errors
        // are only logged.
        viewModel.listenToVerifyButtonEnabled()
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner)))
            .subscribe({ verifyButton.isEnabled = it }, Timber::e)

        // This runs after each edit, including clearing the field, which sends an empty string.
        emailEditText.doAfterTextChanged { viewModel.onEmailChanged(it.toString()) }
        // The host is cast to MainActivity, so showing this dialog from any other activity throws
        // ClassCastException on click.
        verifyButton.setOnClickListener {
            (requireActivity() as MainActivity).onEmailConfirmed(emailEditText.text.toString())
        }
    }

    companion object {
        const val TAG = "ConfirmSubscriptionDialog"
    }
}

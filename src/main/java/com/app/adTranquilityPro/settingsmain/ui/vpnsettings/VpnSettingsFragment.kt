/*
 * Shows the VPN switch and the server country, and listens to three view model streams while
 * resumed. A status change flips the switch, a settings-check signal starts the consent flow, and
 * an inactive subscription shows a toast. A user press goes to changeVpnStatus. The consent
 * answer, whether real or simulated in prepareStartVpn, ends in connectVpn or
 * setVpnPermissionDenied.
 */
package com.app.adTranquilityPro.settingsmain.ui.vpnsettings

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.app.extensions.showToast
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The VPN switch and the country of the selected server. Turning the switch on asks for VPN
 * consent first; the answer comes back in onActivityResult with VPN_PERMISSION.
 */
class VpnSettingsFragment : Fragment(R.layout.fragment_vpn_settings) {

    private val viewModel: VpnSettingsViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        // The country is read once when the view is created and is not refreshed on resume.
        requireView().findViewById<MaterialTextView>(R.id.country_text).text =
            viewModel.getServerCountry().uppercase()
        // The first state comes from the view model before the listener exists, so it cannot
        // trigger changeVpnStatus.
        requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked =
            viewModel.isVpnEnabled()
        // Only a press changes the status; a switch set from the status stream does not.
        requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch)
            .setOnCheckedChangeListener { buttonView, _ ->
                if (buttonView.isPressed) {
                    viewModel.changeVpnStatus()
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Each stream is subscribed in onResume, and AutoDispose on this fragment's lifecycle
        // disposes it at the matching pause. So each resume subscribes afresh without stacking
        // subscriptions, and stream errors are only printed.
        viewModel.listenToVpnStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                // This is set in code, so buttonView.isPressed is false and the listener does not
                // call changeVpnStatus again.
                requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked = it
            }, { it.printStackTrace() })

        // Each emission starts the consent flow; the emitted value itself is ignored.
        viewModel.listenToCheckVpnSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({ prepareStartVpn() }, { it.printStackTrace() })

        viewModel.listenToSubscriptionInactive()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                requireActivity().showToast(R.string.error_subscription_not_found)
            }, { it.printStackTrace() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // It connects only when the request is VPN_PERMISSION and the result is RESULT_OK; a
        // cancelled system dialog lands in setVpnPermissionDenied.
        if (resultCode == Activity.RESULT_OK && requestCode == VPN_PERMISSION) {
            viewModel.connectVpn()
        } else {
            viewModel.setVpnPermissionDenied()
        }
    }

    private fun prepareStartVpn() {
        // null means this app already holds VPN consent.
        val intent = VpnService.prepare(requireActivity())
        if (intent == null) {
            // Consent is already held, so the result path is called directly as if the dialog had
            // returned RESULT_OK, and connecting stays in one place.
            onActivityResult(VPN_PERMISSION, Activity.RESULT_OK, null)
        } else {
            // Opens the system VPN consent dialog, whose answer arrives in onActivityResult.
            startActivityForResult(intent, VPN_PERMISSION)
        }
    }

    companion object {
        /**
         * The request code that pairs startActivityForResult with the check in onActivityResult.
         */
        const val VPN_PERMISSION = 17
    }
}

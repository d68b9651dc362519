/*
 * Shows and drives a settings screen with two plan-gated sections, a push blocker and a VPN, plus
 * subscription details, support entry points and a server picker. onViewCreated reads the current
 * state from the view models, attaches listeners and styles every row once. onResume then
 * subscribes to the view-model streams, and AutoDispose tears those subscriptions down again with
 * the lifecycle. The switch listeners and the init*Status methods each restyle the same views, so
 * a change to one active/inactive look must be mirrored in the others. Starting the VPN goes
 * through prepareStartVpn, which asks the system for VPN consent and hands the outcome to
 * onActivityResult.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor
import com.app.adTranquilityPro.app.extensions.showToast
import com.app.adTranquilityPro.app.ui.main.MainViewModel
import com.app.adTranquilityPro.settingsmain.ui.chatbotsupport.ChatbotSupportActivity
import com.app.adTranquilityPro.settingsmain.ui.vpnsettings.VpnSettingsFragment
import com.app.adTranquilityPro.settingsmain.ui.vpnsettings.VpnSettingsViewModel
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.digiapp.notificationmodule.NotificationBuilder
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Inflates fragment_common_settings and looks up every view by id with requireView() on each use,
 * so any method here may only run while the fragment's view exists.
 */
class CommonSettingsFragment : Fragment(R.layout.fragment_common_settings) {

    /**
     * Screen state for plans, push blocking, e-mail and subscription status; Koin scopes it to
     * this fragment.
     */
    private val viewModel: CommonSettingsViewModel by viewModel()

    /**
     * VPN state, permission handling and the server list; internal so that helpers outside the
     * class, such as the server dialog click listener, can reach it.
     */
    internal val vpnViewModel: VpnSettingsViewModel by viewModel()

    /**
     * Receives the support text built by mainViewModel when the user sends the e-mail support
     * dialog.
     */
    private val emailDataInteractor: EmailDataInteractor by inject()

    /**
     * Obtained through viewModel(), so this instance is scoped to the fragment and is not the
     * activity's copy; it supplies support data and the empty-plans check used by
     * updatePlanButton.
     */
    val mainViewModel: MainViewModel by viewModel()

    /**
     * Starts empty and is replaced by the fetchAllSrv callback; if the server dialog opens before
     * that callback has run, the dialog has no options to pick.
     */
    var srvList: List<SrvListItem> = listOf()

    /**
     * Only ever increases and is never reset, so taps 5, 10, 15 and so on each open the debug
     * menu.
     */
    private var appVersionClickedTimes = 0

    /**
     * Order matters: listeners are attached before the switches are given their initial checked
     * state, so those programmatic changes run the listeners' styling branches; the listeners skip
     * the view-model calls because isPressed is false.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initToolbar()

        initListeners()

        // Styles the push-blocker section for a user with or without the spam plan; it reads
        // isPushBlockerEnabled itself.
        initSpamStatus(viewModel.hasSpamPlan())

        // The second argument lets the VPN section show the exceeded warning even without an
        // active privacy plan.
        initPrivacyStatus(viewModel.hasPrivacyPlan(), viewModel.hasExceededVpn())

        // Only starts the check; results reach the screen later through the subscription status
        // stream subscribed in onResume.
        viewModel.subscriptionInteractor.checkSubscription()

        requireView().findViewById<MaterialTextView>(R.id.emailTextView).text =
            viewModel.userEmail
        // Setting isChecked only fires the checked listener when the value actually changes, so an
        // unchanged switch keeps the styling from initSpamStatus.
        requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked =
            viewModel.isPushBlockerEnabled()
        requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked =
            vpnViewModel.isVpnEnabled()

        // With the spam plan the account e-mail is shown under that section; without it, both the
        // e-mail row and its container are hidden and the date line turns a lighter gray.
        if (viewModel.hasSpamPlan()) {
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewSpam).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.tv_spam_2)
                .setTextColor(resources.getColor(R.color.disabled_new))
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewSpam).text =
                viewModel.userEmail
        } else {
            requireView().findViewById<MaterialTextView>(R.id.tv_spam_2)
                .setTextColor(resources.getColor(R.color.bright_gray))
            requireView().findViewById<LinearLayout>(R.id.emailTextViewSpamCont).visibility =
                View.GONE
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewSpam).visibility =
                View.GONE
        }

        // Same rule as the spam section, applied to the privacy plan's e-mail row and date line.
        if (viewModel.hasPrivacyPlan()) {
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewVpn).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.tv_vpn_2)
                .setTextColor(resources.getColor(R.color.disabled_new))
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewVpn).text =
                viewModel.userEmail
        } else {
            requireView().findViewById<LinearLayout>(R.id.emailTextViewVpnCont).visibility =
                View.GONE
            requireView().findViewById<MaterialTextView>(R.id.tv_vpn_2)
                .setTextColor(resources.getColor(R.color.bright_gray))
            requireView().findViewById<MaterialTextView>(R.id.emailTextViewVpn).visibility =
                View.GONE
        }

        // Uses the state that CommonSettingsViewModel reports, while the vpnOffSwitch above takes
        // its checked state from vpnViewModel.
        requireView().findViewById<MaterialTextView>(R.id.vpnOffTextView)
            .setText(
                if (viewModel.isVpnEnabled()) {
                    R.string.settings_vpn_on
                } else {
                    R.string.settings_vpn_off
                }
            )

        requireView().findViewById<MaterialTextView>(R.id.switchTextSpam)
            .setText(
                if (viewModel.isPushBlockerEnabled()) {
                    R.string.settings_yes
                } else {
                    R.string.settings_no
                }
            )

        // Fills the placeholder of the version string resource with a fixed literal.
        requireView().findViewById<MaterialTextView>(R.id.appVersionTextView).text = getString(
            R.string.settings_app_version,
            "1.7.1"
        )

        requireView().findViewById<MaterialTextView>(R.id.appVersionTextView).isClickable = true

        // every fifth tap on the version opens the debug menu
        requireView().findViewById<MaterialTextView>(R.id.appVersionTextView).setOnClickListener {
            // The counter keeps growing past five; the modulo makes every multiple of five
            // navigate, for example the tenth tap.
            appVersionClickedTimes++
            if (appVersionClickedTimes % 5 == 0) {
                findNavController().navigate(R.id.debug_menu)
            }
        }

        // The result arrives through a callback and simply replaces the whole list; nothing on
        // screen is redrawn when it lands.
        vpnViewModel.fetchAllSrv { serversList ->
            srvList = serversList
        }

        // The same visibility rule runs again in initViewModelListeners, so it is also reapplied
        // on every resume.
        if (viewModel.isFromCF()) {
            requireView().findViewById<ConstraintLayout>(R.id.manageSubscriptionLayout).visibility =
                View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.manageSubscriptionLayout).visibility =
                View.VISIBLE
        }
    }

    /**
     * Any result that is not RESULT_OK marks the permission as denied, whatever the request code.
     * A RESULT_OK connects only for the VPN permission request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == VpnSettingsFragment.VPN_PERMISSION) {
                vpnViewModel.connectVpn()
            }
        } else {
            vpnViewModel.setVpnPermissionDenied()
        }
    }

    /**
     * Subscriptions are made here rather than in onViewCreated; the lifecycle scope provider
     * disposes them on the matching pause, so each resume subscribes afresh without stacking
     * duplicates.
     */
    override fun onResume() {
        super.onResume()
        initViewModelListeners()
    }

    private fun initListeners() {
        // Tapping the row flips the switch in code, so isPressed is false and the switch listener
        // only restyles; the view-model toggle then runs exactly once, on the next line.
        requireView().findViewById<LinearLayout>(R.id.pushSettingsView).setOnClickListener {
            requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked =
                !requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked
            viewModel.changePushBlockerStatus()
        }
        // The isPressed check separates a real touch on the switch from programmatic changes made
        // by the row click, by the VPN-status stream or during onViewCreated, so the blocker is
        // toggled once per user action.
        requireView().findViewById<SwitchMaterial>(R.id.pushSwitch)
            .setOnCheckedChangeListener { _, _ ->

                if (requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isPressed) {
                    viewModel.changePushBlockerStatus()
                }

                // Whatever the source of the change, the row's colors, background, icon tint,
                // labels and extra views are brought in line with the new checked state.
                if (requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked) {
                    requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                        .setTextColor(resources.getColor(R.color.enabled))
                    requireView().findViewById<LinearLayout>(R.id.pushSwitchBg).background =
                        resources.getDrawable(R.drawable.bg_rect_16_selago)
                    // Clearing the tint list removes the gray tint that the unchecked branch
                    // applies to the icon drawable.
                    ImageViewCompat.setImageTintList(
                        requireView().findViewById<ImageView>(R.id.pushSwitchIcon),
                        null
                    )
                    requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).alpha = 1F
                    requireView().findViewById<ConstraintLayout>(R.id.pushOnView).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatTextView>(R.id.spamSwitchToggleText).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                        .setTextColor(resources.getColor(R.color.disabled_new))
                    requireView().findViewById<LinearLayout>(R.id.pushSwitchBg).background =
                        resources.getDrawable(R.drawable.bg_rect_16_selago_stroke)
                    // Tints the wrapped drawable through DrawableCompat; skipped if the fragment
                    // has no context at that moment.
                    context?.let {
                        val color = ContextCompat.getColor(it, R.color.disabled_new)
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.pushSwitchIcon).drawable),
                            color
                        )
                    }
                    requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).alpha = .4F
                    requireView().findViewById<ConstraintLayout>(R.id.pushOnView).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.spamSwitchToggleText).visibility =
                        View.VISIBLE
                }

                requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView).setText(
                    if (requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked) {
                        R.string.settings_active
                    } else {
                        R.string.settings_inactive
                    }
                )

                requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).setText(
                    if (requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isChecked) {
                        R.string.settings_yes
                    } else {
                        R.string.settings_no
                    }
                )
            }

        requireView().findViewById<MaterialButton>(R.id.notifFilterButton)
            .setOnClickListener {
                findNavController().navigate(R.id.navigation_notification_filter)
            }

        // Tapping this row changes the VPN state directly and does not flip the switch; the switch
        // follows only through the VPN-status stream.
        requireView().findViewById<LinearLayout>(R.id.vpnOffView)
            .setOnClickListener {
                vpnViewModel.changeVpnStatus()
                // Called right after every VPN state change, from both this row and the switch, so
                // the view model can react to the changed feature set.
                viewModel.onFeaturesStatusChanged()
            }

        requireView().findViewById<MaterialButton>(R.id.changeVPNButton)
            .setOnClickListener {
                dialogSrvSel()
            }

        // Follows the same pattern as the push switch: only a pressed switch calls the view
        // models, and every change restyles the VPN row, hides the exceeded warning when the
        // switch turns on and updates both status texts.
        requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch)
            .setOnCheckedChangeListener { buttonView, _ ->

                if (requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isPressed) {
                    vpnViewModel.changeVpnStatus()
                    viewModel.onFeaturesStatusChanged()
                }

                if (requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked) {
                    requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                        .setTextColor(resources.getColor(R.color.enabled))
                    requireView().findViewById<LinearLayout>(R.id.vpnSwitchBg).background =
                        resources.getDrawable(R.drawable.bg_rect_16_selago)
                    ImageViewCompat.setImageTintList(
                        requireView().findViewById<ImageView>(R.id.vpnSwitchIcon),
                        null
                    )
                    requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).alpha = 1F
                    requireView().findViewById<AppCompatTextView>(R.id.vpnSwitchToggleText).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.warningPSExceededLayout).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                        .setTextColor(resources.getColor(R.color.disabled_new))
                    requireView().findViewById<LinearLayout>(R.id.vpnSwitchBg).background =
                        resources.getDrawable(R.drawable.bg_rect_16_selago_stroke)
                    context?.let {
                        val color = ContextCompat.getColor(it, R.color.disabled_new)
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).drawable),
                            color
                        )
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.vpnSwitchToggleText).visibility =
                        View.VISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).alpha = .4F
                }

                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView).setText(
                    if (requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked) {
                        R.string.settings_active
                    } else {
                        R.string.settings_inactive
                    }
                )

                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).setText(
                    if (requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked) {
                        R.string.settings_yes
                    } else {
                        R.string.settings_no
                    }
                )
            }

        requireView().findViewById<MaterialButton>(R.id.supportButton).setOnClickListener {
            supportButtonClick()
        }

        requireView().findViewById<MaterialButton>(R.id.subscribeBtnVpn).setOnClickListener {
            val intent = Intent(context, PlansActivity::class.java)
            // The redirect value is stored in preferences before PlansActivity starts, so that
            // screen can read it; 2 is chosen when isFromCF is true or the spam plan is inactive,
            // and 0 otherwise.
            if (viewModel.isFromCF() || !viewModel.subscriptionsPreferences.spamPlanInfo.isActive()) {
                viewModel.subscriptionsPreferences.setPlanRedirect(2)
            } else {
                viewModel.subscriptionsPreferences.setPlanRedirect(0)
            }
            startActivity(intent)
        }

        // Mirrors the VPN subscribe button but tests the privacy plan, choosing 1 under the same
        // conditions and 0 otherwise.
        requireView().findViewById<MaterialButton>(R.id.subscribeBtnShield).setOnClickListener {
            val intent = Intent(context, PlansActivity::class.java)
            if (viewModel.isFromCF() || !viewModel.subscriptionsPreferences.privacyPlanInfo.isActive()) {
                viewModel.subscriptionsPreferences.setPlanRedirect(1)
            } else {
                viewModel.subscriptionsPreferences.setPlanRedirect(0)
            }

            startActivity(intent)
        }

        requireView().findViewById<MaterialButton>(R.id.updatePlanButton).setOnClickListener {
            val intent = Intent(context, PlansActivity::class.java)
            // Four combinations of the two plans: both active gives 3; exactly one active gives 0
            // when getStripePlansAreEmpty is true, and otherwise 2 when only privacy is active or
            // 1 when only spam is active. With neither active, no branch matches, the stored
            // redirect keeps its earlier value and PlansActivity still opens.
            when {
                viewModel.subscriptionsPreferences.spamPlanInfo.isActive()
                        && viewModel.subscriptionsPreferences.privacyPlanInfo.isActive() -> {
                    viewModel.subscriptionsPreferences.setPlanRedirect(3)
                }
                !viewModel.subscriptionsPreferences.spamPlanInfo.isActive()
                        && viewModel.subscriptionsPreferences.privacyPlanInfo.isActive() -> {
                    if (mainViewModel.getStripePlansAreEmpty()) {
                        viewModel.subscriptionsPreferences.setPlanRedirect(0)
                    } else {
                        viewModel.subscriptionsPreferences.setPlanRedirect(2)
                    }
                }
                viewModel.subscriptionsPreferences.spamPlanInfo.isActive()
                        && !viewModel.subscriptionsPreferences.privacyPlanInfo.isActive() -> {
                    if (mainViewModel.getStripePlansAreEmpty()) {
                        viewModel.subscriptionsPreferences.setPlanRedirect(0)
                    } else {
                        viewModel.subscriptionsPreferences.setPlanRedirect(1)
                    }
                }
            }

            startActivity(intent)
        }

        // Opens a fixed web address with ACTION_VIEW; the flags launch it as a separate document
        // and task that is not kept in history, and if no app can handle the intent the exception
        // is only printed.
        requireView().findViewById<MaterialButton>(R.id.updateBillingButton).setOnClickListener {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/paymentmethods")
                )
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Inflates a chooser with two cards; each card first dismisses the chooser and then opens
     * either the e-mail support dialog or the chatbot activity.
     */
    private fun supportButtonClick () {
        val dialogView = layoutInflater.inflate(R.layout.item_chatbot_settings_dialog, null)
        val mEmailSupport = dialogView.findViewById<MaterialCardView>(R.id.setEmailSupport)
        val mChatSupport = dialogView.findViewById<MaterialCardView>(R.id.setChatSupport)
        // The chain is built only when a context exists; otherwise chooserDialog is null and the
        // card handlers' dismiss calls do nothing.
        val chooserDialog = context?.let { MaterialAlertDialogBuilder(it, R.style.AlertDialogTheme) }
            ?.setView(dialogView)
            ?.setNegativeButton(R.string.delete_dialog_no) { dialog, _ -> dialog.dismiss() }
            ?.show()
        mEmailSupport.setOnClickListener {
            chooserDialog?.dismiss()
            showInternalReviewDialog()
        }
        mChatSupport.setOnClickListener {
            chooserDialog?.dismiss()
            val intent = Intent (activity, ChatbotSupportActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Each stream switches to the io scheduler for subscription and delivers on the main thread,
     * since the handlers touch views; errors are printed and end only that stream.
     */
    private fun initViewModelListeners() {
        vpnViewModel.listenToVpnStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                // Setting the switch here fires its checked listener without isPressed, so the VPN
                // row is restyled without calling changeVpnStatus again.
                requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isChecked = it
            }, { it.printStackTrace() })

        vpnViewModel.listenToSubscriptionInactive()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                requireActivity().showToast(R.string.error_subscription_not_found)
            }, { it.printStackTrace() })

        // Both this stream and the retry stream below lead to prepareStartVpn, which asks for VPN
        // consent before connecting.
        vpnViewModel.listenToCheckVpnSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                prepareStartVpn()
            }, { it.printStackTrace() })

        // The values are ignored; the subscription only keeps the stream active while the screen
        // is resumed.
        viewModel.listenToYouAreNotProtectedState()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({ }, { it.printStackTrace() })

        vpnViewModel.listenToShouldShowRetryGettingVpnConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                prepareStartVpn()
            }, { it.printStackTrace() })

        // For each plan, the status sets the enabled look of its title line, the title text and
        // the date line produced by createSubscriptionDateString.
        viewModel.getSubscriptionsStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe({
                requireView().findViewById<MaterialTextView>(R.id.tv_spam_3)
                    .isEnabled = it.spamSubscription.isActive()
                requireView().findViewById<MaterialTextView>(R.id.tv_spam_3).text =
                    it.spamSubscription.getTitleRes(requireContext())
                requireView().findViewById<MaterialTextView>(R.id.tv_spam_2).text =
                    createSubscriptionDateString(it.spamSubscription)
                requireView().findViewById<MaterialTextView>(R.id.tv_vpn_3)
                    .isEnabled = it.privacySubscription.isActive()
                requireView().findViewById<MaterialTextView>(R.id.tv_vpn_3).text =
                    it.privacySubscription.getTitleRes(requireContext())
                requireView().findViewById<MaterialTextView>(R.id.tv_vpn_2).text =
                    createSubscriptionDateString(it.privacySubscription)
            }, { it.printStackTrace() })

        if (viewModel.isFromCF()) {
            requireView().findViewById<ConstraintLayout>(R.id.manageSubscriptionLayout).visibility =
                View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.manageSubscriptionLayout).visibility =
                View.VISIBLE
        }
    }

    /**
     * The toolbar's navigation icon forwards to the activity's back handling.
     */
    private fun initToolbar() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun onVpnSettingsClicked() {
        findNavController().navigate(R.id.navigation_vpn)
    }

    /**
     * enabled says whether the user has the spam plan. With it, the status text and the active or
     * inactive look follow isPushBlockerEnabled. Without it, the settings row is hidden, the
     * labels read no, and the subscribe button and hint are shown.
     */
    private fun initSpamStatus(enabled: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.pushSettingsHeader).isEnabled =
            enabled
        requireView().findViewById<LinearLayout>(R.id.pushSettingsView).isClickable = enabled
        requireView().findViewById<LinearLayout>(R.id.pushSettingsView).isEnabled = enabled
        requireView().findViewById<SwitchMaterial>(R.id.pushSwitch).isEnabled = enabled
        // Default icon opacity; the no-plan branch below lowers it to 0.35.
        requireView().findViewById<ImageView>(R.id.pushSwitchIcon).alpha = 0.8F

        if (enabled) {
            requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.subscribeBtnShield).visibility =
                View.INVISIBLE
        } else {
            // This text is hidden later in the no-plan branch, so it is only visible if another
            // call shows the view again.
            requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                .setText(R.string.settings_no_subscription)
        }

        if (enabled) {
            if (viewModel.isPushBlockerEnabled()) {
                requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                    .setTextColor(resources.getColor(R.color.enabled))
                requireView().findViewById<LinearLayout>(R.id.pushSwitchBg).background =
                    resources.getDrawable(R.drawable.bg_rect_16_selago)
                ImageViewCompat.setImageTintList(
                    requireView().findViewById<ImageView>(R.id.pushSwitchIcon),
                    null
                )
                requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                    .setText(R.string.settings_active)
                requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).alpha = 1F
                requireView().findViewById<MaterialTextView>(R.id.switchTextSpam)
                    .setText(R.string.settings_yes)
                requireView().findViewById<ConstraintLayout>(R.id.pushOnView).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.spamSwitchToggleText).visibility =
                    View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                    .setTextColor(resources.getColor(R.color.disabled_new))
                requireView().findViewById<LinearLayout>(R.id.pushSwitchBg).background =
                    resources.getDrawable(R.drawable.bg_rect_16_selago_stroke)
                context?.let {
                    val color = ContextCompat.getColor(it, R.color.disabled_new)
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.pushSwitchIcon).drawable),
                        color
                    )
                }
                requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView)
                    .setText(R.string.settings_inactive)
                requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).alpha = .4F
                requireView().findViewById<MaterialTextView>(R.id.switchTextSpam)
                    .setText(R.string.settings_no)
                requireView().findViewById<ConstraintLayout>(R.id.pushOnView).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.spamSwitchToggleText).visibility =
                    View.VISIBLE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.pushSettingsView).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.switchTextSpam).alpha = .4F
            requireView().findViewById<MaterialTextView>(R.id.switchTextSpam)
                .setText(R.string.settings_no)
            requireView().findViewById<ConstraintLayout>(R.id.pushOnView).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.pushStatusTextView).visibility =
                View.GONE
            requireView().findViewById<MaterialButton>(R.id.subscribeBtnShield).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.spamToSubscribe).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.pushSwitchIcon).alpha = 0.35F
        }
    }

    /**
     * The dialog is shown first and the radio buttons are added after that; this still works
     * because the group lives inside the dialog's view. The positive button hands the view and the
     * group to SrvSelectDialogClickListener.
     */
    fun dialogSrvSel() {
        val view = layoutInflater.inflate(R.layout.settings_server_select_dialog, null)
        val rGroup = view.findViewById<RadioGroup>(R.id.server_rd_gr)
        context?.let {
            MaterialAlertDialogBuilder(it, R.style.AlertDialogTheme)
                .setTitle(R.string.select_geo_dialog_title)
                .setView(view)
                .setPositiveButton("Select", SrvSelectDialogClickListener(this, view, rGroup))
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        }
        // Radio ids run from 0 to size-1 in list order, so a checked id is also the index of its
        // server in srvList.
        var id = 0
        val n = srvList.size
        for (i in 0 until n) {
            val rButton = AppCompatRadioButton(context)
            // Each entry must have a country code; a null code throws NullPointerException here.
            var countryCode = srvList[i].countryCode!!
            val serverId = srvList[i].serverId
            // Maps uk to gb, the ISO 3166 code, before the flag and the country name are looked
            // up.
            if (countryCode.lowercase() == "uk") {
                countryCode = "gb"
            }
            // Pre-checks the button whose serverId matches the stored selection; once the buttons
            // are in the RadioGroup, a single one stays checked.
            if (serverId == vpnViewModel.getSelectedSrv()) {
                rButton.isChecked = true
            }
            rButton.supportButtonTintMode = null
            rButton.supportButtonTintList =
                ColorStateList.valueOf(resources.getColor(R.color.blue_dark))
            rButton.text =
                NotificationBuilder.getCountryName(context, countryCode.lowercase()).toString()
            val drawable = getFlag(countryCode)
            rButton.id = id
            // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
            // draws with the bounds already set; 36 matches the scaled bitmap in getFlag.
            drawable!!.setBounds(0, 0, 36, 36)
            drawable.isFilterBitmap = true
            rButton.compoundDrawablePadding = 8
            rButton.setCompoundDrawables(drawable, null, null, null)
            rButton.getPaddingStart()
            rGroup.addView(rButton)
            id++
        }
    }

    /**
     * enabled is the privacy plan state and exceededInput is the exceeded-VPN flag. With the plan,
     * the row follows vpnViewModel.isVpnEnabled. Without it, exceeded picks between the exceeded
     * warning and the subscribe prompt.
     */
    private fun initPrivacyStatus(enabled: Boolean, exceededInput: Boolean) {

        requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).alpha = 0.8F

        // Works out to exceededInput OR enabled: for example false and true gives true, and false
        // and false gives false, so exceeded is false only when both inputs are false.
        val exceeded = if (exceededInput) exceededInput else enabled

        requireView().findViewById<ConstraintLayout>(R.id.vpnSettingsHeaderView).isEnabled =
            exceeded
        requireView().findViewById<ConstraintLayout>(R.id.vpnSettingsHeaderView).isEnabled =
            enabled
        requireView().findViewById<LinearLayout>(R.id.vpnSettingsView).isClickable = enabled
        requireView().findViewById<LinearLayout>(R.id.vpnOffView).isClickable = enabled

        // An empty server country hides the connected-server view; otherwise the flag image is
        // made visible.
        val townCode = vpnViewModel.getServerCountry()

        if (townCode.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.selPic).visibility = View.VISIBLE
        }
        // Only the exact lowercase uk is mapped to gb for the flag lookup; the label below still
        // shows the raw code in uppercase.
        val countryCode = if (townCode == "uk") {
            "gb"
        } else {
            townCode
        }

        requireView().findViewById<ImageView>(R.id.selPic)
            .setImageBitmap(getFlagSelected(countryCode))
        requireView().findViewById<MaterialTextView>(R.id.country_text).text =
            vpnViewModel.getServerCountry().uppercase()

        requireView().findViewById<LinearLayout>(R.id.vpnOffView).isEnabled = enabled
        requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).isClickable = enabled

        if (enabled) {
            requireView().findViewById<MaterialButton>(R.id.subscribeBtnVpn).visibility =
                View.INVISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.vpnToSubscribe).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).alpha = 1.0F

            if (vpnViewModel.isVpnEnabled()) {
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                    .setTextColor(resources.getColor(R.color.enabled))
                requireView().findViewById<LinearLayout>(R.id.vpnSwitchBg).background =
                    resources.getDrawable(R.drawable.bg_rect_16_selago)
                ImageViewCompat.setImageTintList(
                    requireView().findViewById<ImageView>(R.id.vpnSwitchIcon),
                    null
                )
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                    .setText(R.string.settings_active)
                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).alpha = 1F
                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy)
                    .setText(R.string.settings_yes)
                requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility =
                    View.VISIBLE

                requireView().findViewById<ImageView>(R.id.selPic).visibility = View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.vpnSwitchToggleText).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.warningPSExceededLayout).visibility =
                    View.GONE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.vpnSwitchToggleText).visibility =
                    View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                    .setTextColor(resources.getColor(R.color.disabled_new))
                requireView().findViewById<LinearLayout>(R.id.vpnSwitchBg).background =
                    resources.getDrawable(R.drawable.bg_rect_16_selago_stroke)
                context?.let {
                    val color = ContextCompat.getColor(it, R.color.disabled_new)
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).drawable),
                        color
                    )
                }
                requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility =
                    View.GONE
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                    .setText(R.string.settings_inactive)
                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).alpha = .4F
                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy)
                    .setText(R.string.settings_no)
            }
            requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView)
                .setText(if (exceeded) R.string.settings_inactive else R.string.empty)
        } else {
            requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy).alpha = .4F
            requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy)
                .setText(R.string.settings_no)
            requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView).visibility =
                View.GONE

            // Without a plan and with exceeded set: the inactive status, a grayed switch track and
            // label, and the highlighted exceeded warning. Otherwise the subscribe button and hint
            // show and the whole VPN row is hidden.
            if (exceeded) {
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView).visibility =
                    View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.subscribeBtnVpn).visibility =
                    View.INVISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.vpnToSubscribe).visibility =
                    View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).alpha = 1.0F
                requireView().findViewById<MaterialTextView>(R.id.vpnStatusTextView).setText(R.string.settings_inactive)
                requireView().findViewById<MaterialTextView>(R.id.switchTextPrivacy)
                    .setTextColor(resources.getColor(R.color.switch_gray))
                requireView().findViewById<SwitchMaterial>(R.id.vpnOffSwitch).trackTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.switch_gray))
                requireView().findViewById<LinearLayout>(R.id.warningPSExceededLayout).visibility = View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.warningPSExceededText).text = highlightText(R.string.warning_text_ps_exceeded, R.string.highlighted_sentence_warning_text_ps_exceeded)
                context?.let {
                    val color = ContextCompat.getColor(it, R.color.disabled_new)
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).drawable),
                        color
                    )
                }
            } else {
                requireView().findViewById<MaterialButton>(R.id.subscribeBtnVpn).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.vpnToSubscribe).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.vpnOnView).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.vpnSwitchToggleText).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.warningPSExceededLayout).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.vpnSwitchIcon).alpha = 0.35F
                requireView().findViewById<LinearLayout>(R.id.vpnOffView).visibility = View.GONE
            }
        }
    }

    /**
     * Colors the first exact-case match of the word resource inside the text resource and leaves
     * the text unstyled if there is no match. For example, the word Upgrade now inside Limit
     * reached. Upgrade now starts at 15 and the span covers 15 to 26.
     */
    private fun highlightText(text: Int, word: Int): Spannable {
        val spannable = SpannableString(getText(text))
        val highlightedText = getText(word)
        var start = spannable.indexOf(highlightedText.toString(), 0, false)
        if(start != -1){
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.disabled_new)), start, start + highlightedText.length, 0)
        }
        return spannable
    }

    /**
     * Any failure, whether a null code, a drawable that is null or not a BitmapDrawable, or an
     * exception from the lookup, falls back to the globe bitmap.
     */
    internal fun getFlagSelected(ctCode: String?): Bitmap {
        return  try {
            (NotificationBuilder.getLocationDrawable(context, ctCode!!.lowercase()) as BitmapDrawable?)!!.bitmap
        } catch (e: Exception) {
            BitmapFactory.decodeResource(requireContext().resources, R.drawable.globe)
        }
    }

    /**
     * Uses the same fallback as getFlagSelected, then scales to 36 by 36 with filtering and wraps
     * the bitmap in a circular, anti-aliased drawable, so the result is never actually null.
     */
    private fun getFlag(ctCode: String?): Drawable? {
        var bp: Bitmap
        try {
            bp = (NotificationBuilder.getLocationDrawable(context, ctCode!!.lowercase()) as BitmapDrawable?)!!.bitmap
        } catch (e: Exception) {
            bp = BitmapFactory.decodeResource(requireContext().resources, R.drawable.globe)
        }
        val nBp: Bitmap = Bitmap.createScaledBitmap(
            bp, 36,
            36, true
        )
        val rBp = RoundedBitmapDrawableFactory.create(resources, nBp)
        rBp.isCircular = true
        rBp.setAntiAlias(true)
        return rBp
    }

    /**
     * On confirm, the typed text goes through mainViewModel.getDataForSupport and the result is
     * passed to emailDataInteractor; the dialog has no negative button.
     */
    private fun showInternalReviewDialog() {
        val reviewDialogLayout = layoutInflater.inflate(R.layout.item_review_dialog, null)
        val reviewDialogText = reviewDialogLayout.findViewById<EditText>(R.id.reviewTextEditDialog)
        context?.let {
            MaterialAlertDialogBuilder(it, R.style.CustomDialogTheme)
                .setTitle(R.string.review_dialog_6_title)
                .setMessage(R.string.review_dialog_6_message)
                .setView(reviewDialogLayout)
                .setPositiveButton(R.string.review_dialog_5_button) { _, _ ->
                    val dataForSupport = mainViewModel.getDataForSupport(reviewDialogText.text.toString())
                    emailDataInteractor.updateEmailSupport(dataForSupport)
                }
                .show()
        }
    }

    /**
     * VpnService.prepare returns null when consent is already granted, and in that case a success
     * result is passed straight to onActivityResult so the VPN connects without a system dialog;
     * otherwise the consent screen's result arrives there later.
     */
    internal fun prepareStartVpn() {
        val intent = VpnService.prepare(requireActivity())

        if (intent == null) {
            onActivityResult(VpnSettingsFragment.VPN_PERMISSION, Activity.RESULT_OK, null)
        } else {
            startActivityForResult(intent, VpnSettingsFragment.VPN_PERMISSION)
        }
    }

    /**
     * A null dueDate leaves the whole function at once through the return in the elvis, so even a
     * Paused status then shows the no-subscription text. A formatting error puts that same text in
     * place of the date.
     */
    private fun createSubscriptionDateString(subscriptionStatus: SubscriptionStatus): String {
        var formattedDate = try {
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                .format(subscriptionStatus.dueDate ?: return getString(R.string.settings_no_subscription))
        } catch (e: Exception) {
            getString(R.string.settings_no_subscription)
        }
        // Trial, Active and Exceeded wrap the date in the renews-at text, PastDue shows only the
        // date, Cancelled and Inactive show no subscription, Paused shows the resume text, and any
        // other status gives an empty string.
        return when (subscriptionStatus) {
            is SubscriptionStatus.Trial, is SubscriptionStatus.Active ->
                getString(R.string.settings_renews_at, formattedDate)
            is SubscriptionStatus.PastDue -> formattedDate
            is SubscriptionStatus.Exceeded -> getString(R.string.settings_renews_at, formattedDate)
            is SubscriptionStatus.Cancelled, is SubscriptionStatus.Inactive -> getString(R.string.settings_no_subscription)
            is SubscriptionStatus.Paused -> getString(R.string.settings_resume_at_gp)
            else -> ""
        }
    }
}

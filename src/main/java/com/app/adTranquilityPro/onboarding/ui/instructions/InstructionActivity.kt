/*
 * Walks a new user through onboarding: granting the post-notifications permission, turning on
 * notification-listener access and, on devices where auto-start can be handled, the auto-start
 * setting, then hands off to MainActivity. onCreate wires listeners and panels and, on a first
 * visit, shows the tutorial-video dialog, whose every exit leads to the runtime notification
 * prompt. Each onResume re-reads the system state, first the notification-permission cards and
 * then the listener switch, and the second step can enable features and leave the screen on its
 * own. Leaving for the listener settings arms AutoTurnShieldOnReceiver, and every return cancels
 * it. The VPN-only extra set by the companion factories hides the notification-settings card and
 * skips the listener check.
 */
package com.app.adTranquilityPro.onboarding.ui.instructions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.SpannableString
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.airbnb.lottie.LottieAnimationView
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.app.extensions.VerticalImageSpan
import com.app.adTranquilityPro.app.extensions.canHandleAutoStart
import com.app.adTranquilityPro.app.extensions.createAutoStartSettingsIntent
import com.app.adTranquilityPro.app.extensions.hasNotificationBlockerPermission
import com.app.adTranquilityPro.app.extensions.writeToSupport
import com.app.adTranquilityPro.app.ui.BaseActivity
import com.app.adTranquilityPro.app.ui.main.MainActivity
import com.app.adTranquilityPro.chatbot.ui.InstChatBotActivity
import com.app.adTranquilityPro.onboarding.receiver.AutoTurnShieldOnReceiver
import com.app.adTranquilityPro.onboarding.receiver.NotificationPermissionReceiver
import com.app.adTranquilityPro.onboarding.ui.TutorialVideoFragment
import com.app.adTranquilityPro.onboarding.ui.view.PlayButtonView
import com.app.adTranquilityPro.subscriptions.domain.EnabledFeaturesUseCase
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.text.indexOf

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class InstructionActivity : BaseActivity() {

    /**
     * Read once from the launching intent; a missing extra gives false, so an intent built without
     * the companion factories behaves like the full plan.
     */
    private val hasOnlyVpnPlan: Boolean by lazy {
        intent.getBooleanExtra(
            ARG_HAS_ONLY_VPN_PLAN,
            false
        )
    }

    private val analyticsInteractor: AnalyticsEventTrackerInteractor by inject()
    private val viewModel: InstructionsViewModel by viewModel()
    private val enabledFeaturesUseCase: EnabledFeaturesUseCase by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)
        initListeners()
        setupXiaomiAutoStartPanel()
        // Only a first value: setupTextSymbols below and checkPermissionForNotifications on resume
        // may change this visibility again based on the view model's subscriptions.
        findViewById<MaterialCardView>(R.id.notificationSettingsView).isVisible = !hasOnlyVpnPlan
        // Every exit from the dialog marks the video as seen, so after the first visit it is not
        // shown again.
        if (viewModel.hasSeenVideo().not()) {
            showVideoDialog()
        }
        analyticsInteractor.sendOnboardingOpenedEvent()
        setupTextSymbols()
        findViewById<PlayButtonView>(R.id.playButton).startAnimation()
    }

    /**
     * The three ways out are cancel (back or outside touch), the play button and the close icon.
     * Play opens the tutorial, whose dismiss listener then requests the permission; the other two
     * request it directly. Either way the prompt comes after the video.
     */
    private fun showVideoDialog() {
        val view = layoutInflater.inflate(R.layout.item_video_dialog, null)
        val buttonInDialog = view.findViewById<PlayButtonView>(R.id.buttonInDialog)
        val closeVideoImg = view.findViewById<ImageView>(R.id.closeVideoImg)

        MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setView(view)
                .setOnCancelListener {
                    viewModel.changeSeenVideo(true)
                    requestNotificationPermission()
                }
                .show().apply {
                    buttonInDialog.startAnimation()
                    // Inside apply, dismiss() belongs to the shown dialog. Dismissing does not
                    // fire the cancel listener, so each click handler repeats the seen flag and
                    // its own follow-up.
                    buttonInDialog.setOnClickListener {
                        dismiss()
                        viewModel.changeSeenVideo(true)
                        openTutorialVideoFragment()
                    }
                    closeVideoImg.setOnClickListener {
                        dismiss()
                        viewModel.changeSeenVideo(true)
                        requestNotificationPermission()
                    }
                }
    }

    /**
     * Card visibility is settled before the listener check, which may start MainActivity. Any
     * auto-on armed before leaving for settings is cancelled on every resume.
     */
    override fun onResume() {
        super.onResume()
        checkPermissionForNotifications()
        checkNotificationPermission()
        AutoTurnShieldOnReceiver.cancelShieldAutoOn(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.introduction, menu)
        return true
    }

    /**
     * Returns false for every item, including after opening support, so the selection is not
     * reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.send) {
            writeToSupport()
        }
        return false
    }

    /**
     * Needs listener permission to do anything. Without an auto-start handler it enables features
     * and leaves. With one, it leaves only if the auto-start switch is also checked; otherwise it
     * enables features and stays. Does nothing for the VPN-only plan.
     */
    private fun checkNotificationPermission() {
        if (hasOnlyVpnPlan.not()) {
            val hasPermission = hasNotificationBlockerPermission()
            // This programmatic change fires the switch listener, but the button is not pressed,
            // so the listener only updates the hint animation. jumpDrawablesToCurrentState skips
            // the thumb slide.
            findViewById<SwitchCompat>(R.id.notificationShieldSwitch).isChecked = hasPermission
            findViewById<SwitchCompat>(R.id.notificationShieldSwitch).jumpDrawablesToCurrentState()

            // The toggle hint animation shows only while the switch is off.
            findViewById<LottieAnimationView>(R.id.toggleAnimationView).isVisible = !findViewById<SwitchCompat>(R.id.notificationShieldSwitch).isChecked

            if (hasPermission && canHandleAutoStart().not()) {
                enabledFeaturesUseCase.enableFeatures()
                openNextScreen()
            } else if (hasPermission && canHandleAutoStart() && findViewById<SwitchCompat>(R.id.xiaomiAutoStartSwitch).isChecked) {
                enabledFeaturesUseCase.enableFeatures()
                openNextScreen()
            } else if (hasPermission) {
                enabledFeaturesUseCase.enableFeatures()
            }
        }
    }

    // Replaces the '@' placeholder in the texts with an arrow icon
    private fun setupTextSymbols() {
        val perCommonText = SpannableString(getText(R.string.perm_required))
        val perText = SpannableString(getText(R.string.notification_perm_required))
        val spannableString = SpannableString(getText(R.string.auto_start_descr))

        val indexCommon = perCommonText.indexOf("@")
        val indexPer = perText.indexOf("@")
        val indexAutoStart = spannableString.indexOf("@")

        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_new_arrow_right_inst)
        // A 28×28 pixel bounds box; one drawable instance backs all three spans. The !! throws if
        // the resource cannot be loaded.
        drawable!!.setBounds(0, 0, 28, 28)

        // Only the first '@' in each string is replaced, covering exactly one character. An index
        // of -1 means the string has none and is shown unchanged.
        if (indexCommon != -1) {
            perCommonText.setSpan(
                VerticalImageSpan(drawable),
                indexCommon,
                indexCommon + 1,
                2
            )
        }
        if (indexPer != -1) {
            perText.setSpan(
                VerticalImageSpan(drawable),
                indexPer,
                indexPer + 1,
                2
            )
        }
        if (indexAutoStart != -1) {
            spannableString.setSpan(
                VerticalImageSpan(drawable),
                indexAutoStart,
                indexAutoStart + 1,
                2
            )
        }
        findViewById<AppCompatTextView>(R.id.notificationPermissionInfoTextView).text =
            perText
        findViewById<AppCompatTextView>(R.id.notificationShieldInfoTextView).text =
            perCommonText
        findViewById<TextView>(R.id.notificationBatteryPerm).text =
            spannableString
        // With an active spam plan, the settings card shows and the VPN-only block hides. With
        // only VPN, the settings card hides, and the VPN-only block shows unless an auto-start
        // handler exists. With neither plan, nothing is touched.
        if (viewModel.hasActiveSpam()) {
            findViewById<MaterialCardView>(R.id.notificationSettingsView).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.onlyVpnVisible).visibility = View.GONE
        } else if (viewModel.hasActiveVpn() && !viewModel.hasActiveSpam()) {
            findViewById<MaterialCardView>(R.id.notificationSettingsView).visibility =
                View.GONE
            if (canHandleAutoStart()) {
                findViewById<LinearLayout>(R.id.onlyVpnVisible).visibility =
                    View.GONE
            } else {
                findViewById<LinearLayout>(R.id.onlyVpnVisible).visibility =
                    View.VISIBLE
            }
        }
    }

    private fun initListeners() {
        // Unlike the FAB below, this button enables features before moving on.
        findViewById<MaterialButton>(R.id.instPermissionsButton).setOnClickListener {
            enabledFeaturesUseCase.enableFeatures()
            openNextScreen()
        }
        findViewById<FloatingActionButton>(R.id.fabIntroduction).setOnClickListener {
            openNextScreen()
        }
        findViewById<FloatingActionButton>(R.id.chatBotButton).setOnClickListener { openChatBot() }
        findViewById<PlayButtonView>(R.id.playButton).setOnClickListener {
            openTutorialVideoFragment()
        }
        // Both directions lead to the listener settings. Checking first shows the explanatory
        // dialog; unchecking arms the shield auto-on and opens settings at once.
        findViewById<SwitchCompat>(R.id.notificationShieldSwitch).setOnCheckedChangeListener { button, isChecked ->
            val isPressed = button.isPressed

            // Runs for programmatic changes too, which keeps the hint in step with
            // checkNotificationPermission.
            findViewById<LottieAnimationView>(R.id.toggleAnimationView).isVisible = !isChecked

            // Only react to changes made by the user, not to programmatic updates
            if (isPressed) {
                if (isChecked)
                    showGoToSettingsDialog()
                else {
                    AutoTurnShieldOnReceiver.startShieldAutoOn(this)
                    startActivity(
                        Intent(
                            SETTINGS_ACTION
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private fun setupXiaomiAutoStartPanel() {
        // The panel exists only where canHandleAutoStart reports a handler; otherwise it stays
        // hidden.
        if (canHandleAutoStart()) {
            findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = true
            // Any change, on or off, opens the auto-start settings. Without a spam plan, the panel
            // is also swapped for the VPN-only block.
            findViewById<SwitchCompat>(R.id.xiaomiAutoStartSwitch).setOnCheckedChangeListener { _, _ ->
                if (!viewModel.hasActiveSpam()) {
                    findViewById<LinearLayout>(R.id.onlyVpnVisible).isVisible = true
                    findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = false
                }
                val intent = createAutoStartSettingsIntent()
                // A null intent means no settings screen to open, so no recheck is scheduled.
                intent?.let {
                    // The recheck runs 750 ms later while the settings screen is in front. With
                    // listener permission granted and this switch now checked, it enables features
                    // and starts MainActivity.
                    Handler().postDelayed({ checkNotificationPermission() }, 750L)
                    startActivity(it)
                }
            }
        } else {
            findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = false
        }
    }

    private fun showGoToSettingsDialog() {
        // The theme wrapper applies the lower-case button style to this dialog only.
        val dialog = MaterialDialog(
            ContextThemeWrapper(
                this,
                R.style.MaterialDialogLowerCaseButtons
            )
        )
        dialog.cornerRadius(17f)
        dialog.cancelable(true)
        dialog.cancelOnTouchOutside(true)
        dialog.customView(R.layout.where_to_click_dialog_view)

        // Arms the auto-on before leaving; onResume cancels it when the user comes back.
        dialog.positiveButton(res = R.string.go_to_settings) {
            AutoTurnShieldOnReceiver.startShieldAutoOn(this)
            startActivity(
                Intent(SETTINGS_ACTION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        dialog.onDismiss {
            // Re-runs the resume checks so that the shield switch falls back to the real
            // permission state if the dialog is dismissed without granting access. Not onResume():
            // its cancelShieldAutoOn would undo the auto-on the settings button just armed.
            checkPermissionForNotifications()
            checkNotificationPermission()
        }
        dialog.show()
    }

    private fun openNextScreen() {
        // Both branches open MainActivity; only the full plan reports the onboarding-ended event.
        if (hasOnlyVpnPlan) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            analyticsInteractor.sendOnboardingEndedEvent()
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Finishes this activity and those below it in the task, so back from MainActivity does
        // not return to onboarding.
        finishAffinity()
    }

    private fun openChatBot() {
        startActivity(Intent(this, InstChatBotActivity::class.java))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The code matches the one used by requestNotificationPermission. An empty result array,
        // as for an interrupted request, is ignored. Granted or denied, the cards are re-evaluated
        // from the system state.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            checkPermissionForNotifications()
        }
    }

    private fun requestNotificationPermission() {
        // Before API 33, notifications need no runtime grant, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks only while not granted and no rationale is due. After a denial that makes a
            // rationale due, the permission card with its settings switch is the way forward
            // instead.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST
                )
            }
        }
    }

    private fun checkPermissionForNotifications() {
        // Below API 33 the cards keep whatever visibility earlier steps set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An extra on the launching intent switches the header to the step-3 text.
            if (intent.getBooleanExtra(NotificationPermissionReceiver.EXTRA_STEP_3_KEY, false)) {
                findViewById<TextView>(R.id.quickSetupTextView).text = getString(R.string.inst_step_3)
            }
            if (NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
                findViewById<MaterialCardView>(R.id.notificationPermissionCardView).isVisible = false
                // True whenever spam protection is active, with or without VPN.
                if (viewModel.hasActiveSpam() || viewModel.hasActiveVpn() && viewModel.hasActiveSpam()) {
                    findViewById<MaterialCardView>(R.id.notificationSettingsView).isVisible = true
                    if (canHandleAutoStart()) {
                        findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = true
                    }
                    findViewById<LinearLayout>(R.id.onlyVpnVisible).isVisible = false
                } else if (viewModel.hasActiveVpn() && !viewModel.hasActiveSpam()) {
                    findViewById<MaterialCardView>(R.id.notificationSettingsView).isVisible = false
                    if (canHandleAutoStart()) {
                        findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = true
                        findViewById<LinearLayout>(R.id.onlyVpnVisible).isVisible = false
                    } else {
                        findViewById<LinearLayout>(R.id.onlyVpnVisible).isVisible = true
                    }
                }
            } else {
                // A rationale is due after an earlier denial, so the header moves to the step-2
                // text.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    findViewById<TextView>(R.id.quickSetupTextView).text =
                        getString(R.string.inst_step_2_notif_perm)
                }
                // While notifications are off, only the permission card is shown, and the other
                // panels wait for the next resume.
                findViewById<MaterialCardView>(R.id.notificationPermissionCardView).isVisible = true
                findViewById<MaterialCardView>(R.id.notificationSettingsView).isVisible = false
                findViewById<MaterialCardView>(R.id.xiaomiAutoStartPanel).isVisible = false
                findViewById<LinearLayout>(R.id.onlyVpnVisible).isVisible = false
                // The switch is always reset to off because its state is read from the system, not
                // kept.
                findViewById<SwitchCompat>(R.id.notificationPermissionSwitch).isChecked = false
                handleNotificationPermissionSwitch()
            }
        }
    }

    private fun handleNotificationPermissionSwitch() {
        // A click listener, not a check listener, so the programmatic reset above does not open
        // settings. Each call replaces the previous listener.
        findViewById<SwitchCompat>(R.id.notificationPermissionSwitch).setOnClickListener {
            NotificationPermissionReceiver.startPermissionsCheck()
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    private fun openTutorialVideoFragment() {
        // The dismiss listener is attached after show().
        val tutorialVideoFragment = TutorialVideoFragment.getInstance()
        tutorialVideoFragment.show(supportFragmentManager, "TutorialVideoFragment")
        tutorialVideoFragment.setOnDismissListener {
            // Stops the play button's pulse and starts the toggle hint before asking for
            // notification permission.
            findViewById<PlayButtonView>(R.id.playButton).cancelAnimation()
            findViewById<LottieAnimationView>(R.id.toggleAnimationView).playAnimation()
            requestNotificationPermission()
        }
    }

    companion object {
        private const val ARG_HAS_ONLY_VPN_PLAN = "arg_has_only_vpn_plan"
        private const val NOTIFICATION_PERMISSION_REQUEST = 12
        /**
         * The action string for the system notification-listener access screen, used by both paths
         * of the shield switch.
         */
        private const val SETTINGS_ACTION = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

        /**
         * Full-plan entry point: the notification-settings card and the listener check stay
         * active.
         */
        fun getIntentNotOnlyVpn(context: Context): Intent =
            Intent(context, InstructionActivity::class.java)
                .putExtra(ARG_HAS_ONLY_VPN_PLAN, false)

        /**
         * VPN-only entry point: the notification-settings card is hidden and
         * checkNotificationPermission does nothing.
         */
        fun getIntentHasOnlyVpn(context: Context): Intent =
            Intent(context, InstructionActivity::class.java)
                .putExtra(ARG_HAS_ONLY_VPN_PLAN, true)
    }
}

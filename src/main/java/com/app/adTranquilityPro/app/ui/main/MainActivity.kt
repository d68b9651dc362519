/*
 * Main screen of the app, tying protection state, subscriptions and the VPN permission to the view
 * model. onCreate builds the views, starts or stops the blocker-state service depending on whether
 * the spam plan is active, and asks once whether VPN permission must be requested. Each onResume
 * subscribes to a set of view-model streams through AutoDispose; those made in onResume end at
 * onPause, and the one made in onCreate ends at onDestroy, so repeated resumes do not stack
 * subscribers. An "action" extra in the launch or new intent routes subscription events, which can
 * pause, send the user to the plans screen or close the task. VPN consent always ends in
 * onActivityResult, which connects or disables the VPN.
 */
package com.app.adTranquilityPro.app.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import autodispose2.AutoDispose.autoDisposable as autoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider.from
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.analytics.domain.EmailDataInteractor
import com.app.adTranquilityPro.app.domain.AppUpdateInteractor
import com.app.adTranquilityPro.app.extensions.hideDialogByTag
import com.app.adTranquilityPro.app.extensions.hideKeyboard
import com.app.adTranquilityPro.app.extensions.showToast
import com.app.adTranquilityPro.app.extensions.message.DefaultActivityMessageController
import com.app.adTranquilityPro.app.extensions.message.MessageController
import com.app.adTranquilityPro.app.gateway.NetworkGateway
import com.app.adTranquilityPro.app.ui.BaseActivity
import com.app.adTranquilityPro.app.ui.data.MainButtonState
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateServiceStarter
import com.app.adTranquilityPro.notificationblocker.ui.list.BlockLogActivity
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.app.adTranquilityPro.subscriptions.ui.plans.PlansActivity
import com.app.adTranquilityPro.subscriptions.ui.verify.ConfirmSubscriptionDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Collaborators come from Koin by lazy injection. The colors, filters and drawables are lazy too,
 * so they are resolved from resources on first use, after the activity has a context, and are then
 * reused.
 */
class MainActivity : BaseActivity() {
    private val analyticsInteractor by inject<AnalyticsEventTrackerInteractor>()
    private val appUpdateInteractor by inject<AppUpdateInteractor>()
    private val blockerStateServiceStarter by inject<BlockerStateServiceStarter>()
    private val networkGateway by inject<NetworkGateway>()
    private val emailDataInteractor by inject<EmailDataInteractor>()
    private val redColor by lazy { ContextCompat.getColor(this, R.color.red) }
    private val lightBlueColor by lazy { ContextCompat.getColor(this, R.color.blue_light) }
    /**
     * SRC_ATOP keeps each animation layer's own alpha but replaces its color, so the Lottie shapes
     * keep their outline and take on red or light blue.
     */
    private val porterDuffRedColorFilter by lazy {
        PorterDuffColorFilter(redColor, PorterDuff.Mode.SRC_ATOP)
    }
    private val porterDuffBlueColorFilter by lazy {
        PorterDuffColorFilter(lightBlueColor, PorterDuff.Mode.SRC_ATOP)
    }

    private val blockEnabledDrawable by lazy {
        AppCompatResources.getDrawable(this, R.drawable.ic_block_enabled)
    }

    /**
     * Shown on the main button only for MainButtonState.Disabled; every other state shows
     * blockEnabledDrawable.
     */
    private val blockDisabledDrawable by lazy {
        AppCompatResources.getDrawable(this, R.drawable.ic_red_cta)
    }
    private val blockOffDrawable by lazy {
        AppCompatResources.getDrawable(this, R.drawable.ic_block_disabled)
    }
    /**
     * Built with the activity itself; onPause cancels it only when the activity is finishing.
     */
    private val messageController: MessageController = DefaultActivityMessageController(this)
    /**
     * Starts out already disposed so that the first checkUserSubscription can call dispose without
     * a null check. It holds only the latest check, and each new check cancels the previous one.
     */
    private var updateUserSubscriptionsDisposable: Disposable = Disposable.disposed()

    private val mainViewModel: MainViewModel by viewModel()
    /**
     * Request code matched in onActivityResult; prepareStartVpn also passes it when consent
     * already exists, so both paths share one handler.
     */
    private val VPN_PERMISSION_REQUEST = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initTitle()
        initListeners()
        // The argument is always true here, because this branch runs only when hasActiveSpam is
        // true.
        if(mainViewModel.hasActiveSpam()) {
            blockerStateServiceStarter.startService(mainViewModel.hasActiveSpam())
        }else{
            blockerStateServiceStarter.stopService()
        }
        appUpdateInteractor.checkForAppUpdates()
        // Subscribed in onCreate, so AutoDispose keeps it until onDestroy. A true emission starts
        // the VPN consent flow; false does nothing.
        mainViewModel.hasToCheckVpnPermission()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { hasToCheck ->
                    if (hasToCheck) {
                        prepareStartVpn()
                    }
                },
                Timber::e
            )
        // The intent that created the activity is routed once here; later intents arrive through
        // onNewIntent.
        checkPushData(intent)

        initButton()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Push data can also arrive while this instance already exists. A null intent is ignored;
        // any other becomes the one onResume reads.
        intent?.let { setIntent(it); checkPushData(it) }
    }

    override fun onResume() {
        super.onResume()
        // Plan data is refreshed on every resume, before the streams below are subscribed.
        mainViewModel.checkActivePlans()
        mainViewModel.checkStripePlans()
        // Each listenTo call subscribes in onResume, so AutoDispose ends it at onPause and the
        // next resume builds a fresh set instead of adding duplicates.
        listenToMainButtonStateChanges()
        listenToConnectingToVpnVisibility()
        listenToCheckVpnSettings()
        listenToConfirmEmail()
        listenToCheckUserSubscriptions()
        listenToYouAreNotProtectedVisibility()
        listenToFeatureStatuses()
        checkUserSubscription()
        listenToGetVpnFallback()
        listenToProtectionEnabledEvent()
        listenToWarningDialogs()
        // The extra defaults to false when absent, and is taken once, so a later resume doesn't
        // turn the VPN on again.
        if (getIntent().getBooleanExtra("fromNotif",false)){
            getIntent().removeExtra("fromNotif")
            // Runs only when the activity was opened from the notification that sets this extra.
            mainViewModel.enableVpnAfterExceeded()
        }else{
            Log.i("resultz","cant start vpn")
        }



        // Reads one snapshot synchronously rather than a stream, so the stats refresh only on
        // resume.
        listenToSavedTime()
        // Rated users skip the check entirely; the callback checks again in case the flag changed
        // while the request was running.
        if (!mainViewModel.getUserRated()) {
            checkForRateAppDialog()
        }
        handleSubscriptionPromptMessage()
    }




    /**
     * Dims each feature icon whose plan is not active by clearing its tint and setting alpha to
     * 0.35. It runs only from onCreate, so a change of plan shows up here only when the activity
     * is created again.
     */
    fun initButton(){
        if (!mainViewModel.hasActivePrivacy()){
            privacyFeatureEnabledImageView.drawable.setTintList(null)
            privacyFeatureEnabledImageView.alpha = 0.35f
        }
        if (!mainViewModel.hasActiveSpam()){
            spamFeatureEnabledImageView.drawable.setTintList(null)
            spamFeatureEnabledImageView.alpha = 0.35f
        }
    }


    override fun onPause() {
        super.onPause()
        // Only a pause that ends the activity cancels pending messages; an ordinary pause, such as
        // opening another screen, keeps them.
        if (isFinishing) {
            messageController.cancel()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent connects the VPN; refusal or cancellation disables it, so the VPN state
                // is settled either way.
                mainViewModel.connectVpn()
            } else {
                mainViewModel.disableVpn()
            }
        }
    }

    private fun checkForRateAppDialog() {
        // The stream emits a pair, and only its first value decides whether to ask.
        mainViewModel.needToAskUserRateApp()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                {
                    if (it.first && !mainViewModel.getUserRated()) {
                        // The timestamp is stored before the dialog opens, so the next check knows
                        // a prompt was already shown, even if the user dismisses it.
                        mainViewModel.changeRateAppDialogTimestamp()
                        showAskForFeedbackDialog()
                    }
                },
                Timber::e
            )
    }

    private fun listenToSavedTime() {
        val data = mainViewModel.listenToSavedTimeData()
        // The stats panel appears only above 50 blocked notifications: 50 keeps it hidden, 51
        // shows it. Nothing here hides it again.
        if (data.notifCountBlocked > 50) {
            savedTimeStatsView.isVisible = true
            blockedNotificationsTextView.text = data.blockedNotifications
            savedTimeTextView.text = data.savedTime
        }
    }

    private fun listenToWarningDialogs() {
        // The stream is subscribed before checkWarningDialog is called, so a result that the check
        // pushes out already has a listener; WarningDialogsConsumer handles each emission.
        mainViewModel.listenToWarningDialogs()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(WarningDialogsConsumer(this), Timber::e)
        mainViewModel.checkWarningDialog()
    }

    private fun initTitle() {
        titleTextView.setText(R.string.main_title)
        titleTextView2.setText(R.string.main_title_2)
    }

    private fun initListeners() {
        // The main button goes through the view model's subscription confirmation. In this class,
        // changeProtectionStatus is reached only from onEmailConfirmed.
        buttonChangeBlockState.setOnClickListener { mainViewModel.confirmSubscription() }
        blockLogButton.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    BlockLogActivity::class.java
                )
            )
        }
        settingsImageView.setOnClickListener {
            onSettingsClicked()
        }
    }

    private fun onSettingsClicked() {
        startActivity(
            Intent(this, SettingsMainActivity::class.java)
        )
    }

    private fun listenToYouAreNotProtectedVisibility() {
        mainViewModel.listenToYouAreNotProtectedState()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { state ->
                    youAreNotProtectedPanel.render(state)
                },
                Timber::e
            )
    }

    private fun listenToFeatureStatuses() {
        mainViewModel.listenToFeaturesStatuses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { state ->
                    privacyFeatureEnabledImageView.isEnabled = state.isVpnSettingEnabled()
                    spamFeatureEnabledImageView.isEnabled = state.isPushBlockerSettingEnabled()

                },
                Timber::e
            )
    }

    private fun checkUserSubscription() {
        // Any check still running is cancelled first, so a resume and a check-user-subscriptions
        // event never deliver two overlapping results.
        updateUserSubscriptionsDisposable.dispose()
        updateUserSubscriptionsDisposable = mainViewModel.checkUserSubscription()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { subscriptions ->
                    when {
                        subscriptions.areAllPaused -> showSubscriptionPausedDialog()
                        subscriptions.areAllCancelled -> openChoosePlanFlow()
                        subscriptions.spamSubscription.isCancelled() && !subscriptions.privacySubscription.isActive() -> {
                            openChoosePlanFlow()
                        }

                        subscriptions.spamSubscription.isPaused && !subscriptions.privacySubscription.isActive() -> {
                                showSubscriptionPausedDialog()

                        }
                    }
                },Timber::e
            )
    }

    private fun listenToMainButtonStateChanges() {
        mainViewModel.listenToMainButtonStateChanges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(::onMainButtonStateChanged, Timber::e)
    }

    private fun listenToConnectingToVpnVisibility() {
        mainViewModel.listenToConnectingToVpnVisibility()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { isConnecting ->
                    reconnectToVpnCardView.isVisible = isConnecting
                },
                Timber::e
            )
    }

    private fun listenToCheckVpnSettings() {
        mainViewModel.listenToCheckVpnSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                {
                    // Every emission restarts the consent flow, whatever its value.
                    prepareStartVpn()
                },
                Timber::e
            )
    }

    private fun listenToGetVpnFallback() {
        mainViewModel.listenToShouldShowRetryGettingVpnConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                VpnFallbackConsumer(this),
                Timber::e
            )
    }

    private fun listenToProtectionEnabledEvent() {
        mainViewModel.listenToProtectionEnabledEvent()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { enabled ->
                    messageController.showMessage(if (enabled) R.string.blocker_enabled else R.string.blocker_disabled)
                },
                Timber::e
            )
    }

    private fun listenToConfirmEmail() {
        mainViewModel.listenToConfirmEmail()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                ConfirmEmailConsumer(this),
                Timber::e
            )
    }

    private fun listenToCheckUserSubscriptions() {
        mainViewModel.listenToCheckUserSubscriptions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { checkUserSubscription() },
                Timber::e
            )
    }

    /**
     * Looks up a subscription for the given email and hides the confirmation dialog on every
     * outcome. When one is found, protection is toggled. When none is found, the user sees "not
     * found" while online, and only then is a verification failure sent to analytics; offline,
     * they see a no-connection message. On a stream error, the throwable goes to analytics and the
     * log, and no message is shown.
     */
    fun onEmailConfirmed(email: String) {
        hideKeyboard()
        mainViewModel
            .hasActiveSubscription(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(autoDispose(from(this)))
            .subscribe(
                { hasActiveSubscription ->
                    hideDialogByTag(ConfirmSubscriptionDialog.TAG)
                    if (hasActiveSubscription) {
                        changeProtectionStatus()
                    } else {
                        if (networkGateway.isAvailableConnection()) {
                            analyticsInteractor.sendVerificationFailedEvent(null, email)
                            messageController.showMessage(R.string.error_subscription_not_found, Toast.LENGTH_SHORT)
                        } else {
                            messageController.showMessage(R.string.error_no_internet_connection, Toast.LENGTH_SHORT)
                        }
                    }
                },
                {
                    analyticsInteractor.sendVerificationFailedEvent(it, email)
                    hideDialogByTag(ConfirmSubscriptionDialog.TAG)
                    Timber.e(it)
                }
            )
    }

    private fun changeProtectionStatus() {
        mainViewModel.changeProtectionStatus()
    }

    /**
     * Only EnabledWithFeatures tints the animation blue. Disabled and every other enabled state
     * tint it red, while the button's drawable changes only between Disabled and the rest.
     */
    private fun onMainButtonStateChanged(mainButtonState: MainButtonState) {
        val drawable = when (mainButtonState) {
            is MainButtonState.Disabled -> blockDisabledDrawable
            else -> blockEnabledDrawable
        }
        val colorFilter = when (mainButtonState) {
            is MainButtonState.EnabledWithFeatures -> porterDuffBlueColorFilter
            else -> porterDuffRedColorFilter
        }
        buttonChangeBlockState.setImageDrawable(drawable)
        // KeyPath("**") matches every layer, so the whole animation takes the filter; the callback
        // returns the same filter on every frame.
        blockStatusAnimation.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER,
            SimpleLottieValueCallback<ColorFilter> { colorFilter },
        )
    }

    fun prepareStartVpn() {
        // VpnService.prepare returns null when consent was already given. In that case
        // onActivityResult is called directly with RESULT_OK, so connectVpn runs without showing
        // the system dialog.
        val vpnPrepareIntent = VpnService.prepare(this)
        if (vpnPrepareIntent != null) {
            startActivityForResult(vpnPrepareIntent, VPN_PERMISSION_REQUEST)
        } else {
            onActivityResult(VPN_PERMISSION_REQUEST, Activity.RESULT_OK, null)
        }
    }

    fun hideDialogByTag(tag: String) {
        supportFragmentManager.hideDialogByTag(tag)
    }

    private fun checkPushData(intent: Intent) {
        // The action is read from the extras bundle, with getStringExtra as a second lookup. A
        // missing action matches none of the constants below, so nothing happens.
        val action = intent.extras?.getString(ARG_ACTION)
            ?: intent.getStringExtra(ARG_ACTION)
            ?: ""
        when (action) {
            SUBSCRIPTION_PAUSED_FROM_EXTENSION -> openGooglePlaySubscriptionScreen()
            SUBSCRIPTION_CANCELLED_FROM_EXTENSION ->
                if (!mainViewModel.getNotShow()) {
                    showToast(R.string.main_plan_cancelled)
                    startActivity(Intent(this, PlansActivity::class.java))
                    // finishAffinity closes this screen together with the activities beneath it in
                    // the task that share its affinity.
                    finishAffinity()
                }
            SUBSCRIPTION_REFUNDED_FROM_EXTENSION -> {
                Log.i("resultz","refunded notification")
                // A refund closes the screens without opening any other screen.
                finishAffinity()
            }
        }
    }

    private fun showSubscriptionPausedDialog() {
        // The dialog cannot be cancelled, so its only exit is the button that opens the store's
        // subscription page.
        MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setTitle(R.string.main_plan_paused_title)
            .setMessage(R.string.main_plan_paused_message)
            .setPositiveButton(R.string.main_plan_paused_ok) { _, _ ->
                openGooglePlaySubscriptionScreen()
            }
            .create()
            .show()
    }

    private fun openChoosePlanFlow() {
        // Stored data is cleared through clearAll before the plans screen opens and this task's
        // screens close.
        if (!mainViewModel.getNotShow()) {
            showToast(R.string.main_plan_cancelled)
            mainViewModel.clearAll()
            startActivity(Intent(this, PlansActivity::class.java))
            finishAffinity()
        }
    }
    fun mainFun(){
        Log.i("resultz","Hello world")
    }

    private fun openGooglePlaySubscriptionScreen() {
        // If no activity can handle the view intent, startActivity throws; the user then sees a
        // generic error and the exception is logged.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")
                )
            )
        } catch (e: Exception) {
            showToast(R.string.error_common)
            Timber.e(e)
        }
    }

    private fun showAskForFeedbackDialog() {
        // Inflated with no parent, so the dialog sets its size. The rating bar is looked up as
        // nullable, but the positive button uses it with !!.
        val ratingBarDialogView: View? =
            layoutInflater.inflate(R.layout.item_ratingbar_dialog, null)
        val ratingBarDialog = ratingBarDialogView?.findViewById<RatingBar>(R.id.ratingDialog)
        // The rate-bad flag is reset before the dialog opens, whatever rating the user then picks.
        mainViewModel.changeUserRateBad(false)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setView(ratingBarDialogView)
            .setTitle(R.string.review_dialog_4_title)
            .setMessage(R.string.review_dialog_4_message)
            .setNegativeButton(R.string.review_dialog_2_cancel) { _, _ -> }
            .setPositiveButton(R.string.review_dialog_4_button) { _, _ ->
                if (ratingBarDialog!!.rating > 3) {
                    mainViewModel.showGoogleRate(this)
                } else {
                    showInternalReviewDialog(ratingBarDialog.rating)
                }
            }.show()

    }

    /**
     * The typed text and the rating are packed by getDataForTicket and sent to emailDataInteractor
     * only on the positive button. The dialog has no negative button, and dismissing it sends
     * nothing.
     */
    private fun showInternalReviewDialog(rating: Float) {
        val reviewDialogView = layoutInflater.inflate(R.layout.item_review_dialog, null)
        val dialogText = reviewDialogView.findViewById<EditText>(R.id.reviewTextEditDialog)
        MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.review_dialog_5_title)
            .setMessage(R.string.review_dialog_5_message)
            .setView(reviewDialogView)
            .setPositiveButton(
                R.string.review_dialog_5_button
            ) { _, _ ->
                emailDataInteractor.updateEmailData(
                    mainViewModel.getDataForTicket(
                        dialogText.text.toString(),
                        rating
                    )
                )
            }.show()
    }

    private fun handleSubscriptionPromptMessage() {
        // The prompt fills in only when exactly one plan is active: spam-only passes redirect 2,
        // privacy-only passes 1. With both or neither plan active, visibility is left as it was,
        // though the close listener is still set.
        if (mainViewModel.needToShowSubscriptionPromptMessage()) {
            if (mainViewModel.hasActiveSpam() && !mainViewModel.hasActivePrivacy()) {
                subscriptionPromptMessage.isVisible = true
                subscriptionPromptMessageText.movementMethod = LinkMovementMethod.getInstance()
                subscriptionPromptMessageText.text = highlightClickableText(
                    R.string.subscription_prompt_message_PS,
                    R.string.highlighted_sentence_subscription_prompt_message,
                    2)
            } else if (!mainViewModel.hasActiveSpam() && mainViewModel.hasActivePrivacy()) {
                subscriptionPromptMessage.isVisible = true
                subscriptionPromptMessageText.movementMethod = LinkMovementMethod.getInstance()
                subscriptionPromptMessageText.text = highlightClickableText(
                    R.string.subscription_prompt_message_SS,
                    R.string.highlighted_sentence_subscription_prompt_message,
                    1)
            }
            // Closing hides the prompt and stores a new timestamp through the view model, which
            // needToShowSubscriptionPromptMessage can consult later.
            closeSubscriptionPromptMessage.setOnClickListener {
                subscriptionPromptMessage.isVisible = false
                mainViewModel.updateSubscriptionPromptMessageTimestamp()
            }
        } else {
            subscriptionPromptMessage.isVisible = false
        }
    }


    /**
     * Finds the first occurrence of the highlighted string in the full text and makes that range
     * clickable and dark blue. If it does not occur, the plain text is returned with no spans.
     * Example: in "Get more now" with highlight "more", the spans cover indices 4 to 8.
     */
    private fun highlightClickableText(
        @StringRes textRes: Int,
        @StringRes highlightedText: Int,
        planRedirect: Int
    ): Spannable {
        val spannableString = SpannableString(getText(textRes))
        val word = getText(highlightedText)
        val startIndex = spannableString.indexOf(word.toString())
        if (startIndex != -1) {
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        subscriptionPromptMessage.isVisible = false
                        mainViewModel.setPlanRedirect(
                            if (mainViewModel.getStripePlansAreEmpty()) {
                                0
                            } else {
                                planRedirect
                            }
                        )
                        val intent = Intent(applicationContext, PlansActivity::class.java)
                        startActivity(intent)
                        mainViewModel.updateSubscriptionPromptMessageTimestamp()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // The underline is removed, so the link is marked only by the dark blue
                        // foreground span.
                        ds.isUnderlineText = false
                    }
                },
                startIndex,
                startIndex + word.length,
                0
            )
            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.blue_dark
                    )
                ),
                startIndex,
                startIndex + word.length,
                0
            )
        }

        return spannableString
    }

    private fun getIntent(intent: Intent, isNewTask: Boolean): Intent {
        return if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            intent
        }
    }

    /**
     * The values accepted in the "action" extra read by checkPushData.
     */
    companion object {
        private const val ARG_ACTION = "action"
        private const val SUBSCRIPTION_PAUSED_FROM_EXTENSION = "subscription-paused"
        private const val SUBSCRIPTION_CANCELLED_FROM_EXTENSION = "subscription-cancelled"
        private const val SUBSCRIPTION_REFUNDED_FROM_EXTENSION = "subscription-refunded"
    }
}

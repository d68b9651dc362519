/*
 * Backs the main screen: it toggles notification blocking and the VPN together, exposes Rx streams
 * the screen subscribes to, and builds support and feedback requests. Most state lives in the
 * repository; the view model re-reads it and pushes changes through mainButtonStatusSubject, which
 * drives button state, protection events and the connecting-to-VPN indicator. The PublishSubjects
 * are one-way signals that ask the screen to check VPN permission, confirm the email or re-check
 * subscriptions. resumeTimer starts an hourly subscription and usage check on background Timer
 * threads, and disconnectVpn stops it through pauseTimer.
 */
package com.app.adTranquilityPro.app.ui.main

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.app.adTranquilityPro.R
import com.app.adTranquilityPro.analytics.api.request.EmailDataRequest
import com.app.adTranquilityPro.analytics.api.request.EmailSupportRequest
import com.app.adTranquilityPro.analytics.domain.AnalyticsEventTrackerInteractor
import com.app.adTranquilityPro.app.eventbus.MessageEventBus
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.WarningDialog
import com.app.adTranquilityPro.app.ui.WarningDialogController
import com.app.adTranquilityPro.app.ui.data.MainButtonState
import com.app.adTranquilityPro.app.ui.data.ProtectionEnabledEvent
import com.app.adTranquilityPro.app.ui.data.SavedTimeData
import com.app.adTranquilityPro.app.ui.util.SavedTimeFormatter
import com.app.adTranquilityPro.app.ui.views.YouAreNotProtectedState
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateChangeEvent
import com.app.adTranquilityPro.notificationblocker.domain.NotificationsInteractor
import com.app.adTranquilityPro.pushmessages.domain.PushMessagesInteractor
import com.app.adTranquilityPro.pushmessages.service.AppFirebaseMessagingService
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.settingsmain.domain.data.FeaturesState
import com.app.adTranquilityPro.settingsmain.ui.SettingsMainActivity
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionDiffStatus
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.domain.Subscriptions
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import com.app.adTranquilityPro.vpn.domain.model.SrvListItem
import com.app.adTranquilityPro.vpn.service.ExceededConnectService
import com.app.notificationblocker.services.Notifications
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.userexperior.UserExperior
import de.blinkt.openvpn.core.ConnectionStatus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function3
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

class MainViewModel(
    pushMessagesInteractor: PushMessagesInteractor,
    private val context: Context,
    private val subscriptionInteractor: SubscriptionInteractor,
    private val appDataRepository: AppDataRepository,
    private val settingsInteractor: SettingsInteractor,
    private val vpnInteractor: VpnInteractor,
    private val eventTrackerInteractor: AnalyticsEventTrackerInteractor,
    private val warningDialogController: WarningDialogController,
    private val notificationsInteractor: NotificationsInteractor
) : ViewModel(), LifecycleObserver {

    /**
     * Holds the latest main-button flag and replays it to each new subscriber. It is serialized
     * because it is fed from several call sites. Reads of the repository flag come first, then the
     * result is pushed here, so its value matches the stored flag.
     */
    private val mainButtonStatusSubject =
        BehaviorProcessor.create<Boolean>().toSerialized()
    /**
     * Fires when the screen should check VPN permission or settings before connecting. A
     * PublishSubject keeps no value, so a signal sent while nothing is subscribed is lost.
     */
    private val checkVpnSettingsSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()
    private val confirmEmailSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()
    private val checkUserSubscriptionsSubject: Subject<Unit> = PublishSubject.create<Unit>()
        .toSerialized()
    /**
     * Last protection event passed to subscribers of listenToProtectionEnabledEvent. It starts as
     * None, so the first real Event always gets through.
     */
    private var protectionEnabledEvent: ProtectionEnabledEvent = ProtectionEnabledEvent.None
    /**
     * Replaced by resumeTimer on each start, because a cancelled Timer cannot schedule new tasks.
     */
    var timer: Timer = Timer()
    var beforeMidNightTimer: Timer = Timer()
    /**
     * True while a before-midnight stats task is pending on beforeMidNightTimer.
     */
    var beforeMidnightActive = false
    /**
     * The stored button state is pushed in the constructor so that combineLatest in
     * listenToConnectingToVpnVisibility has a value for this source from the start.
     */
    init {

        pushMessagesInteractor.updateToken()
        eventTrackerInteractor.sendAppOpenedEvent()
        mainButtonStatusSubject.onNext(appDataRepository.isBlockStatusButtonEnabled())
        // The identifier is the user's email when one is stored, or else the installation id.
        UserExperior.setUserIdentifier(if(appDataRepository.getUserEmail().isNotEmpty())appDataRepository.getUserEmail() else appDataRepository.getInstallationId())
        // Servers are fetched when the privacy plan is active or exceeded. The callback ignores
        // the list, so the call only warms the interactor.
        if(subscriptionInteractor.getPrivacyPlanInfo().isActive() || subscriptionInteractor.getPrivacyPlanInfo().isExceeded())fetchAllSrv{
        }
        initFirstNotifCount()
    }

    /**
     * Forwards onSuccess to the interactor, which decides the thread and timing of the callback.
     */
    fun fetchAllSrv(onSuccess: (List<SrvListItem>) -> Unit) {
       vpnInteractor.fetchVpnServers(onSuccess)
    }

    fun needToShowSubscriptionPromptMessage(): Boolean {
        val lastReceivedTimestamp = appDataRepository.getSubscriptionPromptMessageTimestamp()
        // True once 30 days or more (2,592,000,000 ms) have passed since the stored timestamp.
        // updateSubscriptionPromptMessageTimestamp resets the count.
        return System.currentTimeMillis() - lastReceivedTimestamp >= TimeUnit.DAYS.toMillis(30)
    }

    fun updateSubscriptionPromptMessageTimestamp() {
        appDataRepository.setSubscriptionPromptMessageTimestamp(System.currentTimeMillis())
    }

    fun setPlanRedirect(value: Int) {
        subscriptionInteractor.setPlanRedirect(value)
    }

    fun checkActivePlans() {
        subscriptionInteractor.checkActivePlans()
    }

    fun getNotShow(): Boolean {
       return subscriptionInteractor.notShowNotification
    }

    fun getStripePlansAreEmpty(): Boolean {
      return  subscriptionInteractor.stripePlansAreEmpty
    }

    fun checkStripePlans() {
        subscriptionInteractor.checkActiveStripePlans()
    }

    /**
     * Returns whether to ask for a rating, paired with the blocked-notification count. All four
     * conditions must hold: protection on, enough days since the last ask, at least 10 blocked
     * notifications, and an active subscription. Example: a user who rated badly was last asked 20
     * days ago and has 15 blocked notifications. 20 is less than the 60-day gap, so the result is
     * (false, 15).
     */
    fun needToAskUserRateApp(): Single<Pair<Boolean, Int>> {
        return notificationsInteractor.getBlockedNotificationsCount()
            .map {
                // A bad rating, which getDataForTicket records, stretches the wait from 14 to 60
                // days.
                val daysGap = if (appDataRepository.getDidUserRateBad()) {60} else {14}
                val lastAskedTimestamp = appDataRepository.getRateAppDialogTimestamp()
                val now = System.currentTimeMillis()

                Pair((appDataRepository.isBlockStatusButtonEnabled() &&
                        TimeUnit.MILLISECONDS.toDays(now - lastAskedTimestamp) >= daysGap &&
                        it >= 10) &&
                        subscriptionInteractor.isUserSubscriptionActive(),it)
            }
    }

    fun getUserRated():Boolean{
        return appDataRepository.isUserRatedApp()
    }
    fun changeUserRateBad(newState: Boolean) {
        appDataRepository.setDidUserRateBad(newState)
    }

    fun changeRateAppDialogTimestamp() {
        appDataRepository.setRateAppDialogTimestamp(System.currentTimeMillis())
    }

    /**
     * Evaluated on subscription, not on call. Kotlin's infix and does not short-circuit, so all
     * three getters run each time.
     */
    fun hasToCheckVpnPermission(): Single<Boolean> =
        Single.fromCallable {
            appDataRepository.isBlockStatusButtonEnabled() and
                    subscriptionInteractor.getPrivacyPlanInfo().isActive() and
                    settingsInteractor.isVpnEnabled()
        }

    fun checkWarningDialog(){
        warningDialogController.checkWarningDialog()
    }

    /**
     * Reads the stored count once, without subscribing to anything. The count times 31 goes to
     * formatSavedTime. Example: 100 blocked gives 3100.
     */
    fun listenToSavedTimeData(): SavedTimeData {
        val notifsBlocked = appDataRepository.getNotifsBlocked()
        return SavedTimeData(
            SavedTimeFormatter.formatBlockedNotifications(notifsBlocked.toInt()),
            SavedTimeFormatter.formatSavedTime(notifsBlocked * 31),
            notifsBlocked
        )
    }

    /**
     * Syncs the stored counter with the interactor's count in one direction only. Example: stored
     * 5 and fetched 12 stores 12, while stored 20 and fetched 12 leaves 20.
     */
    private fun initFirstNotifCount() {
        notificationsInteractor.getBlockedNotificationsCount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val stored = appDataRepository.getNotifsBlocked()
                if(stored<it) appDataRepository.setNotifsBlocked(it.toLong())
            }, {
                Timber.e(it)
            })
    }
    /**
     * Avoids repeating the brand when the model already begins with it, ignoring case. Example:
     * manufacturer "google" with model "Pixel 7" gives "Google Pixel 7". Manufacturer "Google"
     * with model "google pixel" gives "Google pixel".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * A null or empty input gives an empty string. Only the first character is changed, and the
     * rest is kept as is.
     */
    private  fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    /**
     * Every call gets a fresh random ticket id. Building a ticket also marks the user as having
     * rated badly, so needToAskUserRateApp then waits 60 days instead of 14.
     */
    fun getDataForTicket(feedback:String,
                         rating:Float): EmailDataRequest {
        changeUserRateBad(true)

        val email: String = appDataRepository.getUserEmail()
        val ticketId: String = UUID.randomUUID().toString()
        val versionName: String = "1.7.1"
        val deviceModel: String = getDeviceName()
        val systemVersion: String = Build.VERSION.RELEASE
        val mobileOS: String = "Android"
        return EmailDataRequest(
            email = email,
            ticketId = ticketId,
            appVersion = versionName,
            model = deviceModel,
            osVersion = systemVersion,
            feedback = feedback,
            rating = rating,
            operatingSystem = mobileOS
        )

    }

    /**
     * Same fields as getDataForTicket, but with no rating, and it does not touch the rated-badly
     * flag.
     */
    fun getDataForSupport(feedback:String): EmailSupportRequest {

        val email: String = appDataRepository.getUserEmail()
        val ticketId: String = UUID.randomUUID().toString()
        val versionName: String = "1.7.1"
        val deviceModel: String = getDeviceName()
        val systemVersion: String = Build.VERSION.RELEASE
        val mobileOS: String = "Android"
        return EmailSupportRequest(
            email = email,
            ticketId = ticketId,
            appVersion = versionName,
            model = deviceModel,
            osVersion = systemVersion,
            content = feedback,
            operatingSystem = mobileOS
        )

    }

    /**
     * Each warning is re-emitted 3 seconds after the controller emits it, on RxJava's computation
     * scheduler, because delay uses that scheduler by default.
     */
    fun listenToWarningDialogs(): Observable<WarningDialog> {
        return warningDialogController.getWarningDialogObservable()
            .delay(3, TimeUnit.SECONDS)
    }

    /**
     * Re-pushes the stored flag before returning, so a new subscriber sees the current repository
     * value. Existing subscribers also get that value again. The map is computed for each
     * emission. Example: the flag is on and all features are disabled in settings, which gives
     * EnabledWithoutFeatures.
     */
    fun listenToMainButtonStateChanges(): Flowable<MainButtonState> {
        mainButtonStatusSubject.onNext(appDataRepository.isBlockStatusButtonEnabled())
        return mainButtonStatusSubject
            .map {mstatus ->
                if (mstatus && settingsInteractor.getAreAllFeaturesDisabled()) MainButtonState.EnabledWithoutFeatures
                else if ( mstatus) MainButtonState.EnabledWithFeatures
                else MainButtonState.Disabled

            }
    }

    /**
     * Shares the protectionEnabledEvent field across all subscribers, so a value already delivered
     * to one subscriber is filtered out for the next. Example: EnabledWithFeatures gives true. A
     * later EnabledWithoutFeatures gives false. Pushing the same state again emits nothing.
     */
    fun listenToProtectionEnabledEvent(): Flowable<Boolean> {
        return listenToMainButtonStateChanges()
            .map { it == MainButtonState.EnabledWithFeatures }
            .map { ProtectionEnabledEvent.Event(it) }
            .filter { it != protectionEnabledEvent }
            .doOnNext { protectionEnabledEvent = it }
            .map { it.hasProtection }
    }

    /**
     * combineLatest emits only after all three sources have emitted once. The privacy plan is read
     * inside the combiner, so a plan change alone does not re-emit. The result is true when VPN is
     * enabled in settings, the privacy plan is active, the main button is on and the status name
     * is not LEVEL_CONNECTED, compared without case.
     */
    fun listenToConnectingToVpnVisibility(): Flowable<Boolean> =
        Flowable.combineLatest(
            vpnInteractor.listenToLastVpnStatus().map { it.name },
            mainButtonStatusSubject.hide(),
            settingsInteractor.getFeaturesStateFlowable().map { it.isVpnSettingEnabled() },
            Function3 { currentConnectionStatus: String, isBlockButtonEnabled: Boolean, isVpnConfigEnabled: Boolean ->
                isVpnConfigEnabled
                        && subscriptionInteractor.getPrivacyPlanInfo().isActive()
                        && (isBlockButtonEnabled
                        && !currentConnectionStatus.equals(
                    ConnectionStatus.LEVEL_CONNECTED.name,
                    true
                )
                        )
            }
        )


    /**
     * LATEST keeps only the newest pending signal when the subscriber is slow. The same applies to
     * the two listeners below.
     */
    fun listenToCheckVpnSettings(): Flowable<Unit> = checkVpnSettingsSubject
        .hide()
        .toFlowable(BackpressureStrategy.LATEST)

    fun listenToConfirmEmail(): Flowable<Unit> = confirmEmailSubject
        .hide()
        .toFlowable(BackpressureStrategy.LATEST)

    fun listenToCheckUserSubscriptions(): Flowable<Unit> = checkUserSubscriptionsSubject
        .hide()
        .toFlowable(BackpressureStrategy.LATEST)

    fun listenToShouldShowRetryGettingVpnConfig(): Flowable<Unit> =
        vpnInteractor.listenToShouldShowRetryGettingVpnConfig()

    /**
     * The branches are tried in order, and the first match wins. Example: push blocker off, spam
     * plan active and VPN on gives SSDisabled. Push blocker on, VPN off and privacy active gives
     * PSDisabled. Push blocker off, spam active and VPN off gives AllPlansDisabled. Any mix that
     * matches no branch gives Hidden.
     */
    fun listenToYouAreNotProtectedState(): Flowable<YouAreNotProtectedState> =
        settingsInteractor.getFeaturesStateFlowable()
            .map { state ->
                val privacy = subscriptionInteractor
                    .getPrivacyPlanInfo()
                val spam = subscriptionInteractor
                    .getSpamPlanInfo()

                when {
                    !state.isPushBlockerSettingEnabled() && spam.isActive() && state.isVpnSettingEnabled() -> YouAreNotProtectedState.SSDisabled
                    state.isPushBlockerSettingEnabled() && !state.isVpnSettingEnabled() && privacy.isActive() -> YouAreNotProtectedState.PSDisabled
                    !state.isPushBlockerSettingEnabled() && spam.isActive() && !state.isVpnSettingEnabled() && privacy.isActive() -> YouAreNotProtectedState.AllPlansDisabled
                    !state.isPushBlockerSettingEnabled() && spam.isActive() && !privacy.isActive() -> YouAreNotProtectedState.AllPlansDisabled
                    !spam.isActive() && !state.isVpnSettingEnabled() && privacy.isActive() -> YouAreNotProtectedState.AllPlansDisabled
                    else -> YouAreNotProtectedState.Hidden
                }
            }

    fun listenToFeaturesStatuses(): Flowable<FeaturesState> {
        return settingsInteractor.getFeaturesStateFlowable()
    }

    fun hasActiveSubscription(email: String): Single<Boolean> =
        subscriptionInteractor.hasActiveSubscription(email)
            .map { it.hasActiveSubscription }

    fun hasActiveSpam(): Boolean {
        return subscriptionInteractor
            .getSpamPlanInfo().isActive()
    }

    /**
     * An exceeded privacy plan also counts here, unlike hasActivePrivacy-style checks elsewhere
     * that call only isActive.
     */
    fun hasActivePrivacy(): Boolean {
        return subscriptionInteractor
            .getPrivacyPlanInfo().isActive() || subscriptionInteractor.getPrivacyPlanInfo().isExceeded()
    }

    /**
     * Runs at once and then every 3,595,000 ms (59 min 55 s) until pauseTimer cancels it. While no
     * server id is stored, each run only stores the interactor's id, so the checks begin on the
     * following run.
     */
    fun resumeTimer() {
        timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {

            override fun run() {
                FirebaseApp.initializeApp(context)
                val serverId = appDataRepository.getServerId()
                if(!serverId.isNullOrEmpty()){
                    Log.i("resultz","timer running")
                    subscriptionInteractor.checkSubscription()
                    eventTrackerInteractor.sendVpnStatsEvent()
                    // The exceeded check runs 5,000 ms after checkSubscription is called, on its
                    // own Timer that pauseTimer does not cancel and that ends once it has run. Both
                    // timer bodies run on Timer background threads, not the main thread.
                    val exceededCheckTimer = Timer()
                    exceededCheckTimer.schedule(object : TimerTask() {
                        override fun run() {
                            exceededCheckTimer.cancel()
                            // When the plan is exceeded, VPN is turned off in settings and
                            // disconnected. The exceeded service is started and the notification
                            // is shown at most once, until the not-exceeded branch clears the
                            // notify flag.
                            if(subscriptionInteractor.getPrivacyPlanInfo().isExceeded()){
                                settingsInteractor.setVpnEnabled(false)
                                changeVpnStatus(false)
                                disconnectVpn()
                                if(!ExceededConnectService.isRunning)startExceededService()
                                if(!appDataRepository.getNotifyExcess())showExceeded()
                                // A cancelled Timer takes no new task: the next stats wait
                                // gets a fresh one.
                                beforeMidNightTimer.cancel()
                                beforeMidNightTimer = Timer()
                                beforeMidnightActive = false
                               
                            }else{
                                // Below the limit, the flags are reset so that a later excess
                                // starts the service and notifies again.
                                appDataRepository.setNotifyExcess(false)
                                stopExceededService()
                                ExceededConnectService.alreadyHasRunned = false
                                sendStatsBeforeMidnight()
                            }

                        }
                    }, 5000)
                }else{
                    appDataRepository.setServerId(vpnInteractor.giveServerId())
                }

            }
        }
        timer.schedule(timerTask, 0, 3595000)

    }

    fun sendStatsBeforeMidnight() {
        // The flag stops a second pending task from being scheduled. It is cleared when the
        // scheduled task runs, or when an exceeded plan cancels it.
        if(!beforeMidnightActive){
            // Waits until 21 minutes before the target time from getDifferenceToHour. Example: a
            // difference of 8,160,000 ms (2 h 16 min) minus 1,260,000 gives 6,900,000 ms, about 1
            // h 55 min. A difference of 21 minutes or less schedules nothing and leaves the flag
            // false.
            val timeMils = getDifferenceToHour() - (21*60000)
            if(timeMils>0){
                beforeMidnightActive = true
                beforeMidNightTimer.schedule(object : TimerTask() {
                    override fun run() {
                      beforeMidnightActive = false
                      eventTrackerInteractor.sendVpnStatsEvent()
                    }
                }, timeMils)
            }
        }


    }

    /**
     * The flag is set first, so callers that check getNotifyExcess skip later calls. The fixed id
     * 11 makes a repeat replace the earlier notification. Tapping it opens SettingsMainActivity.
     */
    private fun showExceeded() {
        appDataRepository.setNotifyExcess(true)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationIntent = Intent(context, SettingsMainActivity::class.java)
        val name = context.getString(R.string.app_name)
        val text = context.getString(R.string.limit_reached)
        val builder = AppFirebaseMessagingService.createNotification(name, text, context = context)
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                PendingIntent.FLAG_MUTABLE
            )
        )

        notificationManager.notify(11, builder.build())
    }

    fun clearAll() {
        subscriptionInteractor.oldToken = ""
    }

    /**
     * If the review request fails, only the exception is logged. The completion listener of the
     * launched flow sets the rated flag whatever the flow's outcome.
     */
    fun showGoogleRate(activity: Activity) {
        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        appDataRepository.setUserRatedApp(true)
                        Log.i("didUserClickYes", appDataRepository.isUserRatedApp().toString())
                    }
                } else {
                    Log.e("error:", task.exception.toString())
                }
            }
    }

    /**
     * Cancelling discards tasks that have not run yet. resumeTimer must create a new Timer before
     * anything can be scheduled again.
     */
    fun pauseTimer(){
        Log.i("resultz","stoped")
        timer.cancel()
        timer.purge()
    }

    /**
     * The hourly check starts before the VPN connects, and the running flag is set before the
     * interactor is asked to connect.
     */
    fun connectVpn() {
        resumeTimer()
        appDataRepository.setVpnRunning(true)
        vpnInteractor.connectVpn()
    }

    fun disableVpn() {
        settingsInteractor.setVpnEnabled(false)
    }

    /**
     * With no stored email or no active subscription, the screen is asked to confirm the email and
     * protection is left unchanged.
     */
    fun confirmSubscription() {
        if (appDataRepository.getUserEmail()
                .isEmpty() || !subscriptionInteractor.isUserSubscriptionActive()
        ) confirmEmailSubject.onNext(Unit)
        else changeProtectionStatus()
    }

    /**
     * The new state is the negation of the stored flag. It is computed before the flag is written,
     * because every later step depends on it.
     */
    fun changeProtectionStatus() {
        val newBlockerStatus = !appDataRepository.isBlockStatusButtonEnabled()
        // Only features whose plan is active are switched. Example: a user with only the spam plan
        // turning protection on changes the notification blocker setting, and the VPN setting
        // stays as it was.
        if (subscriptionInteractor.getPrivacyPlanInfo().isActive()) {
            settingsInteractor.setVpnEnabled(newBlockerStatus)
        }

        if (subscriptionInteractor.getSpamPlanInfo().isActive()) {
            settingsInteractor.setNotificationBlockerEnabled(newBlockerStatus)
        }

        // The event is sent after the settings writes, so it reports the updated feature settings.
        eventTrackerInteractor.sendToggleMainButtonEvent(
            isBlockerEnabled = newBlockerStatus,
            isVpnFeatureEnabled = settingsInteractor.isVpnEnabled(),
            isBlockerFeatureEnabled = settingsInteractor.isNotificationBlockerEnabled()
        )
        checkUserSubscriptionsSubject.onNext(Unit)
        // The repository is written before the subject is fed, because the subject re-reads the
        // repository value.
        appDataRepository.setBlockStatusButtonEnabled(newBlockerStatus)
        mainButtonStatusSubject.onNext(appDataRepository.isBlockStatusButtonEnabled())
        changeBlockerStatus(newBlockerStatus)
        changeVpnStatus(newBlockerStatus)
        if(appDataRepository.isBlockStatusButtonEnabled()) checkUserSubscriptionsSubject.onNext(Unit)
    }

    /**
     * Returns a time today in the default calendar. "next" sets hour 24, which the lenient
     * Calendar rolls to 00:16 of the next day. Any other string returns the current time.
     */
    private fun getTime(whatTime:String): Date {
        val cal = Calendar.getInstance()

        when (whatTime) {
            "before" -> {
                cal[Calendar.HOUR_OF_DAY] = 23
                cal[Calendar.MINUTE] = 55
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
            }
            "this" -> {
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 16
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
            }
            "next" -> {
                cal[Calendar.HOUR_OF_DAY] = 24
                cal[Calendar.MINUTE] = 16
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
            }
        }

        return cal.time
    }

    /**
     * Shifts the current instant by the gap between Pacific and local offsets, both including
     * daylight saving. Reading the result with local calendar fields then shows the Pacific
     * wall-clock time. Example: with local UTC+2 and Pacific UTC-7, 9 hours (32,400,000 ms) are
     * subtracted.
     */
    private fun getLaTime(): Date {
        val localTimeZone = TimeZone.getDefault()
        val pacificTimeZone = TimeZone.getTimeZone("America/Los_Angeles")
        val pacificOffset =
            pacificTimeZone.rawOffset + if (pacificTimeZone.inDaylightTime(Date())) pacificTimeZone.dstSavings else 0
        val localOffset =
            localTimeZone.rawOffset + if (localTimeZone.inDaylightTime(java.util.Date())) localTimeZone.dstSavings else 0
        val pacificTime = System.currentTimeMillis() - localOffset + pacificOffset
        return Date(pacificTime)
    }
    /**
     * Gives the ms from Pacific wall time to the next 00:16, using today's 00:16 unless it has
     * passed. Example: at 22:00 Pacific, today's 00:16 is behind, so the next day's 00:16 is used,
     * which gives 2 h 16 min (8,160,000 ms). The hours and minutes are computed only for the log.
     */
    fun getDifferenceToHour():Long{
        val midNight = getTime("this")
        val nextMidNight = getTime("next")
        val diffToMidNight = midNight.time - getLaTime().time
        val diff = nextMidNight.time - getLaTime().time
        val diffMinutes = diff / (60 * 1000) % 60
        val diffHours = diff / (60 * 60 * 1000)

        Log.i("resultz ", "Hours left: $diffHours, Minutes left: $diffMinutes " )
        val result = if(diffToMidNight<0)diff else diffToMidNight
        Log.i("resultz diffacc", result.toString())
        return result
    }

    /**
     * Re-enables VPN in settings and reconnects, which also restarts the hourly timer. The running
     * flag is cleared before the service is stopped.
     */
    fun enableVpnAfterExceeded() {
        subscriptionInteractor.checkSubscription()
        settingsInteractor.setVpnEnabled(true)
        changeVpnStatus(true)
        connectVpn()
        ExceededConnectService.isRunning = false
        stopExceededService()
              }

    /**
     * alreadyHasRunned makes repeated exceeded checks start the service only once. The
     * not-exceeded branch in resumeTimer clears it again.
     */
    private fun startExceededService() {
        if(!ExceededConnectService.alreadyHasRunned) {
        ExceededConnectService.alreadyHasRunned = true
        context.startService(
                Intent(
                    context,
                    ExceededConnectService::class.java
                )
            )
        }

    }

    fun stopExceededService(){
        context.stopService(
                Intent(
                    context,
                    ExceededConnectService::class.java
                )
            )
    }

    /**
     * With no stored email, no request is made. The current button state is re-pushed, and a
     * Single of the current plan info is returned.
     */
    fun checkUserSubscription(): Single<Subscriptions> {
        val userEmail = appDataRepository.getUserEmail()
        return if (!userEmail.isNullOrEmpty()) {
            subscriptionInteractor.hasActiveSubscription(userEmail)
                .doOnSuccess {

                    if(subscriptionInteractor.getPrivacyPlanInfo().isExceeded()){
                        if(!ExceededConnectService.isRunning)startExceededService()
                        if(!appDataRepository.getNotifyExcess())showExceeded()

                    }
                    // Features follow the subscription: active and not all paused enables them,
                    // and anything else turns everything off. The VPN may reconnect only when the
                    // privacy plan status is GotEnabled.
                    if (it.hasActiveSubscription && !it.areAllPaused ) {
                        enableAllFeatures(it.privacyPlan is SubscriptionDiffStatus.GotEnabled)
                    } else {
                        disableAllFeatures()
                    }

                }
                .map {
                    Subscriptions(
                        hasInvalidSubscription =  !subscriptionInteractor.isUserSubscriptionActive(),
                        spamSubscription = subscriptionInteractor.getSpamPlanInfo(),
                        privacySubscription = subscriptionInteractor.getPrivacyPlanInfo()
                    )
                }
        } else {
            mainButtonStatusSubject.onNext(appDataRepository.isBlockStatusButtonEnabled())
            Single.just(
                Subscriptions(
                    hasInvalidSubscription =  subscriptionInteractor.isUserSubscriptionActive(),
                    spamSubscription = subscriptionInteractor.getSpamPlanInfo(),
                    privacySubscription = subscriptionInteractor.getPrivacyPlanInfo()
                )
            )
        }
    }

    /**
     * Flips the stored blocking state. didTurnOff is true when blocking is currently off, and it
     * is passed as the new value. Turning off while already off returns early. Turning on happens
     * only when the notification blocker is enabled in settings.
     */
    private fun changeBlockerStatus(newBlockerStatus: Boolean) {
        val didTurnOff = !appDataRepository.getShouldBlockNotifications()

        if (didTurnOff && !newBlockerStatus) {
            return
        }

        if (!didTurnOff || settingsInteractor.isNotificationBlockerEnabled()) {
            updatePushBlockerStatus(didTurnOff)
        }
    }

     /**
      * A running VPN is always disconnected here, whatever the argument. A stopped VPN is only
      * asked for via checkVpnSettingsSubject when protection is turned on and VPN is enabled in
      * settings.
      */
     private fun changeVpnStatus(newBlockerStatus: Boolean) {
        val didTurnOff = !appDataRepository.isVpnRunning()

        if (didTurnOff && !newBlockerStatus) {
            return
        }
if(!didTurnOff)disconnectVpn()
        else if (settingsInteractor.isVpnEnabled()) checkVpnSettingsSubject.onNext(Unit)
    }

    /**
     * Stores the status, then broadcasts the stored value on the event bus. The enabled intent is
     * sent only when blocking ends up on.
     */
    private fun updatePushBlockerStatus(newStatus: Boolean) {
        appDataRepository.setShouldBlockNotifications(newStatus)

        MessageEventBus.send(
            BlockerStateChangeEvent(
                appDataRepository.getShouldBlockNotifications()
            )
        )
        if (appDataRepository.getShouldBlockNotifications()) {
            Notifications.sendCTAEnabledIntent(context)
        }
    }

    /**
     * The subject gets false directly instead of re-reading the repository.
     */
    fun disableAllFeatures() {
        appDataRepository.setBlockStatusButtonEnabled(false)
        mainButtonStatusSubject.onNext(false)
        updatePushBlockerStatus(false)
        disconnectVpn()
    }

    /**
     * With protection on, push blocking follows its setting. With protection off, features are
     * only switched off, and only those whose setting is off.
     */
    private fun enableAllFeatures(gotVpnEnabled: Boolean) {

        if (appDataRepository.isBlockStatusButtonEnabled()) {
            if (settingsInteractor.isVpnEnabled() && !appDataRepository.isVpnRunning() && gotVpnEnabled) checkVpnSettingsSubject.onNext(
                Unit
            )
            else if(!settingsInteractor.isVpnEnabled())disconnectVpn()

            updatePushBlockerStatus(settingsInteractor.isNotificationBlockerEnabled())

        } else {
            if (!settingsInteractor.isVpnEnabled()) disconnectVpn()
            if (!settingsInteractor.isNotificationBlockerEnabled()) updatePushBlockerStatus(false)
        }
    }

     /**
      * Cancels the hourly check together with the VPN, so no subscription check runs while
      * disconnected.
      */
     private fun disconnectVpn() {
         pauseTimer()
         appDataRepository.setVpnRunning(false)
         vpnInteractor.disconnectVpn()
    }


    /**
     * Both timers are cancelled when the view model is cleared, so their tasks cannot run
     * afterwards.
     */
    override fun onCleared() {
        timer.cancel()
        beforeMidNightTimer.cancel()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {

    }


}

/*
 * Keeps locally stored subscription state in step with the server and switches the VPN and
 * notification blocker to match. Most properties read and write straight through to
 * SubscriptionsPreferences. checkSubscription is the main entry: it uses the stored email,
 * refreshes plans through checkActivePlans, and runs hasActiveSubscription, which fetches an auth
 * token and then the subscriptions. calculateSubscriptionsDifference must read the stored plan
 * states before handleSubscriptionsResponse overwrites them. The checking interval lives in a
 * companion field that every instance shares; it is loaded from AppDataRepository at construction
 * and updated by setSubscriptionCheckingInterval.
 */
package com.app.adTranquilityPro.subscriptions.domain

import android.util.Log
import com.app.adTranquilityPro.app.eventbus.MessageEventBus
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.auth.domain.AuthInteractor
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateChangeEvent
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionDiffStatus
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionPlansResponse
import com.app.adTranquilityPro.subscriptions.api.response.SubscriptionsDifference
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.gateway.PeriodicSubscriptionCheckingGateway
import com.app.adTranquilityPro.subscriptions.gateway.SubscriptionGateway
import com.app.adTranquilityPro.vpn.domain.VpnInteractor
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * The internal constructor properties let other code in the module reach the gateway, repository
 * and preferences directly, bypassing the logic here.
 */
class SubscriptionInteractor(
    internal val subscriptionGateway: SubscriptionGateway,
    internal val appDataRepository: AppDataRepository,
    internal val subscriptionsPreferences: SubscriptionsPreferences,
    private val vpnInteractor: VpnInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val periodicSubscriptionCheckingGateway: PeriodicSubscriptionCheckingGateway,
    private val authInteractor: AuthInteractor,
) {

    /**
     * Each new instance overwrites the shared companion interval with the persisted value, so the
     * 720-minute default only holds until the first instance is built.
     */
    init {
        subscriptionCheckingIntervalInMinutes = appDataRepository.getSubscriptionIntervalInMinutes()
    }

    fun getToken(): String = subscriptionsPreferences.token
    /**
     * This and the following properties keep no copy of their own; each get and set goes directly
     * to SubscriptionsPreferences, so every read returns the stored value.
     */
    var oldToken: String
        set(value) {
            subscriptionsPreferences.oldToken = value
        }
        get() = subscriptionsPreferences.oldToken

    var androidSub: String
        set(value) {
            subscriptionsPreferences.androidSub = value
        }
        get() = subscriptionsPreferences.androidSub

    var stripeSub: String
        set(value) {
            subscriptionsPreferences.stripeSub = value
        }
        get() = subscriptionsPreferences.stripeSub
    var latestSku: String
        set(value) {
            subscriptionsPreferences.latestSku = value
        }
        get() = subscriptionsPreferences.latestSku

    var notShowNotification: Boolean
        set(value) {
            subscriptionsPreferences.notShowNotification = value
        }
        get() = subscriptionsPreferences.notShowNotification
    var plansAreEmpty: Boolean
        set(value) {
            subscriptionsPreferences.plansAreEmpty = value
        }
        get() = subscriptionsPreferences.plansAreEmpty
    var fromRetain: Boolean
        set(value) {
            subscriptionsPreferences.fromRetain = value
        }
        get() = subscriptionsPreferences.fromRetain
    var stripePlansAreEmpty: Boolean
        set(value) {
            subscriptionsPreferences.stripePlansAreEmpty = value
        }
        get() = subscriptionsPreferences.stripePlansAreEmpty
    var isEverBought: Boolean
        set(value) {
            subscriptionsPreferences.everBought = value
        }
        get() = subscriptionsPreferences.everBought
    var isTrialing: Boolean
        set(value) {
            subscriptionsPreferences.isTrialing = value
        }
        get() = subscriptionsPreferences.isTrialing

    fun isUserSubscriptionActive(): Boolean {
        return subscriptionsPreferences.isUserSubscriptionActive
    }

    var seenVideo: Boolean
        get() = subscriptionsPreferences.seenVideo
        set(enabled) {
            subscriptionsPreferences.seenVideo = enabled
        }

    fun getSpamPlanInfo(): SubscriptionStatus {
        return subscriptionsPreferences.spamPlanInfo
    }

    fun getPrivacyPlanInfo(): SubscriptionStatus {
        return subscriptionsPreferences.privacyPlanInfo
    }

    /**
     * Fetches Stripe plans after obtaining a token. The side effects in doOnSuccess run before the
     * subscribe callbacks, so stripePlansAreEmpty and stripeSub are already updated when the
     * success lambda runs.
     */
    fun checkActiveStripePlans() {
        Log.e("getUserPlans", "checkActivePlans")
        val call = checkStripe().doOnSuccess {
            stripePlansAreEmpty = it.subscriptions.filter {
                // Stripe counts four statuses as live ("active", "trialing", "trial", "past_due"),
                // while checkActivePlans accepts only "active" and "trialing".
                it.status in listOf("active", "trialing", "trial", "past_due")
            }.isEmpty()
            if (!stripePlansAreEmpty) {
                val lastplan = it.subscriptions.filter {
                    it.status in listOf("active", "trial", "trialing", "past_due")
                }.sortedBy {
                    it.updatedAt
                }
                // Serializes element 0 after an ascending sort by updatedAt, so the entry with the
                // smallest updatedAt is the one stored as JSON.
                stripeSub = Gson().toJson(lastplan[0])
            } else {
                // An empty string marks the case where no Stripe subscription has a live status.
                stripeSub = ""
            }

        }.doOnError {
            Timber.d(it.toString())
        }

        call.subscribe({ plans ->
            if (plans.subscriptions.isNotEmpty()) {
                val lastplan = plans.subscriptions.sortedBy {
                    it.updatedAt
                }
            } else {
                Timber.d("subscription status ${plans.status}")
            }
        }, { t ->
            Timber.e(t)
        })
    }

    fun getPlanRedirect() = subscriptionsPreferences.getPlanRedirect()

    fun setPlanRedirect(value: Int) {
        subscriptionsPreferences.setPlanRedirect(value)
    }

    fun getCurPlanId(): String {
        return subscriptionsPreferences.getPlanId()
    }

    fun fetchPlanGroup(): Int {
        return subscriptionsPreferences.planGroup
    }

    /**
     * Exchanges the installation id for a token, then loads the subscriptions for the email. Any
     * error in either step falls through to onErrorReturn, which builds the result from stored
     * state instead, so the Single never ends in an error from these calls.
     */
    fun hasActiveSubscription(email: String): Single<SubscriptionsDifference> {
        return authInteractor.getToken("android_id", appDataRepository.getInstallationId())
            .flatMap { token ->
                subscriptionGateway.getSubscriptions(email)
                    .map { response ->
                        if (!response.hasInvalidSubscription) {
                            // Only a response without invalid subscriptions saves the email and
                            // clears the free-trial flag and its timestamp (reset to 0).
                            appDataRepository.setUserEmail(email)
                            appDataRepository.isFreeTrialInProgress(false)
                            appDataRepository.setIsFreeTrialInProgressTimestamp(0L)
                        }
                        // The difference has to be computed before handleSubscriptionsResponse
                        // writes the new plan info to preferences; in the other order the old and
                        // new values would be identical.
                        val result = calculateSubscriptionsDifference(response)
                        handleSubscriptionsResponse(response, result)
                        result
                    }
            }.onErrorReturn { e ->
                appDataRepository.setUserEmail(email)
                // With no server data, the stored spam and privacy statuses are used as both the
                // old and the new values. The result is therefore "invalid" only when both stored
                // plans are Inactive.
                val result = Subscriptions(
                    hasInvalidSubscription = subscriptionsPreferences.spamPlanInfo is SubscriptionStatus.Inactive && subscriptionsPreferences.privacyPlanInfo is SubscriptionStatus.Inactive,
                    spamSubscription = subscriptionsPreferences.spamPlanInfo,
                    privacySubscription = subscriptionsPreferences.privacyPlanInfo,
                ).let { calculateSubscriptionsDifference(it) }

                handleSubscriptionsResponse(
                    Subscriptions(
                        hasInvalidSubscription = subscriptionsPreferences.spamPlanInfo is SubscriptionStatus.Inactive && subscriptionsPreferences.privacyPlanInfo is SubscriptionStatus.Inactive,
                        spamSubscription = subscriptionsPreferences.spamPlanInfo,
                        privacySubscription = subscriptionsPreferences.privacyPlanInfo,
                    ),
                    result,
                )

                // The email is saved here regardless of the stored status, unlike the success
                // path.
                return@onErrorReturn result
            }

    }

    /**
     * Stores the fetched token in preferences before requesting plans, so getToken returns it from
     * then on. checkStripe fetches a token but does not store it.
     */
    fun checkPlans(): Single<SubscriptionPlansResponse> {
        val token = authInteractor.getToken("android_id", appDataRepository.getInstallationId()).flatMap {
            subscriptionsPreferences.token = it
            subscriptionGateway.getPlans().map { it }
        }
        return token
    }

    private fun checkStripe(): Single<SubscriptionPlansResponse> {
        val token = authInteractor.getToken("android_id", appDataRepository.getInstallationId()).flatMap {
            subscriptionGateway.getStripePlans().map { it }
        }
        return token
    }

    /**
     * Does nothing without a stored email. When a subscription is found inactive, the email is
     * cleared below, so later calls stop at this check until an email is set again.
     */
    fun checkSubscription() {
        val email = appDataRepository.getUserEmail()
        if (email.isEmpty()) return
        checkActivePlans()
        checkStripe()
        // The request runs on the IO scheduler. The callbacks below run on whatever thread
        // delivers the result.
        val hasActiveSubscriptionRequest = hasActiveSubscription(email).subscribeOn(Schedulers.io())
        hasActiveSubscriptionRequest.subscribe({ subscriptionStatus ->
            if (subscriptionStatus.hasActiveSubscription) {
                Timber.d("subscription active for $email")
                // Records when the subscription was last confirmed. Plans are then fetched a
                // second time, after the status has been confirmed.
                appDataRepository.setLastTimeSubscriptionWasConfirmedMillis(System.currentTimeMillis())
                appDataRepository.getShouldBlockNotifications()
                checkActivePlans()
            } else {
                Timber.d("subscription non-active for $email")
                // For an inactive subscription, the user is marked inactive and the email is
                // cleared. The blocker-off event is posted on the bus and the VPN is disconnected.
                subscriptionsPreferences.isUserSubscriptionActive = false
                appDataRepository.setUserEmail("")
                MessageEventBus.send(BlockerStateChangeEvent(false))
                vpnInteractor.disconnectVpn()
            }
        }, { t ->
            Timber.e(t)
        })
    }

    /**
     * Refreshes Google Play plan state. doOnSuccess sets summary flags and the stored latest-plan
     * JSON, then the subscribe callback records each plan and the plan group.
     */
    fun checkActivePlans() {
        Log.e("getUserPlans", "checkActivePlans")
        val call = checkPlans().doOnSuccess {
            plansAreEmpty =
                it.subscriptions.filter { it.status == "active" || it.status == "trialing" }.isEmpty()
            // With no active or trialing plan, the stored plan id is cleared. The plan redirect is
            // reset to 0 only if either stored plan status is cancelled.
            if (plansAreEmpty) {
                subscriptionsPreferences.setPlanId("")
                if (subscriptionsPreferences.spamPlanInfo.isCancelled() ||
                    subscriptionsPreferences.privacyPlanInfo.isCancelled()
                ) setPlanRedirect(0)
            }

            // isEverBought is true for any subscription in the response, whatever its status.
            // isTrialing requires at least one "trialing" entry.
            isEverBought = it.subscriptions.isNotEmpty()
            isTrialing = it.subscriptions.filter { it.status == "trialing" }.isNotEmpty()
            if (!plansAreEmpty) {
                val lastplan =
                    it.subscriptions.filter { it.status == "active" || it.status == "trialing" }
                        .sortedBy { it.updatedAt }
                val json = Gson().toJson(lastplan[0])
                androidSub = json

                // Identity comparison: only reads the flag, nothing is stored
                if (lastplan[0].planId === "retain.spam.shield.monthly") {
                    fromRetain
                }


            } else {
                androidSub = ""
            }
        }.doOnError {
            Timber.d(it.toString())
        }

        call.subscribe({ plans ->
            if (plans.subscriptions.isNotEmpty()) {
                val sortedPlans = plans.subscriptions.sortedBy {
                    it.updatedAt
                }
                // Plans are visited in ascending updatedAt order, so setPlanForCheck and setPlanId
                // end with the values from the last matching plan in that order.
                sortedPlans.forEach {
                    it.planId?.let { planId ->
                        subscriptionsPreferences.setPlan(planId, it.status == "active" || it.status == "trialing")
                        // A null subscriptionBasePlan list is stored as an empty string.
                        subscriptionsPreferences.setPlanForCheck(it.subscriptionBasePlan?.first() ?: "")
                        if (it.status == "active" || it.status == "trialing") {
                            subscriptionsPreferences.setTimespamp()
                            subscriptionsPreferences.setPlanId(it.subscriptionBasePlan?.first() ?: "")
                            when {
                                // "ss-ps" must be tested first because it contains both "ps" and
                                // "ss". For example, an id with "ss-ps" gives group 1, one with
                                // "ps" but not "ss-ps" gives 2, and one with only "ss" gives 3. An
                                // id with none of these leaves planGroup unchanged.
                                planId.contains("ss-ps") -> {
                                    subscriptionsPreferences.planGroup = 1
                                }

                                planId.contains("ps") -> {
                                    subscriptionsPreferences.planGroup = 2
                                }

                                planId.contains("ss") -> {
                                    subscriptionsPreferences.planGroup = 3
                                }
                            }
                        }
                    }
                }
            } else {
                Timber.d("subscription status ${plans.status}")
            }
        }, { t ->
            Timber.e(t)
        })
    }

    fun hasPlan(id: String) = subscriptionsPreferences.getPlan(id)

    fun isPlanExist(planId: String) = subscriptionsPreferences.isPlanExist(planId)

    fun removePlanFromPrefs() = subscriptionsPreferences.removePlanFromPrefs()

    fun getOwndedId() = subscriptionsPreferences.getPlanId()

    fun getSubscriptionCheckingInterval(): Long {
        return appDataRepository.getSubscriptionIntervalInMinutes()
    }

    /**
     * Changing the interval also resets the last-confirmed time to now, so the new period is
     * counted from this call. The value is saved both in the repository and in the shared
     * companion field.
     */
    fun setSubscriptionCheckingInterval(intervalInMinutes: Long) {
        appDataRepository.setLastTimeSubscriptionWasConfirmedMillis(System.currentTimeMillis())
        appDataRepository.setSubscriptionIntervalInMinutes(intervalInMinutes)
        subscriptionCheckingIntervalInMinutes = intervalInMinutes
    }

    fun startPeriodicSubscriptionChecking() {
        periodicSubscriptionCheckingGateway.startPeriodicSubscriptionChecking()
    }

    fun stopPeriodicSubscriptionChecking() {
        periodicSubscriptionCheckingGateway.stopPeriodicSubscriptionChecking()
    }

    /**
     * An invalid response clears the token and marks the user inactive. It also stores the plan
     * statuses and turns off both the VPN and the notification blocker.
     */
    private fun handleSubscriptionsResponse(response: Subscriptions, result: SubscriptionsDifference) {
        if (response.hasInvalidSubscription) {
            subscriptionsPreferences.token = ""
            subscriptionsPreferences.isUserSubscriptionActive = false

            subscriptionsPreferences.privacyPlanInfo = response.privacySubscription
            subscriptionsPreferences.spamPlanInfo = response.spamSubscription

            settingsInteractor.setVpnEnabled(false)
            settingsInteractor.setNotificationBlockerEnabled(false)
        } else {
            subscriptionsPreferences.isUserSubscriptionActive = true

            subscriptionsPreferences.privacyPlanInfo = response.privacySubscription
            subscriptionsPreferences.spamPlanInfo = response.spamSubscription

            // For a valid response, both features are turned off when everything is paused or
            // cancelled. Otherwise only a feature whose plan status changed is set, and an
            // unchanged plan leaves its feature as it was.
            if (response.areAllPaused || response.areAllCancelled) {
                settingsInteractor.setVpnEnabled(false)
                settingsInteractor.setNotificationBlockerEnabled(false)
            } else {
                if (result.privacyPlan.hasChanged) {
                    settingsInteractor.setVpnEnabled(result.privacyPlan.toBoolean())
                }
                if (result.spamPlan.hasChanged) {
                    settingsInteractor.setNotificationBlockerEnabled(result.spamPlan.toBoolean())
                }
            }
        }
    }

    /**
     * Reads the stored flags as the old values and the new response as the new values. For
     * example, a stored active privacy plan against an inactive new one gives a privacyPlan status
     * built from (true, false).
     */
    private fun calculateSubscriptionsDifference(newData: Subscriptions): SubscriptionsDifference {
        return SubscriptionsDifference(
            allPlansStatus = SubscriptionDiffStatus.fromValues(
                oldValue = subscriptionsPreferences.isUserSubscriptionActive,
                newValue = !newData.hasInvalidSubscription,
            ),
            privacyPlan = SubscriptionDiffStatus.fromValues(
                oldValue = subscriptionsPreferences.privacyPlanInfo.isActive(),
                newValue = newData.privacySubscription.isActive(),
            ),
            spamPlan = SubscriptionDiffStatus.fromValues(
                oldValue = subscriptionsPreferences.spamPlanInfo.isActive(),
                newValue = newData.spamSubscription.isActive(),
            ),
            hasActiveSubscription = !newData.hasInvalidSubscription,
            areAllPaused = newData.isAnyPaused,
        )
    }

    companion object {
        /**
         * A single value shared by all instances; it is overwritten in init and in
         * setSubscriptionCheckingInterval.
         */
        var subscriptionCheckingIntervalInMinutes = 720L
    }
}

/*
 * Exposes subscription, purchase and feature-toggle state to the settings screen by combining the
 * subscription, billing, settings and app-data sources. Plans come from the first non-empty
 * product list the billing client emits and are turned into PlanInfo rows. A purchase launches the
 * billing flow and then maps the client's verification stream to a result, refreshing subscription
 * data on success. Cancelling goes to the Stripe or Android backend request, and toggling the push
 * blocker updates settings, the repository and the event bus before recomputing the block-status
 * button. Most getters read their source again on every call instead of caching.
 */
package com.app.adTranquilityPro.settingsmain.ui.settings

import android.util.Base64
import android.util.Log

import androidx.lifecycle.ViewModel

import com.android.billingclient.api.BillingFlowParams
import com.app.adTranquilityPro.app.eventbus.MessageEventBus
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.app.ui.views.YouAreNotProtectedState
import com.app.adTranquilityPro.billing.api.request.CancelAndroidRequest
import com.app.adTranquilityPro.billing.api.request.CancelStripeRequest
import com.app.adTranquilityPro.billing.domain.AppBillingClient
import com.app.adTranquilityPro.billing.domain.BillingInteractor
import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.notificationblocker.domain.BlockerStateChangeEvent
import com.app.adTranquilityPro.settingsmain.domain.SettingsInteractor
import com.app.adTranquilityPro.subscriptions.db.SubscriptionsPreferences
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import com.app.adTranquilityPro.subscriptions.domain.Subscriptions
import com.app.adTranquilityPro.subscriptions.ui.plans.PlanInfo
import com.app.adTranquilityPro.subscriptions.ui.plans.PlanType
import com.app.adTranquilityPro.subscriptions.ui.plans.VerifyPurchaseData
import com.app.adTranquilityPro.subscriptions.ui.verify.ActiveSubscriptionsInfo

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.regex.Pattern

class CommonSettingsViewModel(
    val appDataRepository: AppDataRepository,
    private val settingsInteractor: SettingsInteractor,
    val billingClient: AppBillingClient,
    val subscriptionInteractor: SubscriptionInteractor,
    val billingInteractor: BillingInteractor,
    val subscriptionsPreferences: SubscriptionsPreferences,
) : ViewModel() {

    private val retainSkus = "retain.spam.shield.monthly"

    /**
     * Read from the repository on each access, so a changed email is picked up without recreating
     * the view model.
     */
    val userEmail get() = appDataRepository.getUserEmail()

    /**
     * Both getters delegate on every access and hold no copy of their own.
     */
    val stripeDt get() = subscriptionInteractor.stripeSub
    val androidDt get() = subscriptionInteractor.androidSub

    fun hasActiveSubscriptions(): Boolean {
        return subscriptionInteractor.isUserSubscriptionActive()
    }

    fun hasSpamPlan(): Boolean {
        return subscriptionInteractor.getSpamPlanInfo().isActive()
    }

    fun hasPrivacyPlan(): Boolean {
        return subscriptionInteractor.getPrivacyPlanInfo().isActive()
    }

    fun hasExceededVpn(): Boolean {
        return subscriptionInteractor.getPrivacyPlanInfo().isExceeded()
    }

    fun isPushBlockerEnabled() = settingsInteractor.isNotificationBlockerEnabled()

    /**
     * Reports the preferences' plansAreEmpty flag as stored.
     */
    fun isFromCF() = subscriptionsPreferences.plansAreEmpty

    fun isVpnEnabled() = settingsInteractor.isVpnEnabled()

    /**
     * A null subId sends nothing. Otherwise one CancelStripeRequest carrying the reason is passed
     * to the billing interactor.
     */
    fun cancelStripeSub(rsn: String, subId: String?) {
        subId?.let { CancelStripeRequest(rsn, it) }?.let { billingInteractor.cancelStripe(it) }
    }


    /**
     * Completes empty if the observable ends before any non-empty list arrives. Only the first
     * product is used, and its offer details must be non-null. A null there throws inside map and
     * reaches the subscriber as an error.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadPlans(): Maybe<List<PlanInfo>> = billingClient
        .getSubscriptionsObservable()
        .filter { it.isNotEmpty() }
        .take(1)
        .firstElement()
        .map { products ->
            val formatter = DecimalFormat("0.##")

            val offerDetails = products.first().subscriptionOfferDetails!!

            val info = mutableListOf<PlanInfo>()

            offerDetails.map { offerDetailsItem ->
                val period = PlanType.fromPeriod(offerDetailsItem.pricingPhases.pricingPhaseList[0].billingPeriod)
                // Micros to currency units, e.g. 9990000 becomes 9.99.
                val price = offerDetailsItem.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1000000.0
                val cycles = period.monthsNumber ?: period.weeksNumber

                // Weekly price of the paid offers, scaled to the period of this offer
                val savings: Number = offerDetails.filter { it.pricingPhases.pricingPhaseList[0].priceAmountMicros > 0L }
                    .run {
                        // Keeps overwriting, so it ends with the price of the last paid weekly
                        // (P1W) offer, or 0 when there is none.
                        var value = 0f
                        forEach {
                            value = if (it.pricingPhases.pricingPhaseList[0].billingPeriod == "P1W")
                                it.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1000000f
                            else value
                        }
                        value
                    }.let {
                        // Scales the weekly price to the offer's period. With weekly 2.50, a P1M
                        // offer gets 10.0, shown as "10", and a P1Y offer gets 120. Any other
                        // period, the weekly offer included, is multiplied by 1.25.
                        when (offerDetailsItem.pricingPhases.pricingPhaseList[0].billingPeriod) {
                            "P1M" -> it * 4
                            "P3M" -> it * 12
                            "P6M" -> it * 24
                            "P1Y" -> it * 48
                            else -> it * 1.25
                        }
                    }

                // The normalised id is what the existence check below and the proration estimate
                // compare against.
                val planType = transformPlanId(offerDetailsItem.basePlanId)

                info.add(
                    PlanInfo(
                        hasTrial = offerDetailsItem.pricingPhases.pricingPhaseList[0].priceAmountMicros == 0L,
                        totalPrice = price,
                        totalPriceWithoutDiscount = formatter.format(savings),
                        periodPrice = formatter.format(price),
                        type = period,
                        isPopular = period.isPopular(),
                        currencyCode = offerDetailsItem.pricingPhases.pricingPhaseList[0].priceCurrencyCode,
                        title = billingClient.getTitle(),
                        basePlanId = planType,
                        offerToken = offerDetailsItem.offerToken,
                        details = products.first()
                    )
                )

            }

            // The first popular plan is moved to the middle. With three plans and the popular one
            // first, it is removed, leaving size 2, and reinserted at index 1.
            info.toMutableList().also { list ->
                list.firstOrNull { it.isPopular }?.let {
                    list.remove(it)
                    list.add(list.size / 2, it)
                }
            }.filter { it.details != null && !subscriptionInteractor.isPlanExist(it.basePlanId) || !subscriptionInteractor.isUserSubscriptionActive() }

        }

    private fun transformPlanId(planId: String): String {
        // The whole id must match. The number comes first, then optional spam-, privacy- and
        // shield- parts in that order, then the frequency.
        val pattern = Pattern.compile("(\\d+)-(spam-)?(privacy-)?(shield-)?(weekly|monthly|yearly)")
        val matcher = pattern.matcher(planId)

        if (matcher.matches()) {
            val planNumber = matcher.group(1)
            val hasSpam = matcher.group(2)
            val hasPrivacy = matcher.group(3)
            val hasShield = matcher.group(4)
            val frequency = matcher.group(5)

            val resultBuilder = StringBuilder()

            // A prefix is added only together with shield. For example, 12-spam-shield-monthly
            // gives ss-monthly-12, 3-privacy-shield-yearly gives ps-yearly-3, and 1-spam-weekly
            // gives weekly-1.
            if (hasSpam != null && hasPrivacy != null && hasShield != null) {
                resultBuilder.append("ss-ps-")
            } else if (hasSpam != null && hasShield != null) {
                resultBuilder.append("ss-")
            } else if (hasPrivacy != null && hasShield != null) {
                resultBuilder.append("ps-")
            }

            resultBuilder.append(frequency.lowercase())
            resultBuilder.append("-$planNumber")

            return resultBuilder.toString()
        }

        // Non-matching ids come back as this literal text rather than as null or an exception, so
        // callers see it as a plan id.
        return "Invalid input format"
    }

    fun cancelAndroidSub(rsn: String, onComplete: () -> Unit) {
        // The request is built inside the callback, so latestSku and oldToken are read at that
        // moment. The plan is removed from the preferences right after the request is handed over,
        // without waiting for onComplete.
        billingClient.getLatestToken {
            val request = CancelAndroidRequest(
                reason = rsn,
                subscriptionId = subscriptionInteractor.latestSku,
                purchaseToken = subscriptionInteractor.oldToken,
                email = appDataRepository.getUserEmail()
            )
            billingInteractor.cancelAndroid(request, onComplete)
            subscriptionInteractor.removePlanFromPrefs()
        }
    }

    // Returns a BillingFlowParams.ProrationMode value for switching from the owned plan
    private fun estimateProrationMode(planInfo: PlanInfo): Int {
        // The owned id drops its last two dash parts for the description and uses the
        // second-to-last part as frequency. The target drops its first and last parts and uses the
        // last part as frequency. For a target of ss-ps-yearly-3 that gives ps-yearly and 3.
        val ownedPlanParts = subscriptionInteractor.getOwndedId().split("-")
        val targetPlanParts = planInfo.basePlanId.split("-")

        val ownedDescription = ownedPlanParts.dropLast(2).joinToString("-")
        val targetDescription = targetPlanParts.dropLast(1).drop(1).joinToString("-")

        val ownedFrequency = ownedPlanParts.dropLast(1).last()
        val targetFrequency = targetPlanParts.last()

        // The result is 3 when the descriptions are equal and 5 otherwise.
        return if (ownedDescription == targetDescription) {
            comparePlans(ownedFrequency, targetFrequency)
            3
        } else {
            5
        }
    }

    /**
     * True only for moves to a longer period: weekly to monthly or yearly, and monthly to yearly.
     * Any other owned frequency yields false.
     */
    private fun comparePlans(ownedFrequency: String, targetFrequency: String): Boolean {
        return when (ownedFrequency) {
            "weekly" -> targetFrequency == "monthly" || targetFrequency == "yearly"
            "monthly" -> targetFrequency == "yearly"
            else -> false
        }
    }

    private fun encode(text: String): String {
        val charset: Charset = Charset.forName("UTF-8")
        // Base64 of the UTF-8 bytes, used below as the account id attached to the purchase.
        val encodedBytes = Base64.encodeToString(text.toByteArray(charset), Base64.DEFAULT)
        return encodedBytes
    }

    fun buyPlan(
        info: PlanInfo,
    ): Flowable<VerifyPurchaseData> {
        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(info.details ?: return Flowable.just(VerifyPurchaseData.Other(PurchaseStatus.Unknown)))
                    .setOfferToken(info.offerToken)
                    .build()
            )

        val billingFlowParams =
            if (subscriptionInteractor.plansAreEmpty) {
                BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(encode(appDataRepository.getUserEmail()))
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
            } else {
                Log.e("getUserPlans renew", "ok")
                BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(encode(appDataRepository.getUserEmail()))
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(subscriptionInteractor.oldToken)
                            .setReplaceProrationMode(estimateProrationMode(info))
                            .build()
                    )
                    .build()
            }

        // Runs when buyPlan is called, not when the returned Flowable is subscribed. Subscribing
        // later may miss verification results if the client's observable does not replay them.
        billingClient.launchBillingFlow(billingFlowParams)

        // Each verification status maps to exactly one VerifyPurchaseData. A success first waits
        // for the active-subscription lookup, then reads both plan infos fresh. Anything else is
        // wrapped as Other.
        return billingClient.getVerifyPurchaseObservable().flatMap { status ->
            if (status is PurchaseStatus.Success)
                subscriptionInteractor.hasActiveSubscription(appDataRepository.getUserEmail())
                    .map {
                        ActiveSubscriptionsInfo(
                            subscriptionInteractor.getPrivacyPlanInfo(),
                            subscriptionInteractor.getSpamPlanInfo()
                        )
                    }
                    .map<VerifyPurchaseData> { activeSubscriptionsInfo ->
                        VerifyPurchaseData.Success(
                            status = status,
                            activeSubscriptionsInfo
                        )
                    }
                    .toFlowable()
            else
                Flowable.just(VerifyPurchaseData.Other(status))
        }
    }

    fun queryRetain() {
        billingClient.querySkuOfRetain(
            retainSkus
        )
    }

    /**
     * Plan infos are re-read on every feature-state emission. The branches are checked in order
     * and the first match wins.
     */
    fun listenToYouAreNotProtectedState(): Flowable<YouAreNotProtectedState> =
        settingsInteractor.getFeaturesStateFlowable().map { state ->
            val privacyPlanInfo = subscriptionInteractor.getPrivacyPlanInfo()
            val spamPlanInfo = subscriptionInteractor.getSpamPlanInfo()

            when {
                !state.isPushBlockerSettingEnabled() &&
                        spamPlanInfo.isActive() &&
                        state.isVpnSettingEnabled() -> YouAreNotProtectedState.SSDisabled

                state.isPushBlockerSettingEnabled() &&
                        !state.isVpnSettingEnabled() &&
                        privacyPlanInfo.isActive() -> YouAreNotProtectedState.PSDisabled

                state.isPushBlockerSettingEnabled() &&
                        !state.isVpnSettingEnabled() &&
                        privacyPlanInfo.isExceeded() -> YouAreNotProtectedState.PSExceeded

                // For example, push blocker off, VPN off and both plans active skip the first
                // three branches and land here.
                !state.isPushBlockerSettingEnabled() &&
                        spamPlanInfo.isActive() &&
                        !state.isVpnSettingEnabled() &&
                        privacyPlanInfo.isActive() -> YouAreNotProtectedState.AllPlansDisabled

                !state.isPushBlockerSettingEnabled() &&
                        spamPlanInfo.isActive() &&
                        !privacyPlanInfo.isActive() -> YouAreNotProtectedState.AllPlansDisabled

                // Covers an inactive spam plan while the VPN is off and the privacy plan is
                // active. Everything left over hides the banner.
                !spamPlanInfo.isActive() &&
                        !state.isVpnSettingEnabled() &&
                        privacyPlanInfo.isActive() -> YouAreNotProtectedState.AllPlansDisabled

                else -> YouAreNotProtectedState.Hidden
            }
        }

    fun changePushBlockerStatus() {
        // The getter is read again after the write, so the repository, the event and the status
        // recompute all receive the new value.
        settingsInteractor.setNotificationBlockerEnabled(!isPushBlockerEnabled())
        appDataRepository.setShouldBlockNotifications(isPushBlockerEnabled())
        MessageEventBus.send(BlockerStateChangeEvent(isPushBlockerEnabled()))
        onFeaturesStatusChanged()
    }

    fun getSubscriptionsStatus(): Single<Subscriptions> =
        Single.fromCallable {
            Subscriptions(
                hasInvalidSubscription = !subscriptionInteractor.isUserSubscriptionActive(),
                spamSubscription = subscriptionInteractor.getSpamPlanInfo(),
                privacySubscription = subscriptionInteractor.getPrivacyPlanInfo()
            )
        }

    fun onFeaturesStatusChanged() {
        // Runs before the plan checks below. If neither branch matches, the button keeps its
        // previous enabled state.
        subscriptionInteractor.checkSubscription()
        when {
            (subscriptionInteractor.getPrivacyPlanInfo().isActive() && isVpnEnabled()) || (subscriptionInteractor.getSpamPlanInfo()
                .isActive() && isPushBlockerEnabled()) -> {
                appDataRepository.setBlockStatusButtonEnabled(true)
            }

            settingsInteractor.getAreAllFeaturesDisabled() -> {
                appDataRepository.setBlockStatusButtonEnabled(false)
            }
        }
    }
}

/*
 * Turns Google Play subscription offers into PlanInfo items for a plans screen, starts purchases
 * and picks how a new plan replaces an owned one. loadPlans takes the first non-empty product list
 * from AppBillingClient and maps each offer to a PlanInfo with a normalized plan id. It moves the
 * popular plan to the middle and drops plans the user already holds. buyPlan builds
 * BillingFlowParams with the Base64 user email as account id, plus update params from
 * estimateProrationMode when the user already has plans. It then routes the verify stream through
 * BuyPlanVerifier. Most other members delegate to SubscriptionInteractor.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.BillingFlowParams
import com.app.adTranquilityPro.app.repository.AppDataRepository
import com.app.adTranquilityPro.billing.domain.AppBillingClient
import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.subscriptions.domain.SubscriptionInteractor
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.regex.Pattern

class PlansViewModel(
    val billingClient: AppBillingClient,
    internal val subscriptionsInteractor: SubscriptionInteractor,
    internal val appDataRepository: AppDataRepository,
) : ViewModel() {

    /**
     * The interactor is asked to check active plans only for users who have bought before.
     */
    fun checkActivePlans(){
        if (subscriptionsInteractor.isEverBought){
            subscriptionsInteractor.checkActivePlans()
        }
    }
    fun loadPlans(): Maybe<List<PlanInfo>> {
        // Emits at most once, for the first non-empty list, and completes empty if the stream ends
        // before one arrives; only the first product's offers are used.
        return billingClient.getSubscriptionsObservable()
            .filter { skuList -> skuList.isNotEmpty() }.take(1).firstElement().map { skus ->
                val df = DecimalFormat("0.##")
                // Requires the first product to carry subscription offer details; if they are null
                // the mapping throws and the Maybe ends with an error.
                val subsDetails = skus.first().subscriptionOfferDetails!!
                val plans= subsDetails.map {
                    // The type comes from the first pricing phase, so for a trial offer it is the
                    // free phase's period.
                    val type = PlanType.fromPeriod(
                        it.pricingPhases.pricingPhaseList[0].billingPeriod
                    )

                    // Micros become units, e.g. 4990000 gives 4.99.
                    val price = it.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1000000.0

                    // Price of the last paid weekly offer, 0 if there is none
                    val weeklyPrice = subsDetails
                        .filter { it.pricingPhases.pricingPhaseList[0].priceAmountMicros > 0 }
                        .lastOrNull { it.pricingPhases.pricingPhaseList[0].billingPeriod == "P1W" }
                        ?.let { it.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1000000f } ?: 0f

                    val transformed = transformPlanId(it.basePlanId)
                    // A zero-priced first phase marks the offer as a trial.
                    val free = it.pricingPhases.pricingPhaseList[0].priceAmountMicros == 0L
                    // Estimates an undiscounted price from the weekly price times weeks; with a
                    // weekly price of 2.5, P1M gives 10 and P1Y gives 120, while P1W or any other
                    // period gives 3.125, formatted as "3.13".
                    val perweek = when (it.pricingPhases.pricingPhaseList[0].billingPeriod) {
                        "P1M"   -> weeklyPrice * 4
                        "P3M"   -> weeklyPrice * 12
                        "P6M"   -> weeklyPrice * 24
                        "P1Y"   -> weeklyPrice * 48
                        else    -> weeklyPrice * 1.25
                    }
                    PlanInfo(
                        hasTrial = free,
                        totalPrice = price,
                        totalPriceWithoutDiscount = df.format(perweek),
                        periodPrice = df.format(price),
                        type = type,
                        isPopular = type.isPopular(),
                        currencyCode = it.pricingPhases.pricingPhaseList[0].priceCurrencyCode,
                        title = billingClient.getTitle(),
                        basePlanId = transformed,
                        offerToken = it.offerToken,
                        details = skus.first()
                    )
                }.toMutableList()
                // Move the popular plan to the middle of the list
                plans.firstOrNull { it.isPopular }?.let {
                    // The popular plan is removed first, so the insert index is half of the
                    // remaining count; with 3 plans it lands at index 1.
                    plans.remove(it)
                    plans.add(plans.size / 2, it)
                }
                // Because && binds tighter than ||, every plan is kept when no subscription is
                // active; otherwise only plans with details whose id is not already held are kept.
                plans.filter {
                    it.details != null && !subscriptionsInteractor.isPlanExist(it.basePlanId)
                            || !subscriptionsInteractor.isUserSubscriptionActive()
                }
            }
    }

    /**
     * True when either the privacy or the spam plan is active.
     */
    val ifOneActive: Boolean get() = subscriptionsInteractor.getPrivacyPlanInfo().isActive() ||
            subscriptionsInteractor.getSpamPlanInfo().isActive()
    val planGroup: Int
        get() = subscriptionsInteractor.fetchPlanGroup()

    fun getPlanRedirect():Int{
        return subscriptionsInteractor.getPlanRedirect()
    }
    fun setPlanRedirect(redirect: Int) {
        subscriptionsInteractor.setPlanRedirect(redirect)
    }
    val ifTrialing: Boolean get() =  subscriptionsInteractor.isTrialing
    val ifEverBought: Boolean get() =  subscriptionsInteractor.isEverBought
    val plansAreEmpty: Boolean get() =  subscriptionsInteractor.plansAreEmpty
    val stripePlansAreEmpty: Boolean get() =  subscriptionsInteractor.stripePlansAreEmpty

    /**
     * Matches the whole id, e.g. "30-spam-privacy-shield-monthly" becomes "ss-ps-monthly-30",
     * "7-spam-shield-weekly" becomes "ss-weekly-7" and "365-yearly" becomes "yearly-365". A spam
     * or privacy part without shield adds no prefix. Ids that do not match yield "Invalid input
     * format".
     */
    private fun transformPlanId(planId: String): String {
        // Define the regex pattern to extract relevant components
        val pattern = "(\\d+)-(spam-)?(privacy-)?(shield-)?(weekly|monthly|yearly)"
        val regex = Pattern.compile(pattern)

        // Match the regex pattern on the basePlanId
        val matcher = regex.matcher(planId)
        if (matcher.matches()) {
            // Extract the components
            val days = matcher.group(1)
            val hasSpam = matcher.group(2) != null
            val hasPrivacy = matcher.group(3) != null
            val hasShield = matcher.group(4) != null
            val phase = matcher.group(5)

            // Build the transformed ID
            val transformedId = StringBuilder()

            if (hasSpam && hasPrivacy && hasShield) {
                transformedId.append("ss-ps-")
            } else if (hasSpam && hasShield) {
                transformedId.append("ss-")
            } else if (hasPrivacy && hasShield) {
                transformedId.append("ps-")
            }

            // Group 5 is not optional in the pattern, so it is non-null after a match.
            transformedId.append(phase!!.lowercase())
            transformedId.append("-$days")

            return transformedId.toString()
        }

        // Return an error message if the basePlanId does not match the expected pattern
        return "Invalid input format"
    }

    /**
     * Returns the UTF-8 bytes of value as Base64 using the DEFAULT flags.
     */
    private fun encode(value: String): String {
        val charset = Charset.forName("UTF-8")
        val encodedBytes = value.toByteArray(charset)
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT)
    }

    fun buyPlan(
        planInfo: PlanInfo
    ): Flowable<VerifyPurchaseData> {
        // Holds at most one entry, for the plan's own product and offer token.
        val products = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        planInfo.details?.let { details ->
            products.add(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                    .setOfferToken(planInfo.offerToken).build()
            )

            // With no existing plans this is a fresh purchase; otherwise the purchase replaces the
            // subscription held under oldToken, using the mode from estimateProrationMode.
            val params = if (subscriptionsInteractor.plansAreEmpty) BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(encode(appDataRepository.getUserEmail()))
                .setProductDetailsParamsList(products).build() else {
                Log.e("getUserPlans renew", "ok")
                BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(encode(appDataRepository.getUserEmail()))
                    .setProductDetailsParamsList(products)
                    .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(subscriptionsInteractor.oldToken)
                            .setSubscriptionReplacementMode(estimateProrationMode(planInfo)).build()
                    ).build()
            }
            // The flow is launched before the verify stream is returned, and each result is passed
            // to BuyPlanVerifier, which receives this view model.
            billingClient.launchBillingFlow(params)
            return billingClient.getVerifyPurchaseObservable().flatMap(
                BuyPlanVerifier(
                    this
                )
            )
        }
        // Plans without product details never open the billing flow and get Unknown at once.
        return Flowable.just(VerifyPurchaseData.Other(PurchaseStatus.Unknown))
    }
    fun getLatestToken(onResponse: () -> Unit) {
        billingClient.getLatestToken(onResponse)
    }


    fun estimateProrationMode(planInfo: PlanInfo): Int{
        // Traced on "ss-weekly-7": product is "ss" and period is "weekly". For a buying id
        // "ss-monthly-30", baseProduct is "monthly" and basePeriod is "30".
        val owned = subscriptionsInteractor.getOwndedId().split("-")
        val buying = planInfo.basePlanId.split("-")
        val product = owned.dropLast(2).joinToString("-")
        val baseProduct = buying.dropLast(1).drop(1).joinToString("-")
        val period = owned.dropLast(1).lastOrNull()
        val basePeriod = buying.lastOrNull()
        // period is null when the owned id has no hyphen; split always returns at least one
        // element, so basePeriod gets a value.
        if (period == null || basePeriod == null) {
            Log.e("tagDebug", "list are empty $period, $basePeriod, ${owned.size}, ${buying.size}, $product, $baseProduct")
            return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
        }
        else if (product == baseProduct) {
            comparePlans(period, basePeriod)
            // When the products match, the replacement uses WITHOUT_PRORATION regardless of the
            // periods.
            return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
        } else {
            // Different products use CHARGE_FULL_PRICE.
            return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
        }
    }

    /**
     * Returns true only when the buying period is longer: weekly to monthly or yearly, or monthly
     * to yearly; every other pair, including unknown strings, gives false.
     */
    private fun comparePlans(ownedPeriod: String, buyingPeriod: String): Boolean {
        return when (ownedPeriod) {
            "weekly" -> {
                when (buyingPeriod) {
                    "monthly", "yearly" -> true
                    else -> false
                }
            }
            "monthly" -> {
                when (buyingPeriod) {
                    "yearly" -> true
                    else -> false
                }
            }
            "yearly" -> false
            else -> false
        }
    }
}

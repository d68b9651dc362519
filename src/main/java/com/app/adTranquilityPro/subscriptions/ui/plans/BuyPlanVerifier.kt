package com.app.adTranquilityPro.subscriptions.ui.plans

import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.subscriptions.ui.verify.ActiveSubscriptionsInfo
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

/**
 * After a successful purchase, asks the backend again for the user's plans and emits them as
 * Success; any other status is passed on as Other.
 */
class BuyPlanVerifier(
    private val viewModel: PlansViewModel
) : Function<PurchaseStatus, Publisher<VerifyPurchaseData>> {

    override fun apply(status: PurchaseStatus): Publisher<VerifyPurchaseData> {
        if (status !is PurchaseStatus.Success) return Flowable.just(VerifyPurchaseData.Other(status))
        val interactor = viewModel.subscriptionsInteractor
        return interactor.hasActiveSubscription(viewModel.appDataRepository.getUserEmail())
            .map<VerifyPurchaseData> {
                VerifyPurchaseData.Success(
                    status,
                    ActiveSubscriptionsInfo(interactor.getPrivacyPlanInfo(), interactor.getSpamPlanInfo())
                )
            }
            .toFlowable()
    }
}

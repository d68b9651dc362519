package com.app.adTranquilityPro.subscriptions.ui.plans

import com.app.adTranquilityPro.billing.domain.PurchaseStatus
import com.app.adTranquilityPro.subscriptions.ui.verify.ActiveSubscriptionsInfo

/**
 * The result of buying a plan: Success once the purchase is verified, with the plans the backend
 * then reports; Other with any other purchase status.
 */
sealed class VerifyPurchaseData {
    data class Success(val status: PurchaseStatus, val info: ActiveSubscriptionsInfo) : VerifyPurchaseData()
    data class Other(val status: PurchaseStatus) : VerifyPurchaseData()
}

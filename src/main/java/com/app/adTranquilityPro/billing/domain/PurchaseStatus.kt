package com.app.adTranquilityPro.billing.domain

/**
 * The outcome of one purchase flow: Success once the purchase is paid and verified, Failed when it
 * was cancelled, refused or not verified, Unknown when no flow could be started. Not sealed: callers
 * react to one status in a `when` without listing the others.
 */
abstract class PurchaseStatus {
    object Success : PurchaseStatus()
    object Failed : PurchaseStatus()
    object Unknown : PurchaseStatus()
}

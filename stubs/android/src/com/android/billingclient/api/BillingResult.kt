// Stand-in for Google Play Billing (com.android.billingclient:billing), a billing service that
// cannot run here: only the members the app calls. Products come from res/raw/billing_products.json;
// every purchase answers unpaid (USER_CANCELED) unless a test calls BillingStandIn.setNextPurchasePaid().
package com.android.billingclient.api

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

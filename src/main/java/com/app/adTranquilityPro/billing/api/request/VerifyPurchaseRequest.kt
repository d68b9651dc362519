package com.app.adTranquilityPro.billing.api.request

/**
 * Gson body of verify-purchases; the property names are the JSON keys. Null values are left out.
 */
data class VerifyPurchaseRequest(
    val deviceId: String,
    val LAT: String,
    val OSE: String,
    val TA: String,
    val country: String,
    val OSEV: String,
    val OV: String,
    val LOCALE: String,
    val DM: String,
    val REFERRER: String?,
    val REFERRER_CLICK_TIMESTAMP_SECONDS: Long?,
    val INSTALL_BEGIN_TIMESTAMP_SECONDS: Long?,
    val USER_EMAIL: String,
    val purchases: List<PurchaseObject>
)

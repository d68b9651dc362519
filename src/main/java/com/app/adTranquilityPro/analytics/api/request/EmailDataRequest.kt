/*
 * Review email payload that RestEmailDataApi serializes with Gson and posts; the rating is a
 * Float.
 */
package com.app.adTranquilityPro.analytics.api.request

data class EmailDataRequest(
    val email: String,
    val ticketId : String,
    val appVersion : String,
    val model: String,
    val osVersion : String,
    val feedback : String,
    val rating: Float,
    val operatingSystem: String
)

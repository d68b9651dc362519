/*
 * Support email payload posted by sendSupport; free-text content replaces feedback and rating.
 */
package com.app.adTranquilityPro.analytics.api.request

data class EmailSupportRequest(
    val email: String,
    val ticketId : String,
    val appVersion : String,
    val model: String,
    val osVersion : String,
    val content : String,
    val operatingSystem: String
)

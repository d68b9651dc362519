/*
 * Source of the current time as a Long in epoch milliseconds.
 */
package com.app.adTranquilityPro.analytics.api

interface WorldTimeApi {
    fun getWorldTime() : Long
}

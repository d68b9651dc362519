/*
 * Maps a billing period string to a fixed set of plan lengths, each carrying a month count or a
 * week count.
 */
package com.app.adTranquilityPro.subscriptions.ui.plans

sealed class PlanType(val monthsNumber: Int?, val weeksNumber: Int?) {

    object PerWeek: PlanType(null, 1)
    object PerMonth: PlanType(1, null)
    object PerThreeMonths: PlanType(3, null)
    object PerYear: PlanType(12, null)
    object Unknown: PlanType(null, null)

    fun isPopular(): Boolean = this is PerMonth

    companion object {

        /**
         * Only these exact strings match. Anything else, such as "P6M", becomes Unknown, with both
         * counts null.
         */
        fun fromPeriod(period: String): PlanType {
            return when (period) {
                "P1W" -> PerWeek
                "P1M" -> PerMonth
                "P3M" -> PerThreeMonths
                "P1Y" -> PerYear
                else -> Unknown
            }
        }
    }
}

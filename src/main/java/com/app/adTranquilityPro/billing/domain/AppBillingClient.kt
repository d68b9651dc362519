package com.app.adTranquilityPro.billing.domain

/**
 * ISO 8601 durations, the format Play Billing uses for billing periods.
 */
internal const val MONTH_PLAN = "P1M"
internal const val THREE_MONTHS_PLAN = "P3M"
internal const val YEAR_PLAN = "P1Y"
internal const val WEEK_PLAN = "P1W"

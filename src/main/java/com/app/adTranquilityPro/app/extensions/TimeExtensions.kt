package com.app.adTranquilityPro.app.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats these epoch milliseconds with the given date pattern in the default locale and time
 * zone.
 */
fun Long.toReadableFormat(pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

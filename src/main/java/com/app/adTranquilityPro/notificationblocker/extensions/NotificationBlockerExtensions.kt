package com.app.adTranquilityPro.notificationblocker.extensions

import android.content.Context
import android.content.pm.PackageManager
import java.util.Calendar

/**
 * True when both times fall on the same calendar day in the default time zone.
 */
fun areDatesFromSameDay(firstTimeMillis: Long, secondTimeMillis: Long): Boolean {
    val first = Calendar.getInstance().apply { timeInMillis = firstTimeMillis }
    val second = Calendar.getInstance().apply { timeInMillis = secondTimeMillis }
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
}

/**
 * The label of the installed app with this package name; the package name itself when no such
 * app is installed.
 */
fun Context.getAppNameByPackage(packageName: String): String =
    try {
        packageManager.getApplicationLabel(
            packageManager.getApplicationInfo(packageName, 0)
        ).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

package com.app.adTranquilityPro.notificationblocker.ui

import android.content.pm.PackageManager
import android.widget.ImageView

/**
 * Shows the icon of the app with this package name, or the system's default app icon when no
 * such app is installed.
 */
fun setAppIconByPackage(imageView: ImageView, packageName: String) {
    val packageManager = imageView.context.packageManager
    try {
        imageView.setImageDrawable(packageManager.getApplicationIcon(packageName))
    } catch (e: PackageManager.NameNotFoundException) {
        imageView.setImageDrawable(packageManager.defaultActivityIcon)
    }
}

package com.app.adTranquilityPro.app.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.app.adTranquilityPro.R

fun Context.showToast(@StringRes messageRes: Int) {
    Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
}

/**
 * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
 */
fun Activity.hideKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = currentFocus ?: View(this)
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Dismisses the dialog fragment shown under this tag, if there is one.
 */
fun FragmentManager.hideDialogByTag(tag: String) {
    (findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
}

fun dpToPx(context: Context, dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

/**
 * True when this app is among the notification listeners the user has enabled.
 */
fun Context.hasNotificationBlockerPermission(): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)

/**
 * Opens an e-mail to support, with the app's version and the device filled in.
 */
fun Context.writeToSupport() {
    val versionName = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
    val details = getString(
        R.string.support_email_details,
        getString(R.string.app_name),
        versionName,
        Build.VERSION.RELEASE,
        Build.MANUFACTURER,
        Build.MODEL
    )
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject))
        .putExtra(Intent.EXTRA_TEXT, details)
    val chooser = Intent.createChooser(intent, getString(R.string.support_email_chooser))
    if (this !is Activity) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(chooser)
}

/**
 * The vendor auto-start settings screen, or null when this device has none.
 */
fun Context.createAutoStartSettingsIntent(): Intent? {
    val intent = Intent().setComponent(
        ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
    )
    return if (packageManager.resolveActivity(intent, 0) != null) intent else null
}

fun Context.canHandleAutoStart(): Boolean = createAutoStartSettingsIntent() != null

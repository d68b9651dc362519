/*
 * Stores app state in one private SharedPreferences file through getter/setter pairs, each pair
 * tied to a key constant in the companion object. Getters return a fixed default when a key has
 * never been written: false, 0, -1 or an empty string, depending on the key. Every setter writes
 * through the `commit` extension on the preferences object. Upgrade detection needs a call order:
 * `setWasUpgraded(false)` records the installed version code, and later `getWasUpgraded` calls
 * compare the stored code with the current one.
 */
package com.app.adTranquilityPro.app.db

import android.content.Context
import android.content.pm.PackageManager
import com.app.adTranquilityPro.app.extensions.commit
import timber.log.Timber

/**
 * The context opens the preferences file and is used again on each `versionCode` read to query the
 * package manager.
 */
class AppSharedPreferences(
    private val context: Context
) {
    companion object {
        /**
         * All keys share this one file. Renaming the file or any key string makes values already
         * stored under the old name unreadable.
         */
        private const val PREF_FILE_NAME = "com_app_adtranquilitypro_preferences"
        private const val PREF_WAS_UPGRADED = "was_upgraded"
        private const val PREF_INST_ID = "pref_installation_id"
        private const val PREF_KEY_IS_VPN_ENABLED = "pref_is_vpn_enabled"
        private const val PREF_LAST_CRASH_TIME = "pref_last_crash_time"
        private const val PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES = "PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES"
        private const val PREF_REGISTERED_TIME = "pref_registered_time"
        private const val USER_EMAIL = "user_email"
        private const val NOTIFY_EXCESS = "notify_excess"
        private const val SERVER_ID = "server_id"
        private const val SERVER_COUNTRY = "server_country"
        private const val NOTIFS_BLOCKED = "notifs_blocked"
        private const val FOREGROUND_SERVICE_WORKS = "foreground_service_works"
        private const val KEY_BLOCK_BUTTON_ENABLED = "key_block_button_enabled"
        private const val KEY_USER_RATED_APP = "key_user_rated_app"
        private const val KEY_USER_BAD_RATING = "key_user_bad_rating"
        private const val KEY_RATE_APP_DIALOG_TIMESTAMP = "key_rate_app_dialog_timestamp"
        private const val SUBSCRIPTION_PROMPT_MESSAGE_TIMESTAMP = "subscription_prompt_message_timestamp"
        private const val KEY_FREE_TRIAL_IN_PROGRESS = "key_free_trial_in_progress"
        private const val KEY_FREE_TRIAL_IN_PROGRESS_TIMESTAMP = "key_free_trial_in_progress_timestamp"
        private const val KEY_VPN_SETTING_ENABLED = "key_vpn_setting_enabled"
        private const val KEY_NOTIFICATION_BLOCKER_SETTING_ENABLED = "key_notification_blocker_setting_enabled"
    }

    /**
     * `MODE_PRIVATE` limits the file to this app. The preferences handle is fetched once per
     * instance and reused by every accessor.
     */
    private val preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * When nothing is stored, the default is 60 * 12 = 720 minutes, which is twelve hours.
     */
    fun getSubscriptionIntervalInMinutes() = preferences.getLong(PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES, 60 * 12)
    fun setSubscriptionIntervalInMinutes(intervalInMinutes: Long) {
        preferences.commit { putLong(PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES, intervalInMinutes) }
    }

    fun isVpnRunning() = preferences.getBoolean(PREF_KEY_IS_VPN_ENABLED, false)
    fun setVpnRunning(isVpnEnabled: Boolean) {
        preferences.commit { putBoolean(PREF_KEY_IS_VPN_ENABLED, isVpnEnabled) }
    }

    fun isBlockStatusButtonEnabled() = preferences.getBoolean(KEY_BLOCK_BUTTON_ENABLED, false)
    fun setBlockStatusButtonEnabled(isEnabled: Boolean) {
        preferences.commit { putBoolean(KEY_BLOCK_BUTTON_ENABLED, isEnabled) }
    }

    /**
     * A result of 0 means no confirmation time has been stored yet.
     */
    fun getLastTimeSubscriptionWasConfirmedMillis() = preferences.getLong(PREF_REGISTERED_TIME, 0)
    fun setLastTimeSubscriptionWasConfirmedMillis(timeInMilliseconds: Long) {
        preferences.commit { putLong(PREF_REGISTERED_TIME, timeInMilliseconds) }
    }

    /**
     * The platform's `getString` returns a nullable String, so the elvis operator makes the result
     * non-null. An empty string therefore stands for "not set".
     */
    fun getUserEmail() = preferences.getString(USER_EMAIL, "") ?: ""
    fun setUserEmail(userEmail: String) {
        preferences.commit { putString(USER_EMAIL, userEmail) }
    }

    fun getNotifsBlocked() = preferences.getLong(NOTIFS_BLOCKED, 0L)
    fun setNotifsBlocked(notifsBlocked: Long) {
        preferences.commit { putLong(NOTIFS_BLOCKED, notifsBlocked) }
    }

    fun getServerId() = preferences.getString(SERVER_ID, "") ?: ""
    fun setServerId(serverId: String) {
        preferences.commit { putString(SERVER_ID, serverId) }
    }

    fun getServerCountry() = preferences.getString(SERVER_COUNTRY, "") ?: ""
    fun setServerCountry(serverCountry: String) {
        preferences.commit { putString(SERVER_COUNTRY, serverCountry) }
    }

    fun getNotifyExcess() = preferences.getBoolean(NOTIFY_EXCESS, false)
    fun setNotifyExcess(notify: Boolean) {
        preferences.commit { putBoolean(NOTIFY_EXCESS, notify) }
    }

    fun getForegroundServiceWorks() = preferences.getBoolean(FOREGROUND_SERVICE_WORKS, false)
    fun setForegroundServiceWorks(works: Boolean) {
        preferences.commit { putBoolean(FOREGROUND_SERVICE_WORKS, works) }
    }

    /**
     * The stored version code differs from the installed one.
     */
    fun getWasUpgraded(): Boolean {
        // The sentinel -1 means no version code was ever recorded, which is treated as a fresh
        // install. For example, stored 41 with installed 42 gives true, and stored 42 with
        // installed 42 gives false.
        val valueFromDB = preferences.getInt(PREF_WAS_UPGRADED, -1)
        return if (valueFromDB == -1) { // app installed
            false
        } else valueFromDB != versionCode // app updated
    }

    fun setWasUpgraded(wasUpgraded: Boolean) {
        // Passing true writes nothing, so the previous stored code is kept and upgrade detection
        // keeps reporting true. Passing false records the current code, so later reads return
        // false until the installed code changes.
        if (!wasUpgraded) {
            preferences.commit { putInt(PREF_WAS_UPGRADED, versionCode) }
        }
    }

    /**
     * The version code is recomputed on every access. If the package lookup throws
     * `NameNotFoundException`, the error is logged and 0 is returned. In that case
     * `getWasUpgraded` would report true against any stored nonzero code.
     */
    private val versionCode: Int
        get() {
            var version = 0
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                version = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.e(e)
            }
            return version
        }

    fun getInstallationId() = preferences.getString(PREF_INST_ID, "") ?: ""
    fun setInstallationId(id: String) {
        preferences.commit { putString(PREF_INST_ID, id) }
    }

    /**
     * A result of -1 means no crash time has been recorded.
     */
    fun getLastCrashTimeInMilliseconds() = preferences.getLong(PREF_LAST_CRASH_TIME, -1)
    fun setLastCrashTimeInMilliseconds(time: Long) {
        preferences.commit { putLong(PREF_LAST_CRASH_TIME, time) }
    }

    fun isUserRatedApp() = preferences.getBoolean(KEY_USER_RATED_APP, false)
    fun setUserRatedApp(value: Boolean) {
        preferences.commit { putBoolean(KEY_USER_RATED_APP, value) }
    }

    fun getDidUserRateBad() = preferences.getBoolean(KEY_USER_BAD_RATING, false)
    fun setDidUserRateBad(value: Boolean) {
        preferences.commit { putBoolean(KEY_USER_BAD_RATING, value) }
    }

    /**
     * A result of -1 means no timestamp has been stored for the rate-app dialog.
     */
    fun getRateAppDialogTimestamp() = preferences.getLong(KEY_RATE_APP_DIALOG_TIMESTAMP, -1)
    fun setRateAppDialogTimestamp(timestamp: Long) {
        preferences.commit { putLong(KEY_RATE_APP_DIALOG_TIMESTAMP, timestamp) }
    }

    /**
     * As with the rate-app timestamp, -1 signals that no prompt time has been stored.
     */
    fun getSubscriptionPromptMessageTimestamp() = preferences.getLong(SUBSCRIPTION_PROMPT_MESSAGE_TIMESTAMP, -1)
    fun setSubscriptionPromptMessageTimestamp(timestamp: Long) {
        preferences.commit { putLong(SUBSCRIPTION_PROMPT_MESSAGE_TIMESTAMP, timestamp) }
    }

    /**
     * This class stores the flag but offers no reader for it, and the same holds for the timestamp
     * setter below.
     */
    fun setFreeTrialInProgress(inProgress: Boolean) {
        preferences.commit { putBoolean(KEY_FREE_TRIAL_IN_PROGRESS, inProgress) }
    }

    fun setFreeTrialInProgressTimestamp(timestamp: Long) {
        preferences.commit { putLong(KEY_FREE_TRIAL_IN_PROGRESS_TIMESTAMP, timestamp) }
    }

    /**
     * Both settings flags, this one and the notification-blocker flag below, read as false until
     * first written.
     */
    fun isVpnSettingEnabled() = preferences.getBoolean(KEY_VPN_SETTING_ENABLED, false)
    fun setVpnSettingEnabled(isEnabled: Boolean) {
        preferences.commit { putBoolean(KEY_VPN_SETTING_ENABLED, isEnabled) }
    }

    fun isNotificationBlockerSettingEnabled() =
        preferences.getBoolean(KEY_NOTIFICATION_BLOCKER_SETTING_ENABLED, false)
    fun setNotificationBlockerSettingEnabled(isEnabled: Boolean) {
        preferences.commit { putBoolean(KEY_NOTIFICATION_BLOCKER_SETTING_ENABLED, isEnabled) }
    }
}

/*
 * Exposes typed app settings backed by a FilePreferences store whose file lives in the app's
 * external cache directory and is serialized with the supplied Gson. Each property reads through
 * the store's get with a fallback value and writes through its set operator, so callers never
 * handle keys directly. Per-plan flags use the same store with the plan id as the key. The upgrade
 * flag compares a stored version number against the installed package's version code, which is
 * read from PackageManager on every access.
 */
package com.app.adTranquilityPro.app.db

import android.content.Context
import android.content.pm.PackageManager

import com.google.gson.Gson

import java.io.File

import timber.log.Timber

class AppFileSharedPreferences(
    gson: Gson,
    private val context: Context
) {

    /**
     * The store receives a lambda that builds the file under externalCacheDir, so the path is
     * resolved wherever FilePreferences invokes it; every property below shares this one store.
     */
    private val preferences: FilePreferences = FilePreferences(gson, context) {
        File(context.externalCacheDir, PREF_FILE_NAME)
    }

    var shouldBlockNotifications: Boolean
        get() = preferences[PREF_KEY_ENABLE, false]!!
        set(enabled) {
            preferences[PREF_KEY_ENABLE] = enabled
        }

    var isNotificationFilterEnabled: Boolean
        get() = preferences[KEY_WORDS_FILTER_ENABLED, false]!!
        set(enabled) {
            preferences[KEY_WORDS_FILTER_ENABLED] = enabled
        }

    /**
     * planId is used as the raw key, in the same key space as the constants below; an id that was
     * never set reads as false.
     */
    fun getPlan(planId: String): Boolean = preferences[planId, false]!!

    fun setPlan(planId: String, value: Boolean) {
        preferences[planId] = value
    }

    /**
     * When nothing is stored, the default is 12 * 60 = 720 minutes, i.e. 12 hours.
     */
    @Deprecated("Use AppSharedPreferences")
    var subscriptionIntervalInMinutes: Long
        get() = preferences[PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES, 12 * 60L]!!
        set(enabled) {
            preferences[PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES] = enabled
        }

    @Deprecated("Use AppSharedPreferences")
    var isVpnRunning: Boolean
        get() = preferences[PREF_KEY_IS_VPN_ENABLED, false]!!
        set(enabled) {
            preferences[PREF_KEY_IS_VPN_ENABLED] = enabled
        }

    @Deprecated("Use AppSharedPreferences")
    var isBlockStatusButtonEnabled: Boolean
        get() = preferences[KEY_BLOCK_BUTTON_ENABLED, false]!!
        set(enabled) {
            preferences[KEY_BLOCK_BUTTON_ENABLED] = enabled
        }

    @Deprecated("Use AppSharedPreferences")
    var lastTimeSubscriptionWasConfirmedMillis: Long
        get() = preferences[PREF_REGISTERED_TIME, 0L]!!
        set(enabled) {
            preferences[PREF_REGISTERED_TIME] = enabled
        }

    @Deprecated("Use AppSharedPreferences")
    var userEmail: String
        get() = preferences[USER_EMAIL, ""]!!
        set(email) {
            preferences[USER_EMAIL] = email
        }

    @Deprecated("Use AppSharedPreferences")
    var serverId: String
        get() = preferences[SERVER_ID, ""]!!
        set(serverId) {
            preferences[SERVER_ID] = serverId
        }

    @Deprecated("Use AppSharedPreferences")
    var notifyExcess: Boolean
        get() = preferences[NOTIFY_EXCESS, false]!!
        set(enabled) {
            preferences[NOTIFY_EXCESS] = enabled
        }

    @Deprecated("Use AppSharedPreferences")
    var foregroundServiceWorks: Boolean
        get() = preferences[FOREGROUND_SERVICE_WORKS, false]!!
        set(works) {
            preferences[FOREGROUND_SERVICE_WORKS] = works
        }

    /**
     * Reads true whenever the stored version differs from the current versionCode, including the
     * first run, where the default -1 is returned. Example: stored 41 and installed 42 gives true;
     * assigning false stores 42, so later reads give false until the next version change.
     */
    @Deprecated("Use AppSharedPreferences")
    var wasUpgraded: Boolean
        get() = preferences[PREF_WAS_UPGRADED, -1]!! != versionCode
        set(wasUpgraded) {
            // Assigning true writes nothing, so only false changes the stored state; a true
            // reading comes solely from a version mismatch.
            if (!wasUpgraded) {
                preferences[PREF_WAS_UPGRADED] = versionCode
            }
        }

    @Deprecated("Use AppSharedPreferences")
    var installationId: String
        get() = preferences[PREF_INST_ID, ""]!!
        set(installationId) {
            preferences[PREF_INST_ID] = installationId
        }

    /**
     * Reads -1 until a time has been written.
     */
    @Deprecated("Use AppSharedPreferences")
    var lastCrashTimeInMilliseconds: Long
        get() = preferences[PREF_LAST_CRASH_TIME, -1L]!!
        set(value) {
            preferences[PREF_LAST_CRASH_TIME] = value
        }

    /**
     * Tracks whether the notification service is working
     */
    var notificationServiceState: Int
        get() = preferences[PREF_KEY_NOTIFICATION_SERVICE_STATE, NOTIFICATION_SERVICE_UNDEFINED]!!
        set(value) {
            preferences[PREF_KEY_NOTIFICATION_SERVICE_STATE] = value
        }

    var notifsBlocked: Long
        get() = preferences[NOTIFS_BLOCKED, 0L]!!
        set(value) {
            preferences[NOTIFS_BLOCKED] = value
        }

    /**
     * Looked up on each read; if the package cannot be found, it logs via Timber and falls back to
     * 0, which still differs from the -1 default above.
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

    companion object {
        /**
         * Base name of the file created under externalCacheDir; renaming it or any key below
         * leaves values that were already saved unreachable.
         */
        private const val PREF_FILE_NAME = "com_app_adtranquilitypro_preferences"

        private const val PREF_KEY_ENABLE = "pref_block_notification"
        private const val PREF_KEY_IS_VPN_ENABLED = "pref_is_vpn_enabled"
        private const val PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES = "PREF_DEBUG_SUBSCRIPTION_INTERVAL_MINUTES"
        private const val KEY_BLOCK_BUTTON_ENABLED = "key_block_button_enabled"
        private const val KEY_WORDS_FILTER_ENABLED = "key_words_filter_enabled"
        private const val PREF_REGISTERED_TIME = "pref_registered_time"
        private const val USER_EMAIL = "user_email"
        private const val SERVER_ID = "server_id"
        private const val NOTIFY_EXCESS = "notify_excess"
        private const val FOREGROUND_SERVICE_WORKS = "foreground_service_works"
        private const val PREF_WAS_UPGRADED = "was_upgraded"
        private const val PREF_INST_ID = "pref_installation_id"
        private const val PREF_LAST_CRASH_TIME = "pref_last_crash_time"

        private const val PREF_KEY_NOTIFICATION_SERVICE_STATE = "pref_key_notification_service_state"
        private const val NOTIFS_BLOCKED = "notifs_blocked"

        /**
         * Public values for notificationServiceState; UNDEFINED is also what that property returns
         * before anything is written.
         */
        const val NOTIFICATION_SERVICE_UNDEFINED = -1
        const val NOTIFICATION_SERVICE_WORKING = 0
    }
}

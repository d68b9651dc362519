/*
 * Wraps two preference stores behind one API so that callers never touch the stores directly.
 * Notification-blocker values go to properties on AppFileSharedPreferences. Installation, VPN,
 * subscription, rating and server values go to getter/setter pairs on AppSharedPreferences. No
 * method caches a value, so each read returns what the store holds at the moment of the call.
 * AppRebootReceiver reads isVpnRunning here to decide whether to restart the VPN.
 */
package com.app.adTranquilityPro.app.repository

import com.app.adTranquilityPro.app.db.AppFileSharedPreferences
import com.app.adTranquilityPro.app.db.AppSharedPreferences

/**
 * Both stores come from the constructor, and each one is held for the whole life of this object.
 */
class AppDataRepository(
    private val appSharedPreferences: AppSharedPreferences,
    private val appFileSharedPreferences: AppFileSharedPreferences
) {
    //AppFileSharedPreferences
    fun getShouldBlockNotifications() = appFileSharedPreferences.shouldBlockNotifications

    /**
     * Assigns the value straight to the file-backed store's property.
     */
    fun setShouldBlockNotifications(enabled: Boolean) {
        appFileSharedPreferences.shouldBlockNotifications = enabled
    }

    fun isNotificationFilterEnabled() = appFileSharedPreferences.isNotificationFilterEnabled

    /**
     * The state is passed through as a raw Int; its range is not checked here.
     */
    fun getNotificationServiceState() = appFileSharedPreferences.notificationServiceState

    fun setNotificationServiceState(state: Int) {
        appFileSharedPreferences.notificationServiceState = state
    }

    /**
     * Stores a running total, not an increment. To add one, a caller reads the total, adds to it
     * and calls setNotifsBlocked. The read and the write are separate calls with no lock between
     * them.
     */
    fun getNotifsBlocked() = appFileSharedPreferences.notifsBlocked

    fun setNotifsBlocked(count: Long) {
        appFileSharedPreferences.notifsBlocked = count
    }

    //AppSharedPreferences
    fun getInstallationId() = appSharedPreferences.getInstallationId()

    fun setInstallationId(installationId: String) {
        appSharedPreferences.setInstallationId(installationId)
    }

    /**
     * This persisted flag is what isVpnRunning returns later, including in AppRebootReceiver after
     * the receiver fires.
     */
    fun setVpnRunning(isVpnRunning: Boolean) {
        appSharedPreferences.setVpnRunning(isVpnRunning)
    }

    fun isVpnRunning() = appSharedPreferences.isVpnRunning()

    fun isBlockStatusButtonEnabled() = appSharedPreferences.isBlockStatusButtonEnabled()

    fun setBlockStatusButtonEnabled(isEnabled: Boolean) {
        appSharedPreferences.setBlockStatusButtonEnabled(isEnabled)
    }

    /**
     * The value is in epoch-style milliseconds, and the store's return value is passed back to the
     * caller unchanged.
     */
    fun setLastTimeSubscriptionWasConfirmedMillis(lastTimeMillis: Long) =
        appSharedPreferences.setLastTimeSubscriptionWasConfirmedMillis(lastTimeMillis)

    fun getLastTimeSubscriptionWasConfirmedMillis() =
        appSharedPreferences.getLastTimeSubscriptionWasConfirmedMillis()

    fun getUserEmail() = appSharedPreferences.getUserEmail()

    fun setUserEmail(email: String) {
        appSharedPreferences.setUserEmail(email)
    }

    fun getForegroundServiceWorks() = appSharedPreferences.getForegroundServiceWorks()

    fun setForegroundServiceWorks(works: Boolean) {
        appSharedPreferences.setForegroundServiceWorks(works)
    }

    fun getWasUpgraded() = appSharedPreferences.getWasUpgraded()

    fun setWasUpgraded(wasUpgraded: Boolean) {
        appSharedPreferences.setWasUpgraded(wasUpgraded)
    }

    fun getNotifyExcess() = appSharedPreferences.getNotifyExcess()

    fun setNotifyExcess(notified: Boolean) {
        appSharedPreferences.setNotifyExcess(notified)
    }

    fun getServerId() = appSharedPreferences.getServerId()

    fun setServerId(serverId: String) {
        appSharedPreferences.setServerId(serverId)
    }

    fun getServerCountry() = appSharedPreferences.getServerCountry()

    fun setServerCountry(serverCountry: String) {
        appSharedPreferences.setServerCountry(serverCountry)
    }

    fun getLastCrashTimeInMilliseconds() = appSharedPreferences.getLastCrashTimeInMilliseconds()

    fun setLastCrashTimeInMilliseconds(value: Long) =
        appSharedPreferences.setLastCrashTimeInMilliseconds(value)

    /**
     * The unit is minutes. A caller that works in milliseconds must divide first, for example
     * 3600000 ms becomes 60.
     */
    fun setSubscriptionIntervalInMinutes(value: Long) {
        appSharedPreferences.setSubscriptionIntervalInMinutes(value)
    }

    /**
     * The explicit Long return type pins this API to the store's value, whatever that store
     * returns.
     */
    fun getSubscriptionIntervalInMinutes() :Long {
        return appSharedPreferences.getSubscriptionIntervalInMinutes()
    }

    fun getRateAppDialogTimestamp() =
        appSharedPreferences.getRateAppDialogTimestamp()

    fun setRateAppDialogTimestamp(value: Long) =
        appSharedPreferences.setRateAppDialogTimestamp(value)

    fun isUserRatedApp() =
        appSharedPreferences.isUserRatedApp()

    fun setUserRatedApp(value: Boolean) =
        appSharedPreferences.setUserRatedApp(value)

    fun getDidUserRateBad() =
        appSharedPreferences.getDidUserRateBad()

    fun setDidUserRateBad(value: Boolean) =
        appSharedPreferences.setDidUserRateBad(value)

    fun getSubscriptionPromptMessageTimestamp() =
        appSharedPreferences.getSubscriptionPromptMessageTimestamp()

    fun setSubscriptionPromptMessageTimestamp(value: Long) =
        appSharedPreferences.setSubscriptionPromptMessageTimestamp(value)

    /**
     * Despite its name, this method writes the given flag through setFreeTrialInProgress. This
     * class has no method that reads the flag back.
     */
    fun isFreeTrialInProgress(inProgress: Boolean) =
        appSharedPreferences.setFreeTrialInProgress(inProgress)

    /**
     * Records the timestamp separately from the in-progress flag, so the two values are set by two
     * calls.
     */
    fun setIsFreeTrialInProgressTimestamp(timestamp: Long) =
        appSharedPreferences.setFreeTrialInProgressTimestamp(timestamp)

    /**
     * This is the VPN setting held in AppSharedPreferences, kept apart from the isVpnRunning flag.
     */
    fun isVpnSettingEnabled() = appSharedPreferences.isVpnSettingEnabled()

    fun setVpnSettingEnabled(isEnabled: Boolean) =
        appSharedPreferences.setVpnSettingEnabled(isEnabled)

    fun isNotificationBlockerSettingEnabled() =
        appSharedPreferences.isNotificationBlockerSettingEnabled()

    fun setNotificationBlockerSettingEnabled(isEnabled: Boolean) =
        appSharedPreferences.setNotificationBlockerSettingEnabled(isEnabled)

}

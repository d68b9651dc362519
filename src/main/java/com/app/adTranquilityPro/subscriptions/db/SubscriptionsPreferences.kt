/*
 * Keeps subscription state in one private SharedPreferences file, with each value exposed as a
 * typed property or as a getter/setter pair. Property setters and setTimespamp save with commit(),
 * so the write finishes before the call returns. The plan-check, per-plan flag, redirect and
 * plan-id functions save with apply(), which updates memory at once and writes to disk in the
 * background. The two plan-info properties store SubscriptionStatus as JSON through the injected
 * Gson. Readers fall back to defaults when a key is absent: false for most flags, true for both
 * empty-plan flags, 0 for ints and the timestamp, and an empty string for strings.
 */
package com.app.adTranquilityPro.subscriptions.db

import android.content.Context
import android.content.SharedPreferences

import com.app.adTranquilityPro.subscriptions.domain.SubscriptionStatus
import com.google.gson.Gson

class SubscriptionsPreferences(context: Context, private val gson: Gson) {

    /**
     * MODE_PRIVATE limits the file to this app, and every instance built with this name reads and
     * writes the same data.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var isUserSubscriptionActive: Boolean
        get() {
            return preferences.getBoolean(KEY_USER_SUBSCRIPTION_ACTIVE, false)
        }
        set(value) {
            // commit() writes synchronously on the calling thread, so a read right after this
            // setter sees the new value.
            preferences.edit().run {
                putBoolean(KEY_USER_SUBSCRIPTION_ACTIVE, value)
                commit()
            }
        }

    var seenVideo: Boolean
        get() {
            return preferences.getBoolean(SEEN_VIDEO, false)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(SEEN_VIDEO, value)
                commit()
            }
        }

    var privacyPlanInfo: SubscriptionStatus
        get() {
            // An absent key yields "", and the elvis also maps a null result to "", so either case
            // returns Inactive(false, null) instead of being parsed.
            val data =preferences.getString(KEY_PRIVACY_PLAN_INFO, "") ?:""
            return if (data.isEmpty()) {
                SubscriptionStatus.Inactive(false, null)
            } else {
                // Parses the JSON that the privacy setter stored under this key.
                gson.fromJson(data, SubscriptionStatus::class.java)
            }
        }
        set(value) {
            preferences.edit().run {
                putString(
                    KEY_PRIVACY_PLAN_INFO,
                    gson.toJson(value, SubscriptionStatus::class.java)
                )
                commit()
            }
        }

    var spamPlanInfo: SubscriptionStatus
        get() {
            // Same scheme as privacyPlanInfo but under its own key, so the two plans never
            // overwrite each other.
            val data =preferences.getString(KEY_SPAM_PLAN_INFO, "")?:""
            return if (data.isEmpty()) {
                SubscriptionStatus.Inactive(false, null)
            } else {
                gson.fromJson(data, SubscriptionStatus::class.java)
            }
        }
        set(value) {
            preferences.edit().run {
                putString(KEY_SPAM_PLAN_INFO, gson.toJson(value, SubscriptionStatus::class.java))
                commit()
            }
        }

    var token: String
        get() {
            return preferences.getString(KEY_TOKEN, "")?:""
        }
        set(value) {
            preferences.edit().run {
                putString(KEY_TOKEN, value)
                commit()
            }
        }




    /**
     * Only one id is held for checking, so each call replaces the previous one.
     */
    fun setPlanForCheck(planId: String) {
        preferences.edit().putString(PLAN_ID_FOR_CHECK, planId).apply()
    }

    fun isPlanExist(planId: String):Boolean {

     // The stored id is compared for exact equality: after setPlanForCheck("a"), isPlanExist("a")
     // is true and isPlanExist("b") is false. After removePlanFromPrefs, only an empty planId
     // matches.
     return   preferences.getString(PLAN_ID_FOR_CHECK,"")==planId
    }

    /**
     * Clears the check by storing an empty string instead of removing the key.
     */
    fun removePlanFromPrefs(){
        preferences.edit().putString(PLAN_ID_FOR_CHECK, "").apply()
    }



    /**
     * planId itself is the key, so it shares the file's key space with the constants below. An id
     * equal to one of them would read that entry.
     */
    fun getPlan(planId:String): Boolean {
        return preferences.getBoolean(planId,false)
    }

    fun setPlan(planId:String, value: Boolean) {

        preferences.edit().putBoolean(planId, value).apply()

    }




    /**
     * Returns 0 until setPlanRedirect has been called.
     */
    fun getPlanRedirect(): Int {
        return preferences.getInt(PLAN_GROUP_REDIRECT, 0)
    }

    fun setPlanRedirect(value: Int) {
        preferences.edit().putInt(PLAN_GROUP_REDIRECT, value).apply()
    }


    fun getPlanId(): String {
        return preferences.getString(PLAN_ID, "")?:""
    }

    fun setPlanId(value: String) {
        preferences.edit().putString(PLAN_ID, value).apply()
    }



    /**
     * Held under a key separate from token, so both values can exist side by side.
     */
    var oldToken: String
        get() {
            return preferences.getString(KEY_TOKEN_OLD, "")?:""
        }
        set(value) {
            preferences.edit().run {
                putString(KEY_TOKEN_OLD, value)
                commit()
            }
        }


    var latestSku: String
        get() {
            return preferences.getString(LATEST_SKU, "")?:""
        }
        set(value) {
            preferences.edit().run {
                putString(LATEST_SKU, value)
                commit()
            }
        }

    var androidSub: String
        get() {
            return preferences.getString(ANDROID_SUB, "")?:""
        }
        set(value) {
            preferences.edit().run {
                putString(ANDROID_SUB, value)
                commit()
            }
        }


    var stripeSub: String
        get() {
            return preferences.getString(STRIPE_SUB, "")?:""
        }
        set(value) {
            preferences.edit().run {
                putString(STRIPE_SUB, value)
                commit()
            }
        }

    var notShowNotification: Boolean
        get() {
            return preferences.getBoolean(NOTIFICATION_STOP, false)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(NOTIFICATION_STOP, value)
                commit()
            }
        }

    /**
     * Defaults to true, so plans count as empty until something stores false.
     */
    var plansAreEmpty: Boolean
        get() {
            return preferences.getBoolean(EMPTY_PLANS, true)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(EMPTY_PLANS, value)
                commit()
            }
        }

    var fromRetain: Boolean
        get() {
            return preferences.getBoolean(FROM_RETAIN, false)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(FROM_RETAIN, value)
                commit()
            }
        }

    /**
     * Like plansAreEmpty, this defaults to true when never written.
     */
    var stripePlansAreEmpty: Boolean
        get() {
            return preferences.getBoolean(STRIPE_EMPTY_PLANS, true)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(STRIPE_EMPTY_PLANS, value)
                commit()
            }
        }

    var everBought: Boolean
        get() {
            return preferences.getBoolean(EVER_BOUGHT, false)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(EVER_BOUGHT, value)
                commit()
            }
        }

    var isTrialing: Boolean
        get() {
            return preferences.getBoolean(IS_TRIALING, false)
        }
        set(value) {
            preferences.edit().run {
                putBoolean(IS_TRIALING, value)
                commit()
            }
        }


    /**
     * Stores whole seconds, and integer division truncates: 12345678 ms becomes 12345.
     */
    fun setTimespamp(){

        preferences.edit().run {
            putLong(PLAN_TIMESTAMP,System.currentTimeMillis()/1000)
            commit()
        }


    }

    /**
     * Returns 0 if setTimespamp was never called. The value is in seconds, so compare it against
     * seconds.
     */
    fun getLastTimestamp(): Long {
        return preferences.getLong(PLAN_TIMESTAMP,0)
    }
    
    /**
     * Defaults to 0 when unset. It is held under a key separate from PLAN_GROUP_REDIRECT.
     */
    var planGroup:Int
    get() {
        return preferences.getInt(PLAN_GROUP,0)
    }
    set(value) {
        preferences.edit().run {
            putInt(PLAN_GROUP,value)
            commit()
        }
    }

    /**
     * Every key shares one preferences file, so each string must stay unique, or two properties
     * would read and write the same entry.
     */
    companion object {
        private const val PREFERENCES_NAME = "subscriptions_preferences"

        private const val KEY_USER_SUBSCRIPTION_ACTIVE = "key_user_subscription_active"

        private const val KEY_PRIVACY_PLAN_INFO = "key_privacy_plan_info"

        private const val KEY_SPAM_PLAN_INFO = "key_spam_plan_info"

        private const val KEY_TOKEN = "key_token"

        private const val KEY_TOKEN_OLD = "key_token_old"

        private const val PLAN_ID = "plan_id"

        private const val PLAN_ID_FOR_CHECK = "plan_id_for_check"

        private const val SEEN_VIDEO = "seen_video"

        private const val PLAN_GROUP_REDIRECT = "plan_group_redirect"

        private const val LATEST_SKU = "latest_sku"

        private const val ANDROID_SUB = "android_sub"

        private const val STRIPE_SUB = "stripe_sub"


        private const val NOTIFICATION_STOP = "notification_stop"

        private const val EMPTY_PLANS = "empty_plans"

        private const val FROM_RETAIN = "from_retain"

        private const val STRIPE_EMPTY_PLANS = "stripe_empty_plans"

        private const val EVER_BOUGHT = "ever_bought"

        private const val IS_TRIALING = "is_trialing"

        private const val PLAN_TIMESTAMP = "plan_timestamp"

        private const val PLAN_GROUP = "plan_group"
    }
}

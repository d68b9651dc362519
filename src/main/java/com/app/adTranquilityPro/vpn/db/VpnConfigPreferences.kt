/*
 * Persists two lists, configs and server entries, as Gson JSON strings under separate keys in one
 * private SharedPreferences file. Each getter reads its string and decodes it with a parameterized
 * list type. Each setter encodes the whole list and replaces the stored string, so there are no
 * partial updates.
 */
package com.app.adTranquilityPro.vpn.db

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class VpnConfigPreferences(
    context: Context,
    private val gson: Gson
) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var configList: List<ConfigData>
        get() {
            val listStr: String = preferences.getString(KEY_CONFIG, "") ?: ""
            // A missing key yields the empty default, so an unset value reads as an empty list
            // without being passed to Gson.
            return if (listStr.isEmpty()) listOf() else gson.fromJson(listStr, vpnConfigType)
        }
        set(value) {
            // commit = true writes synchronously, so the setter returns only after the new JSON is
            // saved.
            preferences.edit(commit = true) {
                putString(KEY_CONFIG, gson.toJson(value))
            }
        }

    var vpnServerList: List<SrvListData>
        get() {
            val listStr: String = preferences.getString(KEY_SERVERS, "") ?: ""
            return if (listStr.isEmpty()) listOf() else gson.fromJson(listStr, vpnSrvType)
        }
        set(value) {
            preferences.edit(commit = true) {
                putString(KEY_SERVERS, gson.toJson(value))
            }
        }

    companion object {
        private const val PREFERENCES_NAME = "vpn_config_preferences"
        private const val KEY_CONFIG = "key_config"
        private const val KEY_SERVERS = "key_servers"
    }

    /**
     * These types carry the element class that Gson needs. Decoding with a plain List type would
     * produce generic maps instead of ConfigData or SrvListData.
     */
    private val vpnConfigType: Type = TypeToken.getParameterized(List::class.java, ConfigData::class.java).type
    private val vpnSrvType: Type = TypeToken.getParameterized(List::class.java, SrvListData::class.java).type
}

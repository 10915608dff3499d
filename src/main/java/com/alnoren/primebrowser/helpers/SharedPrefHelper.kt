package com.alnoren.primebrowser.helpers

import android.content.Context
import android.content.SharedPreferences
import com.alnoren.primebrowser.models.AdSetting
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.Setting
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SharedPrefHelper(private val context: Context) {

    /**
     * The preferences file is opened on first property access.
     */
    private val sharedPref: SharedPreferences by lazy {
        context.getSharedPreferences("downloader_in", Context.MODE_PRIVATE)
    }

    var setting: Setting
        get() {
            // When nothing is stored, the default is a serialized Setting(), so callers get a
            // default-constructed Setting.
            val getValue = sharedPref.getString("setting", Gson().toJson(Setting()))
            return Gson().fromJson(getValue, Setting::class.java)
        }
        set(newValue) {
            // apply writes to disk asynchronously, but the next get already sees the new value.
            sharedPref.edit().putString("setting", Gson().toJson(newValue)).apply()
        }


    var queue: List<String>
        get() {
            // TypeToken keeps the List element type that erasure would otherwise drop.
            val type: Type = object : TypeToken<List<String?>?>() {}.type
            val getValue = sharedPref.getString("queue", "[]")
            return Gson().fromJson(getValue, type)
        }
        set(newValue) {
            sharedPref.edit().putString("queue", Gson().toJson(newValue)).apply()
        }


    var position: Int
        get() {
            // Returns -1 when no position has been saved.
            val getValue = sharedPref.getInt("queue_position", -1)
            return getValue
        }
        set(newValue) {
            sharedPref.edit().putInt("queue_position", newValue).apply()
        }


    var currentTabId: Int
        get() {
            // Defaults to tab id 1.
            val getValue = sharedPref.getInt("current_tab_id", 1)
            return getValue
        }
        set(newValue) {
            sharedPref.edit().putInt("current_tab_id", newValue).apply()
        }


    var privateFolderPasscode: String
        get() {
            // "no_passcode" is returned both when the key is missing and when it is stored as
            // null.
            val getValue = sharedPref.getString("something_different", "no_passcode") ?: "no_passcode"
            return getValue
        }
        set(newValue) {
            sharedPref.edit().putString("something_different", newValue).apply()
        }


    var downloadDetails: List<DownloadDetails>
        get() {
            val type: Type = object : TypeToken<List<DownloadDetails?>?>() {}.type
            // Defaults to an empty list.
            val getValue = sharedPref.getString("download_list", "[]")
            return Gson().fromJson(getValue, type)
        }
        set(newValue) {
            sharedPref.edit().putString("download_list", Gson().toJson(newValue)).apply()
        }

    var isFirstRun: Boolean
        get() {
            val getValue = sharedPref.getBoolean("is_first_run", true)
            return getValue
        }
        set(newValue) {
            sharedPref.edit().putBoolean("is_first_run", newValue).apply()
        }

    var adSetting: AdSetting
        get() {
            // With no stored value, Gson builds an AdSetting from an empty JSON object.
            val getValue = sharedPref.getString("ad_setting", "{}")
            return Gson().fromJson(getValue, AdSetting::class.java)
        }
        set(newValue) {
            sharedPref.edit().putString("ad_setting", Gson().toJson(newValue)).apply()
        }

    var appOpenCount: Int
        get() {
            // The key must stay spelled exactly like this, or stored counts are lost.
            val getValue = sharedPref.getInt("app_open_coint", 0)
            return getValue
        }
        set(newValue) {
            sharedPref.edit().putInt("app_open_coint", newValue).apply()
        }


}

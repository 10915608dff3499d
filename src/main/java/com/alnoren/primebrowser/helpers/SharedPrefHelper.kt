/*
 * Stores app settings and state in one private preferences file, one property per key. Plain
 * values are stored directly, while settings objects and lists are saved as JSON with Gson and
 * parsed back on each read, so a returned object is a fresh copy and changes to it persist only
 * after it is assigned back. Writes use apply(), which updates memory at once and saves to disk in
 * the background.
 */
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

    private val sharedPref: SharedPreferences by lazy {
        context.getSharedPreferences("downloader_in", Context.MODE_PRIVATE)
    }

    var setting: Setting
        get() {
            // When nothing is stored, a default Setting() is serialized and parsed back, so
            // callers get default values.
            val json = sharedPref.getString("setting", Gson().toJson(Setting()))
            return Gson().fromJson(json, Setting::class.java)
        }
        set(newValue) {
            sharedPref.edit().putString("setting", Gson().toJson(newValue)).apply()
        }


    var queue: List<String>
        get() {
            // The TypeToken keeps the generic element type Gson needs to build a list of strings.
            val type: Type = object : TypeToken<List<String?>?>() {}.type
            val json = sharedPref.getString("queue", "[]")
            return Gson().fromJson(json, type)
        }
        set(newValue) {
            sharedPref.edit().putString("queue", Gson().toJson(newValue)).apply()
        }


    var position: Int
        get() {
            // Returns -1 when no position has been saved.
            return sharedPref.getInt("queue_position", -1)
        }
        set(newValue) {
            sharedPref.edit().putInt("queue_position", newValue).apply()
        }


    var currentTabId: Int
        get() {
            return sharedPref.getInt("current_tab_id", 1)
        }
        set(newValue) {
            sharedPref.edit().putInt("current_tab_id", newValue).apply()
        }


    var privateFolderPasscode: String
        get() {
            // The passcode lives under the key something_different and reads as no_passcode when
            // unset.
            return sharedPref.getString("something_different", "no_passcode") ?: "no_passcode"
        }
        set(newValue) {
            sharedPref.edit().putString("something_different", newValue).apply()
        }


    var downloadDetails: List<DownloadDetails>
        get() {
            val type: Type = object : TypeToken<List<DownloadDetails?>?>() {}.type
            val json = sharedPref.getString("download_list", "[]")
            return Gson().fromJson(json, type)
        }
        set(newValue) {
            sharedPref.edit().putString("download_list", Gson().toJson(newValue)).apply()
        }

    var isFirstRun: Boolean
        get() {
            return sharedPref.getBoolean("is_first_run", true)
        }
        set(newValue) {
            sharedPref.edit().putBoolean("is_first_run", newValue).apply()
        }

    var adSetting: AdSetting
        get() {
            // With nothing stored, the empty JSON object {} is parsed into an AdSetting.
            val json = sharedPref.getString("ad_setting", "{}")
            return Gson().fromJson(json, AdSetting::class.java)
        }
        set(newValue) {
            sharedPref.edit().putString("ad_setting", Gson().toJson(newValue)).apply()
        }

    var appOpenCount: Int
        get() {
            // The key is spelled app_open_coint; renaming it would leave previously saved counts
            // unread.
            return sharedPref.getInt("app_open_coint", 0)
        }
        set(newValue) {
            sharedPref.edit().putInt("app_open_coint", newValue).apply()
        }


}

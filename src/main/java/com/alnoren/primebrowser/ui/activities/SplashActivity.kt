/*
 * Applies the saved language, then asks the Play update manager whether an update is available
 * before leaving the splash. If an immediate update is allowed, that flow covers the screen and
 * its result comes back through onActivityResult. Otherwise, or if the check fails, the ad
 * settings are fetched on a coroutine and stored, with a default when the fetch fails. Navigation
 * is then scheduled on the handler for an uptime at least three seconds after the fetch began. The
 * handler, the runnable, nextActivityAt and isUpdateFlowShown carry that schedule across pause,
 * resume and stop.
 */
package com.alnoren.primebrowser.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.AdSetting
import com.alnoren.primebrowser.network.NetworkCall
import com.alnoren.primebrowser.network.NetworkData
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, which is
     * the main thread, so the runnable runs on the UI thread.
     */
    private val handler = Handler()
    private val nextActivityRunnable = Runnable { gotoNextActivity() }
    // Uptime at which the next screen is due; 0 until the ad settings have scheduled it.
    private var nextActivityAt = 0L
    // True while the immediate update flow covers the splash, which must then outlive onStop.
    private var isUpdateFlowShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the layout is inflated with resources for the chosen
        // locale.
        setLanguage()
        setContentView(R.layout.activity_splash)
        checkUpdate()
    }

    private fun checkUpdate() {
        val appUpdateManager = DownloaderIn.instance.appUpdateManager
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // When the immediate flow starts, getAdSetting is not called here, so navigation waits
        // until a later check takes one of the other branches.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    isUpdateFlowShown = true
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this@SplashActivity,
                        4363
                    )
                } else getAdSetting()
            } else {
                getAdSetting()
            }
        }.addOnFailureListener {
            getAdSetting()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for the update request code are handled here; every other request code goes
        // to the superclass.
        if (requestCode == 4363) {
            isUpdateFlowShown = false
            // Any result other than RESULT_OK runs the check again, which either shows the flow
            // once more or moves on to the ad settings.
            if (resultCode != Activity.RESULT_OK) {
                checkUpdate()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Navigation that onPause removed is posted again for the time it was due, once only
        // even if the ad settings arrived during the pause and posted it themselves.
        if (nextActivityAt > 0) {
            handler.removeCallbacks(nextActivityRunnable)
            handler.postAtTime(nextActivityRunnable, nextActivityAt)
        }
        // Re-enters an immediate update that is already in progress, so the user returning to the
        // app lands back in the flow.
        DownloaderIn.instance.appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                isUpdateFlowShown = true
                DownloaderIn.instance.appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this@SplashActivity,
                    4363
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels pending navigation so a paused splash does not open the next screen later;
        // onResume posts it again.
        handler.removeCallbacks(nextActivityRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Finishing on stop keeps this screen off the back stack, but not while the update flow
        // covers it: the flow's result comes back to this screen.
        if (!isUpdateFlowShown) finish()
    }

    private fun setLanguage() {
        val prefHelper = SharedPrefHelper(this)
        val languageCode = prefHelper.setting.languageCode
        // Built from the stored language code alone, with no country.
        val locale = Locale(languageCode)
        val configuration = resources.configuration
        // API 24 and up set a LocaleList as the default and on the configuration; older versions
        // only set the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = LocaleList(locale)
            LocaleList.setDefault(locales)
            configuration.setLocales(locales)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        } else {
            configuration.locale = locale
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    private fun gotoNextActivity() {
        val prefHelper = SharedPrefHelper(this@SplashActivity)
        // The flag is cleared before starting the intro, so only the very first launch goes there
        // and later launches go to MainActivity.
        if (prefHelper.isFirstRun) {
            prefHelper.isFirstRun = false
            IntroActivity.isFirstRun = true
            startActivity(Intent(this@SplashActivity, IntroActivity::class.java))
        } else startActivity(Intent(this@SplashActivity, MainActivity::class.java))
    }

    private fun getAdSetting() {
        // Created on the main thread before the coroutine starts, then written from the coroutine.
        val prefHelper = SharedPrefHelper(this)
        GlobalScope.launch {
            val startTime = System.currentTimeMillis()
            try {
                // Runs on the coroutine off the main thread; an exception from the call is caught
                // below and gets the default settings.
                val response = NetworkCall.getPostResponse(NetworkData.AD_SETTING)
                if (response.isSuccessful) {
                    val result = response.body()?.string()
                    if (result != null) {
                        Log.e("splash-response", result)
                    }
                    // A null or empty body gets the same default as a failed response.
                    if (result != null && result.isNotEmpty()) {
                        prefHelper.adSetting = Gson().fromJson(result, AdSetting::class.java)
                    } else {
                        prefHelper.adSetting = AdSetting("0", AdSetting.Data())
                    }
                } else {
                    prefHelper.adSetting = AdSetting("0", AdSetting.Data())
                }
            } catch (e: Exception) {
                prefHelper.adSetting = AdSetting("0", AdSetting.Data())
            }
            // Keep the splash screen up for at least three seconds in total
            runOnUiThread {
                val endTime = System.currentTimeMillis()
                // The elapsed time is measured from just before the request. A request taking 1200
                // ms leaves 1800 ms; one taking 3500 ms gives -500, which is clamped to 0.
                val remainingTime = 3000 - (endTime - startTime)
                val delay = if (remainingTime > 0) remainingTime else 0
                // Uses the uptime clock because postAtTime reads it, and keeps the time so
                // onResume can post again for the same moment.
                nextActivityAt = SystemClock.uptimeMillis() + delay
                handler.postAtTime(nextActivityRunnable, nextActivityAt)
            }
        }
    }
}

/*
 * Shows the browser's settings screen and keeps it in step with the Setting object held by
 * SharedPrefHelper. onCreate must run initControls, setListener and fillData in that order,
 * because fillData reads the helper and labels that initControls creates. Every tap goes to
 * onClick, which either reads the Setting, changes one field and writes it back, or opens a
 * dialog, picker or other screen. A directory choice comes back through onActivityResult under
 * request code 10401. A language change restarts this screen and sets a companion flag, so a later
 * back press relaunches MainActivity in a fresh task.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeleteHistoryDialog
import com.alnoren.primebrowser.dialogs.LanguageChooserDialog
import com.alnoren.primebrowser.dialogs.SearchEngineDialog
import com.alnoren.primebrowser.dialogs.SearchSuggestionDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.Setting
import com.alnoren.primebrowser.viewmodels.HistoryViewModel

import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.activity_setting.*

import me.rosuh.filepicker.bean.FileItemBeanImpl
import me.rosuh.filepicker.config.AbstractFileFilter
import me.rosuh.filepicker.config.FilePickerManager

/**
 * One onClick handles every control; setListener registers this activity on each clickable view,
 * and onClick tells them apart by comparing view references.
 */
class SettingActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * These labels are looked up by id in initControls, unlike the other views used here; they are
     * lateinit, so any read before initControls throws.
     */
    private lateinit var lblSearchEngine: TextView
    private lateinit var lblSearchSuggestionBy: TextView
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var lblLanguage: TextView

    private lateinit var sharedPrefHelper: SharedPrefHelper

    companion object {
        /**
         * This flag lives in the companion object, so it outlives the SettingActivity instance
         * that set it. The restarted instance reads it when the user presses back.
         */
        var isLanguageChange = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // The factory from RepoProvider builds the HistoryViewModel; ViewModelProvider scopes it
        // to this activity, and the clear-history confirmation uses it.
        historyViewModel =
            ViewModelProvider(this, RepoProvider.provideHistoryViewModelFactory(this))[HistoryViewModel::class.java]

        initControls()
        setListener()
        fillData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This code must match the forResult(10401) call in showDirectoryChooser; results for
            // any other request code are ignored.
            10401 -> {
                if (resultCode == RESULT_OK) {
                    // The picker runs with single choice enabled, so the chosen directory is taken
                    // as the first entry of the returned list.
                    val list: List<String> = FilePickerManager.obtainData()
                    val setting: Setting = sharedPrefHelper.setting
                    setting.downloadLocation = list[0]
                    sharedPrefHelper.setting = setting
                    lblDownloadLocation.text = setting.downloadLocation
                }
            }
        }
    }

    override fun onBackPressed() {
        // super finishes this screen first. When a language was just chosen, the flag is cleared
        // so the relaunch happens once. MainActivity then starts with CLEAR_TASK and NEW_TASK,
        // which replaces the whole task so every screen is rebuilt under the new locale.
        super.onBackPressed()
        if (isLanguageChange) {
            isLanguageChange = false
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onClick(view: View?) {
        if (view == imgBack) {
            onBackPressed()
        } else if (view == relDownloadLocation) {
            showDirectoryChooser()
        } else if (view == switchDownloadWifi) {
            // Each toggle reads the whole Setting, changes one field and writes it back.
            val setting: Setting = sharedPrefHelper.setting
            setting.isDownloadOverWifi = switchDownloadWifi.isChecked
            sharedPrefHelper.setting = setting

        } else if (view == switchBlockAds) {
            val setting: Setting = sharedPrefHelper.setting
            setting.blockAds = switchBlockAds.isChecked
            sharedPrefHelper.setting = setting
            if (setting.blockAds) {
                lblBlockAds.setText(R.string.on)
            } else {
                lblBlockAds.setText(R.string.off)
            }
        } else if (view == switchSavePassword) {
            val setting: Setting = sharedPrefHelper.setting
            setting.savePassword = switchSavePassword.isChecked
            sharedPrefHelper.setting = setting

        } else if (view == linearSearchEngine) {
            val dialog = SearchEngineDialog()

            // Only the label is changed here; the customUrl argument is not used.
            dialog.onSearchEngineSelect = (object : SearchEngineDialog.OnSearchEngineSelect {
                override fun onSearchEngineSelect(searchEngine: String, customUrl: String) {
                    lblSearchEngine.text = searchEngine
                }
            })
            dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
        } else if (view == linearSearchSuggestion) {
            val dialog = SearchSuggestionDialog()
            // The suggestion dialog uses SearchEngineDialog's listener interface, so its callback
            // has the same two-string shape.
            dialog.onSearchEngineSelect = (object : SearchEngineDialog.OnSearchEngineSelect {
                override fun onSearchEngineSelect(searchEngine: String, customUrl: String) {
                    lblSearchSuggestionBy.text = searchEngine
                }
            })
            dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
        } else if (view == relClearCookie) {
            // A null callback means no result is reported, so the toast appears right away,
            // whatever the outcome.
            CookieManager.getInstance().removeAllCookies(null)
            Toast.makeText(this, R.string.all_cookies_delete, Toast.LENGTH_SHORT).show()
        } else if (view == relClearCache) {
            // deleteRecursively removes the cache directory itself along with its contents. It
            // returns false if any entry could not be deleted, and then the failure toast is
            // shown.
            if (cacheDir != null && cacheDir.deleteRecursively())
                Toast.makeText(this, R.string.cache_delete_success, Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(this, R.string.cache_not_deleted, Toast.LENGTH_SHORT).show()

        } else if (view == relClearBrowsingHistory) {
            val dialog = ConfirmDeleteHistoryDialog()
            // History is deleted only when the user confirms in the dialog; cancelling leaves it
            // as is.
            dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    historyViewModel.delete()
                }
            })
            dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
        } else if (view == linearLanguage) {
            val dialog = LanguageChooserDialog()
            // The first callback argument is used as a language code: it is passed to Locale and
            // also shown as the label.
            dialog.onLanguageSelect = (object : SearchEngineDialog.OnSearchEngineSelect {
                override fun onSearchEngineSelect(searchEngine: String, customUrl: String) {
                    // This call finishes the activity and starts a new one, so the label set next
                    // is on the instance being closed; the new instance fills its label in
                    // fillData.
                    setLocaleAndRefreshActivity(searchEngine)
                    lblLanguage.text = searchEngine
                }
            })
            dialog.show(supportFragmentManager, dialog.javaClass.simpleName)

        } else if (view == switchSyncToGallery) {
            val setting: Setting = sharedPrefHelper.setting
            setting.syncToGallery = switchSyncToGallery.isChecked
            sharedPrefHelper.setting = setting
            if (setting.syncToGallery) {
                lblSyncToGallery.setText(R.string.on)
            } else {
                lblSyncToGallery.setText(R.string.off)
            }
        } else if (view == relHowToDownload) {
            startActivity(Intent(this, IntroActivity::class.java))
        } else if (view == relPrivacyPolicy) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra(
                "link_to_show",
                getString(R.string.url_privacy_policy)
            )
            // The intent is handed to AdManger.showInterstitialAd instead of being started here.
            AdManger.getInstance().showInterstitialAd(this, intent)
        } else if (view == relFeedback) {
            try {
                // The market: scheme needs a store app to handle it. If startActivity throws, for
                // example because no activity matches, the same listing opens through the https
                // URL.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnoren.primebrowser")))
            } catch(e : Exception){
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alnoren.primebrowser")))
            }
        }
    }

    private fun initControls() {
        // The helper is created here and not in fillData, because onClick and onActivityResult use
        // it too.
        sharedPrefHelper = SharedPrefHelper(this)
        lblSearchEngine = findViewById<TextView>(R.id.lbl_search_engine)
        lblSearchSuggestionBy = findViewById<TextView>(R.id.lbl_search_suggestion_by)
        lblLanguage = findViewById<TextView>(R.id.lbl_language)
    }

    private fun setListener() {
        imgBack.setOnClickListener(this)
        relDownloadLocation.setOnClickListener(this)
        switchDownloadWifi.setOnClickListener(this)
        switchBlockAds.setOnClickListener(this)
        switchSavePassword.setOnClickListener(this)
        linearSearchEngine.setOnClickListener(this)
        linearSearchSuggestion.setOnClickListener(this)
        relClearCookie.setOnClickListener(this)
        relClearCache.setOnClickListener(this)
        relClearBrowsingHistory.setOnClickListener(this)
        linearLanguage.setOnClickListener(this)
        switchSyncToGallery.setOnClickListener(this)
        relHowToDownload.setOnClickListener(this)
        relFeedback.setOnClickListener(this)
        relPrivacyPolicy.setOnClickListener(this)
    }

    private fun fillData() {
        // The version text is a fixed string, not read from the package.
        lblVersionName.text = "V7.0"
        // Each read goes through the setting property of sharedPrefHelper; the switches and labels
        // below show the stored values as they are.
        lblDownloadLocation.text = sharedPrefHelper.setting.downloadLocation
        switchDownloadWifi.isChecked = sharedPrefHelper.setting.isDownloadOverWifi
        switchBlockAds.isChecked = sharedPrefHelper.setting.blockAds
        if (sharedPrefHelper.setting.blockAds) {
            lblBlockAds.setText(R.string.on)
        } else {
            lblBlockAds.setText(R.string.off)
        }
        switchSavePassword.isChecked = sharedPrefHelper.setting.savePassword
        lblSearchEngine.text = sharedPrefHelper.setting.searchEngine
        lblSearchSuggestionBy.text = sharedPrefHelper.setting.searchSuggestion
        lblLanguage.text = sharedPrefHelper.setting.language

        switchSyncToGallery.isChecked = sharedPrefHelper.setting.syncToGallery
        if (sharedPrefHelper.setting.syncToGallery) {
            lblSyncToGallery.setText(R.string.on)
        } else {
            lblSyncToGallery.setText(R.string.off)
        }
    }

    private fun showDirectoryChooser() {
        val config = FilePickerManager
            .from(this)
            .enableSingleChoice()
            .filter(object : AbstractFileFilter() {
                // Only directories can be picked as download location
                override fun doFilter(listData: ArrayList<FileItemBeanImpl>): ArrayList<FileItemBeanImpl> {
                    val result: ArrayList<FileItemBeanImpl> = ArrayList()
                    for (file in listData) {
                        if (file.isDir) {
                            result.add(file)
                        }
                    }
                    return result
                }
            })
            .skipDirWhenSelect(false)
        // The picker opens at the current download location, and the result arrives in
        // onActivityResult with code 10401.
        config.setCustomRootPath(sharedPrefHelper.setting.downloadLocation)
            .setTheme(R.style.FilePickerThemeReply).forResult(10401)
    }

    private fun setLocaleAndRefreshActivity(languageCode: String) {
        // The Locale is built from the language code alone, with no country, so regional resource
        // variants are not matched.
        val locale = Locale(languageCode)
        val configuration: Configuration = resources.configuration
        // API 24 and up take a LocaleList; older releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = LocaleList(locale)
            // This also changes the process-wide default locale, not just this activity's
            // resources.
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
            // The resources themselves take the new locale, so the relaunched screens read it.
            resources.updateConfiguration(configuration, resources.displayMetrics)
        } else {
            configuration.locale = locale
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }

        val intent = Intent(this, SettingActivity::class.java)

        // This screen is finished and a fresh SettingActivity is started so that its layout
        // inflates with the updated configuration.
        finish()
        startActivity(intent)

        // The flag is set after the restart is queued; when the user presses back on the new
        // screen, onBackPressed reads it and relaunches MainActivity.
        isLanguageChange = true
    }

}

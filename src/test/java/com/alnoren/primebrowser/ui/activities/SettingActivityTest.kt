/*
 * Exercises the Settings screen under Robolectric by driving it from a live MainActivity. Each
 * test opens Settings through the main menu and changes a row. It then checks both the saved
 * Setting read through SharedPrefHelper and the effect elsewhere in the browser: new WebView
 * pages, the download sheet, search loads, downloads and the media scanner. Shared helpers find
 * dialogs by fragment tag, wait for their views, click rows in their RecyclerViews and idle the
 * main looper after each click, so posted work runs before any assertion. setUp waits for a
 * settled home tab, and tearDown undoes the process-wide state that a test may leave behind.
 */
package com.alnoren.primebrowser.ui.activities

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.os.LocaleList
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.Setting
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.util.Utils
import com.alnoren.primebrowser.viewmodels.HistoryViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.alnoren.primebrowser.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import me.rosuh.filepicker.FilePickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * The Robolectric application, used as the context for preferences, strings, files and
     * package-manager shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access builds a new SharedPrefHelper over the currently stored values;
     * assignments such as prefs.setting = … write through at once.
     */
    private val prefs get() = SharedPrefHelper(app)
    /**
     * Created in setUp; every test reaches Settings, and later the browser, through this one
     * activity.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestBackend.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both waits must pass before a test body runs, so tests start from settled tabs with the
        // home view shown rather than racing the first page.
        awaitSettledTabs(main)
        waitFor("the home tab") { main.findViewById<View>(R.id.scrollView).visibility == View.VISIBLE }
    }

    @After
    fun tearDown() {
        resetDataLayer()
        // isLanguageChange is static on SettingActivity, so a language test would otherwise leak
        // it into the next test.
        SettingActivity.isLanguageChange = false
        // The language tests change the process-wide default LocaleList; restoring US keeps later
        // string lookups in English.
        LocaleList.setDefault(LocaleList(Locale.US))
    }

    /** Main's menu item, then the interstitial stand-in, then the Settings screen it starts. */
    private fun openSettings(): SettingActivity {
        // A RoboMenuItem carrying only the id reaches the handler without inflating the real
        // options menu.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_setting))
        // Idling lets work posted by the menu handler finish before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records the start instead of launching anything, so the same intent is used
        // to build SettingActivity below; the assertion fails if the menu opened some other
        // screen.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    /**
     * Clicks and then drains the main looper so click handlers and anything they post have
     * finished before the caller asserts.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits until the fragment with this tag exists and has a view, because a shown DialogFragment
     * is attached by a later transaction; the cast is unchecked, so a wrong T only fails where the
     * result is used.
     */
    private fun <T : DialogFragment> dialog(fm: FragmentManager, tag: String): T {
        var found: T? = null
        waitFor(tag) {
            @Suppress("UNCHECKED_CAST")
            found = fm.findFragmentByTag(tag) as T?
            found?.view != null
        }
        // The loop only ends once found has a view, so found is non-null here.
        return found!!
    }

    /**
     * position is an index among the RecyclerView's attached children, not an adapter position, so
     * clicking row 3 waits for at least 4 laid-out children.
     */
    private fun clickRow(dialog: DialogFragment, recyclerId: Int, position: Int) {
        val rows = dialog.requireView().findViewById<RecyclerView>(recyclerId)
        waitFor("the rows") { rows.childCount > position }
        rows.getChildAt(position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Builds a download root holding a folder and a plain file; the picker must list only the
     * folder. With RESULT_OK the first row is clicked before the result reaches Settings; with a
     * cancel nothing is clicked.
     */
    private fun pickFolder(resultCode: Int): SettingActivity {
        val root = File(app.filesDir, "dl").apply { File(this, "Movies").mkdirs(); File(this, "a.txt").writeText("x") }
        prefs.setting = prefs.setting.apply { downloadLocation = root.path }
        val settings = openSettings()
        click(settings, R.id.relDownloadLocation)
        val request = shadowOf(settings).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request.intent).setup().get()
        // The picker opens at the saved location and shows it as its title.
        assertEquals(root.path, picker.title)
        val list = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // a.txt is absent, so the list holds folders only.
        assertEquals(listOf("Movies"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        if (resultCode == Activity.RESULT_OK) list.performItemClick(null, 0, 0)
        // The result carries no data intent, so the picked path has to reach Settings without it.
        shadowOf(settings).receiveResult(request.intent, resultCode, null)
        return settings
    }

    @Test
    fun downloadLocationIsPickedFromFolders() {
        val settings = pickFolder(Activity.RESULT_OK)
        // Picking the only row moves the location from dl to dl/Movies, both in the preferences
        // and in the label.
        val picked = File(app.filesDir, "dl/Movies").path
        assertEquals(picked, prefs.setting.downloadLocation)
        assertEquals(picked, text(settings, R.id.lblDownloadLocation))
    }

    @Test
    fun cancelledPickerKeepsTheLocation() {
        val settings = pickFolder(Activity.RESULT_CANCELED)
        // After a cancel both the stored value and the label stay at the root that was set before
        // Settings opened.
        assertEquals(File(app.filesDir, "dl").path, prefs.setting.downloadLocation)
        assertEquals(File(app.filesDir, "dl").path, text(settings, R.id.lblDownloadLocation))
    }

    @Test
    fun wifiOnlyIsSavedAndShownBySheet() {
        // The switch starts off, so one click turns Wi-Fi-only downloading on.
        click(openSettings(), R.id.switchDownloadWifi)
        assertTrue(prefs.setting.isDownloadOverWifi)
        main.download("http://127.0.0.1:9/clip.mp4")
        // The chooser sheet opened from main reads the preference saved by Settings and labels
        // itself Wi-Fi only.
        val sheet = dialog<DialogFragment>(main.supportFragmentManager, "DownloadChooserDialog")
        assertEquals(app.getString(R.string.wifi_only), sheet.requireView().findViewById<TextView>(R.id.lblDownloadOver).text)
    }

    @Test
    fun blockAdsAndSavePasswordReachTheBrowser() {
        val settings = openSettings()
        // Both switches start on, so one click each turns them off.
        click(settings, R.id.switchBlockAds)
        click(settings, R.id.switchSavePassword)
        assertFalse(prefs.setting.blockAds)
        assertFalse(prefs.setting.savePassword)
        assertEquals(app.getString(R.string.off), text(settings, R.id.lblBlockAds))

        val ad = "https://googleads.g.doubleclick.net/pagead/ad.js"
        // Hides and shows the BrowserView and loads a page again, so the WebView at child index 0
        // is inspected after the preference change.
        fun newPage(): WebView {
            val browser = main.findViewById<BrowserView>(R.id.webView)
            browser.hide()
            browser.show()
            browser.load("https://example.org/")
            return browser.getChildAt(0) as WebView
        }
        var page = newPage()
        assertFalse(page.settings.saveFormData)
        // With ad blocking off, the client returns null for the ad URL, leaving the request to the
        // network.
        assertNull(shadowOf(page).webViewClient.shouldInterceptRequest(page, ad))

        click(settings, R.id.switchBlockAds)
        page = newPage()
        // Polled because a non-null (blocking) response only appears once the ad list is
        // available.
        waitFor("the ad list") { shadowOf(page).webViewClient.shouldInterceptRequest(page, ad) != null }
    }

    @Test
    fun namedEngineIsSavedAndUsedByTheNextSearch() {
        val settings = openSettings()
        click(settings, R.id.linearSearchEngine)
        // Row 3 of the engine dialog is the engine expected below; picking it both saves it and
        // updates the label.
        clickRow(dialog(settings.supportFragmentManager, "SearchEngineDialog"), R.id.recyclerSearchEngine, 3)
        assertEquals(Setting.SEARCH_ENGINE_BING, prefs.setting.searchEngine)
        assertEquals(Setting.SEARCH_ENGINE_BING, text(settings, R.id.lbl_search_engine))

        // Plain words with GO are searched with the saved engine; spaces become '+', so "cats and
        // dogs" loads the engine URL followed by "cats+and+dogs".
        main.findViewById<EditText>(R.id.txtUrl).run { setText("cats and dogs"); onEditorAction(EditorInfo.IME_ACTION_GO) }
        val page = main.findViewById<BrowserView>(R.id.webView).getChildAt(0) as WebView
        assertEquals(Setting.SEARCH_ENGINE_BING_URL + "cats+and+dogs", shadowOf(page).lastLoadedUrl)
    }

    /**
     * Row 0 of the engine dialog opens a nested custom-URL dialog on that dialog's child fragment
     * manager, so it is looked up there and not on the activity; after OK the engine is custom
     * whatever text was entered.
     */
    private fun enterCustomUrl(url: String): SettingActivity {
        val settings = openSettings()
        click(settings, R.id.linearSearchEngine)
        val engines = dialog<DialogFragment>(settings.supportFragmentManager, "SearchEngineDialog")
        clickRow(engines, R.id.recyclerSearchEngine, 0)
        val custom = dialog<DialogFragment>(engines.childFragmentManager, "EnterCustomUrlDialog")
        custom.requireView().findViewById<EditText>(R.id.txtCustomUrl).setText(url)
        custom.requireView().findViewById<Button>(R.id.btnOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Setting.SEARCH_ENGINE_CUSTOM, prefs.setting.searchEngine)
        assertEquals(Setting.SEARCH_ENGINE_CUSTOM, text(settings, R.id.lbl_search_engine))
        return settings
    }

    @Test
    fun customUrlBecomesTheEngine() {
        enterCustomUrl("https://search.example/?q=")
        // The custom engine URL is returned exactly as typed.
        assertEquals("https://search.example/?q=", prefs.setting.getCurrentEngineUrl())
    }

    @Test
    fun emptyCustomUrlFallsBackToGoogle() {
        enterCustomUrl("  ")
        // Whitespace-only input leaves the engine set to custom but the URL falls back to the
        // Google constant.
        assertEquals(Setting.SEARCH_ENGINE_GOOGLE_URL, prefs.setting.getCurrentEngineUrl())
    }

    @Test
    fun suggestionProviderIsSaved() {
        // Stored before Settings opens, so the label shown on open must come from the saved value.
        prefs.setting = prefs.setting.apply { searchSuggestion = Setting.SEARCH_ENGINE_NAVER }
        val settings = openSettings()
        assertEquals(Setting.SEARCH_ENGINE_NAVER, text(settings, R.id.lbl_search_suggestion_by))
        click(settings, R.id.linearSearchSuggestion)
        // The suggestion dialog reuses the recyclerSearchEngine id for its list; row 1 is the
        // provider asserted below.
        clickRow(dialog(settings.supportFragmentManager, "SearchSuggestionDialog"), R.id.recyclerSearchEngine, 1)
        assertEquals("Duck duck go", prefs.setting.searchSuggestion)
        assertEquals("Duck duck go", text(settings, R.id.lbl_search_suggestion_by))
        // Changing the suggestion provider leaves the search engine at its default.
        assertEquals(Setting.SEARCH_ENGINE_GOOGLE, prefs.setting.searchEngine)
    }

    @Test
    fun cookiesCacheAndHistoryAreCleared() {
        val settings = openSettings()
        CookieManager.getInstance().setCookie("https://example.org/", "a=b")
        click(settings, R.id.relClearCookie)
        // Clearing cookies removes the one set just before, and a toast confirms it.
        assertNull(CookieManager.getInstance().getCookie("https://example.org/"))
        assertEquals(app.getString(R.string.all_cookies_delete), ShadowToast.getTextOfLatestToast())

        File(settings.cacheDir, "page.bin").writeText("x")
        click(settings, R.id.relClearCache)
        // listFiles returns null if the directory itself is gone, hence isNullOrEmpty.
        assertTrue(settings.cacheDir.listFiles().isNullOrEmpty())
        assertEquals(app.getString(R.string.cache_delete_success), ShadowToast.getTextOfLatestToast())

        val history = RepoProvider.provideHistoryViewModelFactory(app).create(HistoryViewModel::class.java)
        history.insert(History(null, null, "One", "https://one.example/"))
        val rows = history.historyList
        // awaitValue waits until the history LiveData shows the inserted row, so the clear below
        // acts on real data.
        rows.awaitValue { it.isNotEmpty() }
        click(settings, R.id.relClearBrowsingHistory)
        dialog<DialogFragment>(settings.supportFragmentManager, "ConfirmDeleteHistoryDialog").requireView().findViewById<Button>(R.id.btnOk).performClick()
        // The confirm dialog's OK must empty the same LiveData.
        rows.awaitValue { it.isEmpty() }
    }

    /**
     * row null presses OK without choosing. Either way OK must finish Settings and start a new
     * SettingActivity, which is built here so its resources use the locale then in force.
     */
    private fun chooseLanguage(row: Int?): SettingActivity {
        val settings = openSettings()
        click(settings, R.id.linearLanguage)
        val languages = dialog<DialogFragment>(settings.supportFragmentManager, "LanguageChooserDialog")
        row?.let { clickRow(languages, R.id.recyclerLanguage, it) }
        languages.requireView().findViewById<Button>(R.id.btnOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.isFinishing)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, restart.component!!.className)
        return Robolectric.buildActivity(SettingActivity::class.java, restart).setup().get()
    }

    @Test
    fun languageRestartsSettingsThenMainAndSplashAppliesIt() {
        // Row 1 is the language whose code is "de".
        val settings = chooseLanguage(1)
        assertEquals("de", prefs.setting.languageCode)
        assertEquals("de", LocaleList.getDefault()[0].language)
        // The restarted screen resolves even framework strings in German.
        assertEquals("Abbrechen", settings.getString(android.R.string.cancel))

        settings.onBackPressed()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Back from the restarted Settings starts Main with CLEAR_TASK and NEW_TASK, so the whole
        // stack is rebuilt in the new language.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)

        // The default goes back to US first, so the splash can only get German from the saved
        // languageCode.
        LocaleList.setDefault(LocaleList(Locale.US))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals("de", splash.resources.configuration.locales[0].language)
    }

    @Test
    fun languageOkWithoutChangeKeepsTheLanguage() {
        chooseLanguage(null)
        // OK without a choice still restarts Settings but keeps the language at "en".
        assertEquals("en", prefs.setting.languageCode)
    }

    @Test
    fun syncToGalleryIsObeyedByDownloads() {
        val settings = openSettings()
        // Gallery sync starts on; one click turns it off for the first download.
        click(settings, R.id.switchSyncToGallery)
        assertFalse(prefs.setting.syncToGallery)
        assertEquals(app.getString(R.string.off), text(settings, R.id.lblSyncToGallery))

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the OS pick a free port; every path answers with the same three bytes.
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 3); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3)) } }
        server.start()
        fun download(name: String): String {
            // The "/PrimeBrowser/" sub-folder is appended to the download location, so the file
            // lands at <location>/PrimeBrowser/<name>.
            Utils.startDownload("http://127.0.0.1:${server.address.port}/$name", "/PrimeBrowser/", settings, name, null)
            val file = File(prefs.setting.downloadLocation, "PrimeBrowser/$name")
            // Waits until no download is running and the file exists, so each download has ended
            // before the switch changes.
            waitFor("the download") { Utils.runningDownloads.isEmpty() && file.exists() }
            return file.path
        }
        val unsynced = download("a.mp4")
        click(settings, R.id.switchSyncToGallery)
        val synced = download("b.mp4")
        server.stop(0)
        waitFor("the scan") { ShadowMediaScannerConnection.getSavedPaths().contains(synced) }
        // Waiting for the synced path first means scanning has run, so the absence of the unsynced
        // path is meaningful.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(unsynced))
    }

    @Test
    fun howToPrivacyAndFeedbackOpenTheirTargets() {
        val settings = openSettings()
        click(settings, R.id.relHowToDownload)
        val intro = shadowOf(settings).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        val introActivity = Robolectric.buildActivity(IntroActivity::class.java, intro).setup().get()
        // Three taps on Next finish the intro.
        repeat(3) { introActivity.findViewById<Button>(R.id.btnNext).performClick() }
        assertTrue(introActivity.isFinishing)
        // Drains every start the intro recorded; opened from Settings, it must not start
        // MainActivity.
        assertTrue(generateSequence { shadowOf(introActivity).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })

        click(settings, R.id.relPrivacyPolicy)
        val privacy = shadowOf(settings).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, privacy.component!!.className)
        assertEquals(app.getString(R.string.url_privacy_policy), privacy.getStringExtra("link_to_show"))

        val storePage = "https://play.google.com/store/apps/details?id=com.alnoren.primebrowser"
        val browser = ComponentName("store.web", "Page")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With activity checks on, only the registered https handler resolves, so the market
        // intent cannot start and the feedback row falls back to the store web page.
        shadowOf(app).checkActivities(true)
        click(settings, R.id.relFeedback)
        assertEquals(storePage, shadowOf(settings).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(false)
        click(settings, R.id.relFeedback)
        // With checks off, the market intent starts as is.
        assertEquals("market://details?id=com.alnoren.primebrowser", shadowOf(settings).nextStartedActivity.dataString)
    }
}

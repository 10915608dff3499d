/*
 * Runs the browser's main screen, switching between a home view, a URL-entry view with suggestions
 * and a web page view, with currentHomeViewMode recording which one is showing. Tabs flow through
 * TabsViewModel. New or chosen tabs are inserted, and the allTabs observer picks one by
 * linkToShow, the stored currentTabId or the last tab. It then posts that tab to currentTab, whose
 * observer loads it only while currentTab is null, so every tab switch clears currentTab first.
 * BrowserView events update the address field, the action button's tag, the bookmark icon and the
 * stored tab. Typed text is either passed to the download dialog or turned into a page load by
 * smartUrlFilter.
 */
package com.alnoren.primebrowser.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.SearchSuggestionAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.ads.VideoAd
import com.alnoren.primebrowser.db.Bookmark
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.dialogs.DownloadChooserDialog
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.dialogs.RateUsDialog
import com.alnoren.primebrowser.dialogs.YoutubeRestrictionDialog
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.helpers.searchSuggestionHelper.SearchSuggestionHelper
import com.alnoren.primebrowser.interfaces.TabActivityToMainListener
import com.alnoren.primebrowser.models.AdSetting
import com.alnoren.primebrowser.models.AppPromotion
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.network.NetworkCall
import com.alnoren.primebrowser.network.NetworkData
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.util.Path
import com.alnoren.primebrowser.util.Resource
import com.alnoren.primebrowser.viewmodelfactories.AppPromotionViewModelFactory
import com.alnoren.primebrowser.viewmodels.AppPromotionViewModel
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel
import com.alnoren.primebrowser.viewmodels.HistoryViewModel
import com.alnoren.primebrowser.viewmodels.TabsViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        /**
         * Set in onCreate to the most recently created instance, so other code can reach the live
         * activity; reading it before any onCreate has run throws, because it is lateinit.
         */
        lateinit var mainActivity: MainActivity
    }

    private lateinit var tabsViewModel: TabsViewModel
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var appPromotionViewModel: AppPromotionViewModel
    private lateinit var bookmarkViewModel: BookmarkViewModel
    internal lateinit var sharedPrefHelper: SharedPrefHelper
    internal lateinit var suggestionHelper: SearchSuggestionHelper
    internal lateinit var suggestionAdapter: SearchSuggestionAdapter
    /**
     * Latest snapshot of every tab from the allTabs observer; it is null until the first emission
     * and is used by the swipe handler to find the next tab.
     */
    private var tabList: MutableList<Tabs>? = null
    /**
     * URL of a tab just inserted for opening. The allTabs observer looks for a tab whose lastPage
     * equals it and clears it once one is found.
     */
    private var linkToShow: String? = null
    /**
     * Tab being shown. Null means the next currentTab emission will be accepted and loaded, which
     * is why every path that switches tabs sets this to null first.
     */
    private var currentTab: Tabs? = null
    private var appPromotion: AppPromotion? = null
    /**
     * Local copy of the stored bookmarks, refreshed by the bookmark observer and compared against
     * the page URL in checkIsInBookmark.
     */
    private var bookmarkList = mutableListOf<Bookmark>()
    /**
     * Cancelled in onPause and whenever a page starts loading, so a pending suggestion search
     * cannot outlive the text it was started for.
     */
    var searchJob: Job? = null
    /**
     * Download found on the current page. It is set by onDownloadFound, cleared in
     * onPageStartLoading and read when the download button is pressed.
     */
    private var downloadDetails: DownloadDetails? = null
    /**
     * Created and told to load at the end of onCreate.
     */
    lateinit var videoAd: VideoAd
    private var icon: ByteArray = byteArrayOf() //it may be blank when you entering the link directly unable to find icon
    /*
     *  MODE:
     *      simple home = 0
     *      enter url = 1
     *      loading page = 2
     * */
    private var currentHomeViewMode: Int = -1
    /**
     * Makes sure the restriction dialog in onPageCommitVisible appears at most once for each
     * instance of this activity.
     */
    private var isOneTimeShow = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        mainActivity = this
        // Storage permission is requested only when it has not been granted yet. The result is not
        // awaited, so setup continues either way.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        }

        // The order matters: the view models and sharedPrefHelper must exist before the ad check,
        // handleIntent (which inserts tabs and writes currentTabId) and the observers.
        // handleIntent also runs before subscribeObserver, so linkToShow is already set when the
        // tab list is first observed.
        initViewModels()
        initControls()
        getAdDataIfNeeded()
        handleIntent(intent)
        subscribeObserver()
        setListener()
        applySetting()
        showRatingDialogIfNeeded()

        // The video ad is created and loaded last, after the screen and observers are ready.
        videoAd = VideoAd()
        videoAd.loadAd()
    }

    /**
     * Handles a link delivered to a running instance the same way as one delivered at launch,
     * opening it in a new tab.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }


    /**
     * The screenshot is taken before the tab is saved, so the stored image path points at a
     * picture of what was on screen when the app left the foreground.
     */
    override fun onPause() {
        super.onPause()

        // Save data if tab is present
        currentTab?.also {
            it.image = saveAndGetPathScreenShot()
            tabsViewModel.insertTab(it)
        }
        //cancel a running search
        searchJob?.cancel()
    }

    /**
     * Three cases apply in turn. A page with back history goes back. A visible toolbar means the
     * home view is showing, so the default back behaviour runs. Otherwise, in URL entry or on a
     * page with no history, the screen returns to the home view.
     */
    override fun onBackPressed() {
        if (webView.canGoBack) {
            webView.goBack()
            currentTab?.apply {
                try {
                    // Records the URL after goBack and saves the tab; any exception while doing
                    // this is swallowed, so going back never fails because of it.
                    lastPage = webView.url
                    tabsViewModel.insertTab(this)
                }catch (ignore: Exception){

                }
            }
        } else if (toolbar.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            showControlsForSimpleHome()
        }
    }

    /**
     * Clearing currentTab and setting currentTabId to -1 lets the allTabs observer choose the
     * inserted tab. When lastPage is null, as for a "Homepage" tab, linkToShow is null and the
     * observer falls back to the last tab in the list.
     */
    fun openInNewTab(tabs: Tabs) {
        currentTab = null
        sharedPrefHelper.currentTabId = -1
        linkToShow = tabs.lastPage
        tabsViewModel.insertTab(tabs)
    }

    /**
     * Only stores the tab; the shown tab, linkToShow and currentTabId are left as they are.
     */
    fun openInBackgroundTab(tabs: Tabs) {
        tabsViewModel.insertTab(tabs)
    }

    /**
     * Attaches the bookmark observer again, so the bookmark list and the icon are worked out
     * afresh.
     */
    fun refreshBookmark() {
        subscribeBookmarkObserver()
    }

    /**
     * The isInitialized guard stops this from throwing if the menu is prepared before initControls
     * has created the helper.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The item named action_previous_page calls goForward, so it is enabled by canGoForward.
        menu?.findItem(R.id.action_previous_page)?.isEnabled = webView.canGoForward
        if (this::sharedPrefHelper.isInitialized)
            menu?.findItem(R.id.action_desktop_site)?.isChecked = sharedPrefHelper.setting.isDesktopMode
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Screens reached from this menu are not started directly: their intent is handed to
     * AdManger's showInterstitialAd.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_desktop_site -> {
                // The toolbar version switches the user agent without reloading, while the popup
                // menu's version calls the reloading methods.
                toggleUserAgentNoReload(item)
            }
            R.id.action_new_tab -> {
                // The fourth argument is the tab's lastPage, null here so the home view shows, and
                // the last one marks the tab as private or not.
                val tab = Tabs(null, "Homepage", null, null, false)
                openInNewTab(tab)
            }

            R.id.action_new_private_tab -> {
                val tab = Tabs(null, "Homepage", null, null, true)
                openInNewTab(tab)
            }

            R.id.action_setting -> {
                val intent = Intent(this, SettingActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }

            R.id.action_previous_page -> {
                prepareSearchGround()
                webView.goForward()
            }

            R.id.action_history -> {
                val intent = Intent(this, HistoryActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)

            }

            R.id.action_bookmarks -> {
                val intent = Intent(this, BookmarkActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }

            R.id.action_share_with_friends -> {
                shareApp()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches on the identity of the clicked view and logs its resource entry name first.
     */
    override fun onClick(v: View?) {
        Log.e("onclick", "" + v?.let { resources.getResourceEntryName(it.id) })
        when (v) {
            // The label, the scanner icon, the home search box and the field itself all switch the
            // screen into URL-entry mode.
            lblUrl -> {
                prepareForEnterUrl()
            }

            imgScanner -> {
                prepareForEnterUrl()
            }

            relSearchShowCase -> {
                prepareForEnterUrl()
            }

            txtUrl -> {
                prepareForEnterUrl()
            }

            imgRefresh -> {
                handleRefreshClick()
            }

            // Shortcut tiles load a fixed home URL through directSearch, which waits for the
            // interstitial ad step before loading.
            relGoogle -> {
                directSearch("https://www.google.com/")
            }

            relYahoo -> {
                directSearch("https://in.yahoo.com/")
            }

            relPintrest -> {
                directSearch("https://in.pinterest.com/")
            }

            relTwitter -> {
                directSearch("https://twitter.com/")
            }

            relFacebook -> {
                directSearch("https://www.facebook.com/")
            }

            relInstagram -> {
                directSearch("https://www.instagram.com/")
            }

            // This tile opens another activity instead of loading a URL.
            relWhatsapp -> {
                val intent = Intent(this, WhatsAppStatusSaverActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }

            relTiktok -> {
                directSearch("https://www.tiktok.com/")
            }

            relBottomHome -> {
                showControlsForSimpleHome()
            }

            relBottomMyFiles -> {
                // The static isFromHome flag is set before launching, so the target activity can
                // read where it was opened from.
                MyFilesActivity.isFromHome = true
                val intent = Intent(this, MyFilesActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }

            relBottomDownload -> {
                DownloadingActivity.isFromHome = true
                val intent = Intent(this, DownloadingActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }

            relBottomTabs -> {
                startTabActivity()
            }

            imgBookmark -> {
                toggleBookmark()
            }

            imgMoreMenu -> {
                showBrowsingPopUpMenu()
            }

            fabDownload -> {
                showDownloadDialog()
            }

            relPromotion -> {
                openPromotionApp()
            }

        }

    }

    /**
     * ViewModelProvider scoped to this activity returns the same instances across configuration
     * changes. The three database-backed models get their factories from RepoProvider.
     */
    private fun initViewModels() {
        tabsViewModel =
            ViewModelProvider(this, RepoProvider.provideTabsViewModelFactory(this)).get(
                TabsViewModel::class.java
            )
        historyViewModel =
            ViewModelProvider(this, RepoProvider.provideHistoryViewModelFactory(this))
                .get(HistoryViewModel::class.java)
        bookmarkViewModel =
            ViewModelProvider(this, RepoProvider.provideBookmarkViewModelFactory(this))
                .get(BookmarkViewModel::class.java)
        appPromotionViewModel =
            ViewModelProvider(this, AppPromotionViewModelFactory()).get(AppPromotionViewModel::class.java)
    }

    /**
     * Tapping a suggestion searches for its title right away, while the write action only copies
     * the title into the field so it can be edited first.
     */
    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(this)
        suggestionHelper = SearchSuggestionHelper.getInstance(this)
        suggestionAdapter = SearchSuggestionAdapter(this)
        suggestionAdapter.setOnItemClickListener {
            performSearch(it.title)
        }
        suggestionAdapter.setOnItemWriteListener {
            txtUrl.setText(it.title)
        }
    }

    /**
     * Runs only while no ad settings data is stored. A loading dialog with an empty message covers
     * the screen while the fetch runs in a GlobalScope coroutine, which is not tied to this
     * activity's lifecycle. Every outcome dismisses the dialog and stores some AdSetting: the
     * parsed body when the response is non-empty, and the default AdSetting("0", AdSetting.Data())
     * on an empty body, an unsuccessful response or an exception.
     */
    private fun getAdDataIfNeeded() {
        if (sharedPrefHelper.adSetting.data == null) {
            //show loading screen
            val loadingDialog = LoadingDialog()
            val bundle = Bundle()
            bundle.putString("loading_message", "")
            loadingDialog.arguments = bundle
            loadingDialog.show(supportFragmentManager, loadingDialog.javaClass.simpleName)
            GlobalScope.launch {
                try {
                    val response = NetworkCall.getPostResponse(NetworkData.AD_SETTING)
                    loadingDialog.dismissAllowingStateLoss()
                    if (response.isSuccessful) {
                        val result = response.body()?.string()
                        result?.let { Log.e("main-response", it) }
                        if (result.isNullOrEmpty())
                            sharedPrefHelper.adSetting = AdSetting("0", AdSetting.Data())
                        else {
                            sharedPrefHelper.adSetting =
                                Gson().fromJson(result, AdSetting::class.java)
                            // The banner is refreshed only after real settings have been parsed,
                            // not after a default has been stored.
                            bannerAd.refresh()
                        }
                    } else
                        sharedPrefHelper.adSetting = AdSetting("0", AdSetting.Data())
                } catch (e: Exception) {
                    loadingDialog.dismissAllowingStateLoss()
                    sharedPrefHelper.adSetting = AdSetting("0", AdSetting.Data())
                }
            }
        }
    }

    /**
     * Handles two sources: the intent's data URI and the "link_to_show" extra. Each creates a new
     * non-private tab whose lastPage is the link and sets linkToShow so the observer selects it.
     * If both are present, two tabs are inserted and linkToShow ends up holding the extra's link.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.dataString?.also {
            currentTab = null
            sharedPrefHelper.currentTabId = -1
            val tab = Tabs(null, "Home page", null, it, false)
            linkToShow = it
            tabsViewModel.insertTab(tab)
        }

        if (intent?.hasExtra("link_to_show") == true) {
            currentTab = null
            sharedPrefHelper.currentTabId = -1
            val link = intent.getStringExtra("link_to_show")
            val tab = Tabs(null, "Home page", null, link, false)
            linkToShow = link
            tabsViewModel.insertTab(tab)
        }
    }

    private fun subscribeObserver() {
        tabsViewModel.allTabs?.observe(this, Observer {
            tabList = it.toMutableList()
            // The link being opened wins, then the stored tab id, then the last tab. If linkToShow
            // matches no tab yet, tab is null, nothing is posted and linkToShow is kept for the
            // next emission.
            val tab = when {
                linkToShow != null -> {
                    it.find { tabs -> tabs.lastPage == linkToShow }
                }
                sharedPrefHelper.currentTabId != -1 -> {
                    it.find { tabs -> tabs.id == sharedPrefHelper.currentTabId }
                }
                else -> {
                    it.last()
                }
            }
            tab?.also {
                linkToShow = null
                // Remembers the chosen tab so that later list emissions pick the same tab again by
                // id.
                sharedPrefHelper.currentTabId = it.id!!
                // Selection goes through the currentTab LiveData, so loading happens in one place,
                // the observer below.
                tabsViewModel.currentTab.postValue(it)
            }
        })
        // Emissions are ignored while a tab is already shown. Switching therefore needs currentTab
        // set to null first, as in openInNewTab, handleIntent, onSelect and the swipe handler.
        tabsViewModel.currentTab.observe(this, Observer { it ->
            if (currentTab != null)
                return@Observer
            currentTab = it
            invalidateOptionsMenu()
            if (it.isPrivate)
                fillColorBlack()
            else
                fillColorRed()

            // A tab with a saved page goes straight into web mode and loads that page; a tab
            // without one shows the home view.
            if (!it.lastPage.isNullOrEmpty()) {
                prepareSearchGround()
                webView.load(it.lastPage!!)
            } else {
                fillData()
            }
        })
        // The promotion card is shown only for a Success result; Loading and Error both hide it
        // and drop the stored promotion.
        appPromotionViewModel.appPromotionLive.observe(this, Observer {
            when (it) {
                is Resource.Success -> {
                    appPromotion = it.data
                    relPromotion.beVisible()
                    Glide.with(this).load(it.data?.data?.image).into(imgAppPromotion)
                    lblPromotionAppName.text = it.data?.data?.appName
                }
                is Resource.Loading, is Resource.Error -> {
                    appPromotion = null
                    relPromotion.beGone()
                }
            }
        })
        subscribeBookmarkObserver()
    }

    private fun subscribeBookmarkObserver() {
        bookmarkViewModel.bookMarkList.observe(this, Observer {
            bookmarkList = it.toMutableList()
            checkIsInBookmark()
        })

    }

    private fun setListener() {
        lblUrl.setOnClickListener(this)
        imgScanner.setOnClickListener(this)
        relSearchShowCase.setOnClickListener(this)
        imgBookmark.setOnClickListener(this)
        imgMoreMenu.setOnClickListener(this)
        imgRefresh.setOnClickListener(this)
        relGoogle.setOnClickListener(this)
        relYahoo.setOnClickListener(this)
        relPintrest.setOnClickListener(this)
        relFacebook.setOnClickListener(this)
        relInstagram.setOnClickListener(this)
        relTwitter.setOnClickListener(this)
        relWhatsapp.setOnClickListener(this)
        relTiktok.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomMyFiles.setOnClickListener(this)
        relBottomDownload.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
        fabDownload.setOnClickListener(this)
        relPromotion.setOnClickListener(this)

        // The spinner is stopped at once; the progress bar reports the reload from then on.
        swipeRefreshToWebView.setOnRefreshListener {
            webView.reload()
            swipeRefreshToWebView.isRefreshing = false
        }
        // Focusing the field by any means also enters URL-entry mode.
        txtUrl.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                prepareForEnterUrl()
            }
        }
        txtUrl.setOnEditorActionListener(onEditorActionListener)
        txtUrl.addTextChangedListener(textWatcher)

        webView.setWebViewEventListener(webViewEventListener)

        //allow pull to refresh only when the page is scrolled to the top
        swipeRefreshToWebView.viewTreeObserver.addOnScrollChangedListener {
            // Pull-to-refresh is enabled only when the page is scrolled to the top, so the gesture
            // does not compete with scrolling the page up.
            swipeRefreshToWebView.isEnabled = webView.getScrollY == 0
        }
    }

    /**
     * Invalidates the options menu so that onPrepareOptionsMenu sets the desktop-mode check from
     * the stored setting.
     */
    private fun applySetting() {
        invalidateOptionsMenu()
    }

    /**
     * The count is read before it is incremented. If it starts at 0, the first launch shows
     * nothing, and the dialog then appears while the count is 1 through 5, which is the next five
     * launches.
     */
    private fun showRatingDialogIfNeeded() {
        if (sharedPrefHelper.appOpenCount in 1..5) {
            val ratingDialog = RateUsDialog()
            ratingDialog.show(supportFragmentManager, ratingDialog.javaClass.simpleName)
        }
        sharedPrefHelper.appOpenCount += 1
    }

    /**
     * Shows the home view and attaches the suggestion adapter to the list.
     */
    private fun fillData() {
        showControlsForSimpleHome()
        recyclerHomeSearch.adapter = suggestionAdapter
    }

    /**
     * The tag records the button's current role. prepareForEnterUrl sets "search_image",
     * onPageStartLoading sets "clear_image" and onPageCommitVisible sets "refresh_image".
     */
    private fun handleRefreshClick() {
        when (imgRefresh.tag) {
            "refresh_image" -> {
                hideKeyboard()
                webView.reload()
            }

            "search_image" -> {
                val url = Path(txtUrl.text.toString())
                // An http or https URL that Path does not treat as a web page opens the download
                // dialog; anything else is searched or loaded.
                if (url.isHttpProtocol && !url.isWebPage) {
                    download(url.url)
                } else
                    performSearch(txtUrl.text.toString())
            }

            "clear_image" -> {
                // The field is cleared only when stopLoadingPage returns false.
                if (!webView.stopLoadingPage())
                    txtUrl.setText(null)
            }
        }
    }

    /**
     * Empty input returns to the home view. Otherwise "%s" is appended to the engine URL to make a
     * template; for an engine URL ending in "?q=" the template ends in "?q=%s". smartUrlFilter
     * then decides between loading the input as a URL and filling the template.
     */
    private fun performSearch(searchKeyword: String) {
        if (searchKeyword.isEmpty()) {
            showControlsForSimpleHome()
            return
        }
        hideKeyboard()
        val searchUrl = SharedPrefHelper(this).setting.getCurrentEngineUrl() + "%s"
        prepareSearchGround()
        webView.load(smartUrlFilter(searchKeyword.trim(), true, searchUrl))
    }

    /**
     * Switches to web mode and loads the URL inside the callback given to the interstitial ad
     * call.
     */
    private fun directSearch(url: String) {
        AdManger.getInstance().showInterstitialAd(this) {
            prepareSearchGround()
            webView.load(url)
        }
    }

    private fun startTabActivity() {
        // The static listener is registered before launch, so a tab picked in TabsActivity comes
        // back through onSelect.
        TabsActivity.onTabActivityToMainListener = onTabActivityToMainListener
        TabsActivity.isFromHome = true
        val intent = Intent(this, TabsActivity::class.java)
        AdManger.getInstance().showInterstitialAd(this, intent)
    }

    /**
     * The tag is read as the current state. The icon and tag flip at once, then the database is
     * updated; later, the bookmark observer re-checks them through checkIsInBookmark. A new
     * bookmark uses the last favicon received in onHistory, which may be empty, together with the
     * tab's title.
     */
    private fun toggleBookmark() {
        when (imgBookmark.tag.toString()) {
            "bookmarked" -> {
                imgBookmark.setImageResource(R.drawable.ic_bookmark)
                imgBookmark.tag = "bookmark"
                bookmarkViewModel.delete(webView.url)
            }

            "bookmark" -> {
                imgBookmark.setImageResource(R.drawable.ic_bookmarked)
                imgBookmark.tag = "bookmarked"
                bookmarkViewModel.insert(
                    Bookmark(
                        null, icon, currentTab?.title, webView.url
                    )
                )
            }
        }
    }

    /**
     * Offers the toolbar menu's actions plus copy link and share. Here the desktop toggle reloads
     * the page, and the listener returns true to consume every click.
     */
    private fun showBrowsingPopUpMenu() {
        val popupMenu = PopupMenu(this, imgMoreMenu)
        popupMenu.menuInflater.inflate(R.menu.menu_browsing, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_setting -> {
                    val intent = Intent(this, SettingActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }

                R.id.action_share_with_friends -> {
                    shareApp()
                }

                R.id.action_history -> {
                    val intent = Intent(this, HistoryActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }
                R.id.action_bookmarks -> {
                    val intent = Intent(this, BookmarkActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }
                R.id.action_previous_page -> {
                    prepareSearchGround()
                    webView.goForward()
                }
                R.id.action_new_private_tab -> {
                    val tab = Tabs(null, "Homepage", null, null, true)
                    openInNewTab(tab)
                }
                R.id.action_new_tab -> {
                    val tab = Tabs(null, "Homepage", null, null, false)
                    openInNewTab(tab)
                }
                R.id.action_desktop_site_browsing -> {
                    toggleUserAgentReload(it)
                }
                R.id.action_copy_link -> {
                    copyLink()
                }
                R.id.action_share -> {
                    shareLink()
                }
            }
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
        currentTab?.also {
            popupMenu.menu.findItem(R.id.action_previous_page)?.isEnabled =
                webView.canGoForward
        }
        popupMenu.menu.findItem(R.id.action_desktop_site_browsing)?.isChecked =
            sharedPrefHelper.setting.isDesktopMode
    }

    /**
     * Hides the button first; when no download details are held, no dialog opens.
     */
    private fun showDownloadDialog() {
        fabDownload.beGone()
        val details = downloadDetails
        if (details != null) {
            val downloadChooserDialog = DownloadChooserDialog()
            val bundle = Bundle()
            bundle.putSerializable("download_details", details)
            downloadChooserDialog.arguments = bundle
            downloadChooserDialog.show(
                supportFragmentManager,
                downloadChooserDialog.javaClass.simpleName
            )
        }
    }

    /**
     * Builds download details for a direct file link: the target path is the configured download
     * location joined with the filename Path reports, and the resolution list holds one entry with
     * the URL. Inputs that fail the Path check are ignored, and any exception during the build
     * means no dialog appears.
     */
    fun download(url: String) {
        val path = Path(url)
        if (path.isHttpProtocol && !path.isWebPage) {
            try {
                // get details if it find downloadable
                val filePath = File(
                    SharedPrefHelper(applicationContext).setting.downloadLocation,
                    path.filename
                ).path

                val details = DownloadDetails(
                    filePath,
                    0,
                    mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null,
                            path.url, null
                        )
                    ), null, path.url
                )
                //show user to select which format to download
                val downloadChooserDialog = DownloadChooserDialog()
                val args = Bundle()
                args.putSerializable("download_details", details)
                downloadChooserDialog.arguments = args
                downloadChooserDialog.show(
                    supportFragmentManager,
                    downloadChooserDialog.javaClass.simpleName
                )
            } catch (e: Exception) {
            }
        }
    }

    private fun openPromotionApp() {
        // Opens the promotion's URL through ACTION_VIEW; nothing happens when no promotion has
        // loaded.
        appPromotion?.also {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.data?.url)))
        }
    }


    /**
     * Flips the menu check, switches the web view's user agent and saves the flag. The setting
     * object is assigned back to sharedPrefHelper.setting so the change is stored.
     */
    private fun toggleUserAgentReload(menuItem: MenuItem) {
        val setting = sharedPrefHelper.setting
        if (menuItem.isChecked) {
            menuItem.isChecked = false
            webView.setMobileUserAgent()
            setting.isDesktopMode = false
        } else {
            menuItem.isChecked = true
            webView.setDesktopUserAgent()
            setting.isDesktopMode = true
        }
        sharedPrefHelper.setting = setting
    }

    /**
     * Same as toggleUserAgentReload except for which BrowserView user-agent methods it calls.
     */
    private fun toggleUserAgentNoReload(menuItem: MenuItem) {
        val setting = sharedPrefHelper.setting
        if (menuItem.isChecked) {
            menuItem.isChecked = false
            webView.setMobileUserAgentNoReload()
            setting.isDesktopMode = false
        } else {
            menuItem.isChecked = true
            webView.setDesktopUserAgentNoReload()
            setting.isDesktopMode = true
        }
        sharedPrefHelper.setting = setting
    }

    /**
     * Shares a fixed invitation text through the system chooser.
     */
    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Hello Friends,  Install an amazing application from Play store to download video from video site Download app from below link \n\n https://play.google.com/store/apps/details?id=com.alnoren.primebrowser"
        )
        startActivity(Intent.createChooser(intent, "Invite Friends via"))
    }

    private fun smartUrlFilter(url: String, canBeSearch: Boolean, searchUrl: String): String {
        var inUrl = url.trim()
        val hasSpaces = inUrl.contains(' ')

        val matcher = Constants.ACCEPTED_URI_SCHEMA.matcher(inUrl)
        if (matcher.matches()) {
            // force scheme part to lower case
            val scheme = matcher.group(1)
                ?: throw IllegalArgumentException("matches() implies this is non null")
            val lcScheme = scheme.lowercase(Locale.getDefault())
            if (lcScheme != scheme) {
                inUrl = lcScheme + matcher.group(2)
            }
            // A schemed input with spaces is returned with each space as %20 if it still passes
            // the web URL pattern; otherwise it is returned unchanged.
            return if (hasSpaces && Patterns.WEB_URL.matcher(inUrl).matches()) {
                inUrl.replace(" ", "%20")
            } else inUrl
        }
        if (!hasSpaces) {
            if (Patterns.WEB_URL.matcher(inUrl).matches()) {
                return URLUtil.guessUrl(inUrl)
            }
        }

        // If it may be a search query, build the search url for it.
        return if (canBeSearch) {
            URLUtil.composeSearchUrl(inUrl, searchUrl, "%s")
        } else ""
    }

    /**
     * Returns early when the home view is already showing, so the tab's lastPage is cleared only
     * when actually leaving another mode. It hides the web view and the suggestions, shows the
     * toolbar and the bottom bar, and asks for a fresh promotion. It then clears and saves the
     * shown tab's lastPage, so the tab reopens on the home view.
     */
    private fun showControlsForSimpleHome() {
        if (currentHomeViewMode == 0)
            return
        relTopSearch.beGone()
        relSearchShowCase.beVisible()
        recyclerHomeSearch.beGone()
        suggestionAdapter.differ.submitList(null)
        toolbar.beVisible()
        fabDownload.beGone()
        linearBottomNavView.beVisible()
        txtUrl.setText(null)
        invalidateOptionsMenu()
        webView.hide()
        scrollView.beVisible()
        progressLoading.beGone()
        // A transparent foreground removes the dimming overlay that URL-entry mode puts over the
        // home content.
        scrollView.foreground = ColorDrawable(0)
        showAppPromotion()
        currentHomeViewMode = 0
        currentTab?.apply {
            try {
                lastPage = null
                tabsViewModel.insertTab(this)
            }catch (ignore: java.lang.Exception){
            }
        }
    }

    /**
     * Dims the home content with a translucent overlay, turns the action button into search,
     * resets the progress bar and empties the field and the suggestions before marking mode 1.
     */
    private fun prepareForEnterUrl() {
        toolbar.beGone()
        relTopSearch.beVisible()
        relSearchShowCase.beGone()
        imgRefresh.setImageResource(R.drawable.ic_search)
        imgRefresh.tag = "search_image"
        scrollView.foreground = ColorDrawable(Color.parseColor("#68000000"))
        recyclerHomeSearch.beVisible()
        progressLoading.beVisible()
        progressLoading.progress = 0
        recyclerHomeSearch.adapter = suggestionAdapter
        fabDownload.beGone()
        txtUrl.setText(null)

        suggestionAdapter.differ.submitList(null)
        currentHomeViewMode = 1
    }

    /**
     * Switches to web mode without touching the action button or hiding the progress bar; the
     * page-load callbacks update both.
     */
    private fun prepareSearchGround() {
        webView.show()
        suggestionAdapter.differ.submitList(null)
        recyclerHomeSearch.beGone()
        relTopSearch.beVisible()
        relSearchShowCase.beGone()
        toolbar.beGone()
        scrollView.beGone()
        progressLoading.progress = 0
        currentHomeViewMode = 2

    }

    /**
     * In modes 0 and 1 the home container's drawing cache is copied. In any other mode, including
     * the initial -1, the web view's picture is drawn into a 1000-pixel-tall bitmap that is as
     * wide as the picture, or 500 when its width is not positive. The PNG replaces any earlier
     * file for the same tab, and the quality value has no effect for PNG.
     */
    private fun saveAndGetPathScreenShot(): String {
        val bitmap = if (currentHomeViewMode == 0 || currentHomeViewMode == 1) {
            relContainerForScrollviewSndSearch.isDrawingCacheEnabled = true
            relContainerForScrollviewSndSearch.buildDrawingCache()
            val bitmapScreenshot =
                Bitmap.createBitmap(relContainerForScrollviewSndSearch.drawingCache)
            relContainerForScrollviewSndSearch.isDrawingCacheEnabled = false
            bitmapScreenshot
        } else {
            val pictureDrawable = PictureDrawable(webView.capturePicture())
            val bitmap = Bitmap.createBitmap(
                if (pictureDrawable.intrinsicWidth > 0) pictureDrawable.intrinsicWidth else 500,
                1000,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawPicture(pictureDrawable.picture)
            bitmap
        }

        // The file is named after the tab id, so tab 7 writes "7.png"; with no current tab the
        // name becomes "null.png".
        val file = File(getExternalFilesDir(null)?.path, "${currentTab?.id}.png")
        if (file.exists()) {
            file.delete()
        }

        file.createNewFile()
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos)
        file.writeBytes(bos.toByteArray())
        return file.path
    }

    private fun showAppPromotion() {
        // Only triggers the fetch; the result arrives through the appPromotionLive observer.
        appPromotionViewModel.getAppPromotion()
    }


    private fun copyLink() {
        // Copies the current page URL to the clipboard and confirms it with a toast.
        val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("url", webView.url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    private fun shareLink() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, webView.url)
        }
        startActivity(Intent.createChooser(sendIntent, "Share with"))
    }

    fun showDownloadingBadge() {

    }

    /**
     * Compares bookmark URLs to the page URL as exact strings and sets the icon and the tag that
     * toggleBookmark reads.
     */
    private fun checkIsInBookmark() {
        if (
            bookmarkList.find {
                it.siteUrl == webView.url
            } == null
        ) {
            imgBookmark.setImageResource(R.drawable.ic_bookmark)
            imgBookmark.tag = "bookmark"
        } else {
            imgBookmark.setImageResource(R.drawable.ic_bookmarked)
            imgBookmark.tag = "bookmarked"
        }
    }

    fun showDownloadedBadge() {
        // The count is kept in the label's tag, which must already hold an integer or toInt
        // throws. With tag 9 the count becomes 10 and shows "9+", and it keeps rising behind that
        // text. The zero branch is reached only if the tag held -1.
        var size = lblDownloadedCount.tag.toString().toInt()
        size += 1
        lblDownloadedCount.beVisible()
        when {
            size >= 10 -> {
                lblDownloadedCount.text = "9+"
            }
            size == 0 -> {
                lblDownloadedCount.beGone()
            }
            else -> {
                lblDownloadedCount.text = size.toString()
            }
        }
        lblDownloadedCount.tag = size

    }

    /**
     * Resets the counter that showDownloadedBadge reads and hides the label.
     */
    fun removeDownloadedBadge() {
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    fun loadUrl(url: String) {
        // Loads straight into the web view without changing the view mode or the current tab.
        webView.loadUrl(url)
    }

    private val onTabActivityToMainListener = object :
        TabActivityToMainListener {
        // Shows the home view, then posts the picked tab. Clearing currentTab first lets the
        // currentTab observer accept it and load its lastPage, if it has one.
        override fun onSelect(tabs: Tabs) {
            currentTab = null
            showControlsForSimpleHome()
            tabsViewModel.currentTab.postValue(tabs)
        }

        override fun onRemove(tabs: Tabs) {

        }
    }
    private val webViewEventListener = object : BrowserView.WebViewEventListener {
        @SuppressLint("SetTextI18n")
        override fun onPageCommitVisible() {
            txtUrl.setText(webView.url)
            imgRefresh.setImageResource(R.drawable.ic_refresh)
            imgRefresh.tag = "refresh_image"
            progressLoading.beGone()
            checkIsInBookmark()
            currentTab?.apply {
                lastPage = webView.url
                image = saveAndGetPathScreenShot()
                title = webView.title
                tabsViewModel.insertTab(this)
            }

            // Only these four exact home URLs match, so other pages on the same site never show
            // the dialog, which appears at most once because of isOneTimeShow.
            when (webView.url) {
                "https://www.youtube.com/",
                "http://www.youtube.com/",
                "https://m.youtube.com/",
                "http://m.youtube.com/" -> {
                    if (!isOneTimeShow) {
                        isOneTimeShow = true
                        val youtubeDialog = YoutubeRestrictionDialog()
                        youtubeDialog.show(
                            supportFragmentManager,
                            youtubeDialog.javaClass.simpleName
                        )
                    }
                }
            }
        }

        // Turns the button into clear, cancels any pending suggestion search and drops the
        // previous page's download details, so the download button reflects only the new page.
        override fun onPageStartLoading() {
            progressLoading.beVisible()
            searchJob?.cancel()
            imgRefresh.setImageResource(R.drawable.ic_clear)
            imgRefresh.tag = "clear_image"
            txtUrl.setText(webView.url)
            fabDownload.beGone()
            recyclerHomeSearch.beGone()
            suggestionAdapter.differ.submitList(null)
            downloadDetails = null
        }

        override fun showToolbar() {}

        override fun hideToolbar() {}

        override fun onProgressChange(progress: Int) {
            progressLoading.progress = progress
        }

        // Keeps the details for showDownloadDialog and shows the download button.
        override fun onDownloadFound(downloadDetails: DownloadDetails) {
            this@MainActivity.downloadDetails = downloadDetails
            fabDownload.beVisible()

        }

        override fun onRightToLeftSwipe() {
            // Closes the shown tab and moves to the next tab of the same privacy. With normal tabs
            // 3, 5 and 8 and tab 5 shown, index 1 gives next id 8. With tab 8 shown, 2 + 1 >= 3,
            // so the id is reset and insertTab() adds a tab that the observer reaches through its
            // last-tab fallback. A shown tab missing from the list gives index -1, so the first
            // tab is chosen.
            val isPrivateBrowsing = currentTab?.isPrivate == true
            val list = tabList?.filter {
                it.isPrivate == isPrivateBrowsing
            }
            val currentTabIndex = list?.indexOfFirst {
                it.id == currentTab?.id
            } ?: -1
            if ((currentTabIndex + 1) >= (list?.size ?: 0)) {
                sharedPrefHelper.currentTabId = -1
                tabsViewModel.insertTab()
            } else {
                val nextTabId = list?.get(currentTabIndex + 1)?.id ?: -1
                sharedPrefHelper.currentTabId = nextTabId
            }
            // Removing the tab and clearing currentTab lets the tab chosen above be loaded when
            // the tab list next changes.
            tabsViewModel.removeTab(currentTab)
            currentTab = null
        }

        override fun onHistory(history: History) {
            // The last favicon that was received is kept when the history entry carries none;
            // toggleBookmark uses it.
            icon = history.icon ?: icon
            // History is recorded only for a non-private tab. With no current tab the comparison
            // is false, so nothing is stored.
            if (currentTab?.isPrivate == false)
                historyViewModel.insert(history)
        }
    }
    private val onEditorActionListener = object : TextView.OnEditorActionListener {
        // Every editor action, whatever its id, is handled the same way and consumed by returning
        // true.
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            val url = Path(txtUrl.text.toString())
            if (url.isHttpProtocol && !url.isWebPage) {
                download(url.url)
            } else {
                performSearch(txtUrl.text.toString())
            }
            hideKeyboard()
            return true
        }
    }
    private val textWatcher = MainActivityTextWatcher(this)

    /**
     * Private-tab theme: dark search backgrounds, the private color on the toolbar and the home
     * container, and white labels.
     */
    private fun fillColorBlack() {
        relSearchBackground.background =
            ContextCompat.getDrawable(this, R.drawable.enter_url_background_dark)
        relSearchBackgroundTop.background =
            ContextCompat.getDrawable(this, R.drawable.enter_url_background_dark)
        toolbar.background =
            ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        relContainerForScrollviewSndSearch.background =
            ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        scrollView.background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        linearBottomNavView.background =
            ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        imgHome.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                R.color.privateTabColor
            )
        )
        lblGoogle.setTextColor(Color.WHITE)
        lblYahoo.setTextColor(Color.WHITE)
        lblPintrest.setTextColor(Color.WHITE)
        lblTwitter.setTextColor(Color.WHITE)
        lblFacebook.setTextColor(Color.WHITE)
        lblInstagram.setTextColor(Color.WHITE)
        lblWhatsapp.setTextColor(Color.WHITE)
        lblTiktok.setTextColor(Color.WHITE)
        lblPromotionAppName.setTextColor(Color.WHITE)
    }

    /**
     * Normal-tab theme. It resets every view that fillColorBlack changes, so switching from a
     * private tab to a normal one fully restores the look.
     */
    private fun fillColorRed() {
        relSearchBackground.background =
            ContextCompat.getDrawable(this, R.drawable.enter_url_background)
        relSearchBackgroundTop.background =
            ContextCompat.getDrawable(this, R.drawable.enter_url_background)
        toolbar.background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        relContainerForScrollviewSndSearch.background =
            ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        scrollView.background = ColorDrawable(Color.WHITE)
        linearBottomNavView.background =
            ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        imgHome.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        lblGoogle.setTextColor(Color.BLACK)
        lblYahoo.setTextColor(Color.BLACK)
        lblPintrest.setTextColor(Color.BLACK)
        lblTwitter.setTextColor(Color.BLACK)
        lblFacebook.setTextColor(Color.BLACK)
        lblInstagram.setTextColor(Color.BLACK)
        lblWhatsapp.setTextColor(Color.BLACK)
        lblTiktok.setTextColor(Color.BLACK)
        lblPromotionAppName.setTextColor(Color.BLACK)
    }

    private fun hideKeyboard() {
        // Uses the content root's window token, so the keyboard is hidden whichever view has
        // focus.
        val view = findViewById<View>(android.R.id.content)
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}

/*
 * Hosts one WebView inside a RelativeLayout. It creates the WebView on show(), drops it on hide(),
 * and forwards page, download, history, swipe and toolbar events to a single WebViewEventListener.
 * load() starts a URL and attaches customWebChromeClient and customWebViewClient. The view client
 * blocks ad requests using a per-URL cache, passes resource URLs to WebScrapper to find media, and
 * sends mailto, intent and file links to other apps. Touches go to TouchListener, which shows or
 * hides the toolbar, and then to a GestureDetector that handles flings and long presses. A long
 * press asks the WebView for the focused link through WebViewHandler, whose reply opens
 * BrowserViewLongPressDialog.
 */
package com.alnoren.primebrowser.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.net.MailTo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.dialogs.BrowserViewLongPressDialog
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.dpToPx
import com.alnoren.primebrowser.helpers.AdBlockerHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.helpers.webscrappers.WebScrapper
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BrowserView : RelativeLayout {
    /**
     * Set true by every progress callback and set false by onPageFinished or stopLoadingPage.
     */
    private var isLoading = false
    /**
     * Set when DownloadListener reports a download and cleared at the start of every page.
     */
    private var isdownloadFromDownloadListener = false
    private var webView: WebView? = null
    private var webViewEventListener: WebViewEventListener? = null
    private lateinit var webViewHandler: WebViewHandler
    /**
     * Property initializers run after the super constructor call, so context is already set here.
     */
    private var sharedPrefHelper = SharedPrefHelper(context!!)
    /**
     * The device's maximum fling speed in pixels per second; onFling divides vertical speed by it
     * to get a percentage.
     */
    private var maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
    private var webScrapper = WebScrapper()
    /**
     * The page URL for which fetchMediaFromApi was last started, so the API lookup runs once per
     * page even though onLoadResource fires for every resource.
     */
    private var lastOpenUrl = ""
    // The WebView asks shouldInterceptRequest from several worker threads at once.
    private val loadedUrls =  ConcurrentHashMap<String, Boolean>()
    /**
     * Records the last user agent chosen by getUserAgent or forced by the facebook branch of
     * onLoadResource; the public setters do not update it.
     */
    private var lastUserAgent = ""

    companion object{
        /**
         * getUserAgent picks the desktop or mobile string from the desktop-mode setting, and
         * onLoadResource switches to the legacy string for facebook resources.
         */
        const val USER_AGENT_DESKTOP = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36"
        const val USER_AGENT_MOBILE = "Mozilla/5.0 (Linux; Android 10; Pixel Build/QP1A.190711.019; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36"
        const val USER_AGENT_MOBILE_LAGACY = "Mozilla/5.0 (Linux; Android 4.4; sdk Build/KRT16L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36"
    }

    /**
     * All three constructors pass straight to RelativeLayout, so the view can be built in code or
     * inflated from XML.
     */
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setWebViewEventListener(webViewEventListener: WebViewEventListener) {
        this.webViewEventListener = webViewEventListener
    }

    fun show(){
        beVisible()

        // show() builds a fresh WebView with no back history only when none is shown.
        // webViewHandler is rebuilt around it.
        if (webView != null) return
        webView = WebView(context)
        webView?.apply {
            isNestedScrollingEnabled = true
            isFocusableInTouchMode = true
            isFocusable = true
            setBackgroundColor(Color.WHITE)
            isScrollbarFadingEnabled = true
            isSaveEnabled = true
            setNetworkAvailable(true)
            setDownloadListener(DownloadListener())
            setOnTouchListener(TouchListener())

            // JavaScript is on but cannot open windows by itself, media needs a user gesture, and
            // file URLs cannot reach other files or origins. Form data saving follows the
            // savePassword setting at the moment the WebView is built.
            settings.apply {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = false
                mediaPlaybackRequiresUserGesture = true
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                domStorageEnabled = true
                setAppCacheEnabled(true)
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // getUserAgent also stores the chosen string in lastUserAgent.
                userAgentString = this@BrowserView.getUserAgent()
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                allowContentAccess = true
                allowFileAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                saveFormData = sharedPrefHelper.setting.savePassword
            }
        }

        // webViewHandler is lateinit and assigned only here. Long presses reach it only through
        // the touch listener set on this WebView, so it is always set before use.
        webViewHandler = WebViewHandler(webView!!)

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        webView?.layoutParams = params
        addView(webView!!)
    }

    /**
     * Because webView becomes null, the next show() builds a new WebView, and the getters below
     * return "", false or 0 until then.
     */
    fun hide(){
        beGone()
        removeView(webView)
        webView?.stopLoading()
        webView = null
    }

    /**
     * Does nothing while hidden. The clients are attached on each call, after loadUrl; the load's
     * callbacks arrive later on this same thread, so they still reach these clients.
     */
    fun load(url: String){
        webView?.loadUrl(url)
        webView?.webChromeClient = customWebChromeClient
        webView?.webViewClient = customWebViewClient
    }

    /**
     * Has the side effect of storing the returned string in lastUserAgent.
     */
    private fun getUserAgent(): String{
        return if (sharedPrefHelper.setting.isDesktopMode){
            lastUserAgent = USER_AGENT_DESKTOP
            USER_AGENT_DESKTOP
        } else{
            lastUserAgent = USER_AGENT_MOBILE
            USER_AGENT_MOBILE
        }
    }

    /**
     * Passes the download headers, plus the current page title and URL, to WebScrapper. Only a
     * non-null result is reported to the listener and sets isdownloadFromDownloadListener.
     */
    private inner class DownloadListener: android.webkit.DownloadListener {
        override fun onDownloadStart(
            url: String?, userAgent: String?, contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            val downloadDetails = webScrapper
                .downloadDetailsFromDownloadStart(url, contentDisposition, mimetype, contentLength, webView?.title?: "", webView?.url?: "")
            downloadDetails?.let {
                webViewEventListener?.onDownloadFound(it)
                isdownloadFromDownloadListener = true
            }
        }
    }


    private val customWebViewClient = object: WebViewClient(){
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            isdownloadFromDownloadListener = false
            webViewEventListener?.onPageStartLoading()
        }

        // Clears isLoading, but a later onProgressChanged call sets it true again.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            isLoading = false
            webViewEventListener?.onPageCommitVisible()
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            (url?: return).let { pageUrl ->
                val curURL = webView?.url ?: ""
                if (!(curURL.contains("https://www.youtube.com/", true) ||
                        curURL.contains("https://m.youtube.com/", true) ||
                        curURL.contains("https://www.youtube.com/watch?v", true) ||
                        curURL.contains(".youtube.com/"))
                ){
                    // For example, a page that loads 40 resources starts fetchMediaFromApi only on
                    // the first one. Moving to a new page URL starts it again.
                    if (lastOpenUrl != curURL){
                        lastOpenUrl = curURL
                        webScrapper.haveToSearchForVideo = true
                        // haveToSearchForVideo stays true only when the API returns nothing. A
                        // result is reported only if it has at least one resolution, and the
                        // report runs through Dispatchers.Main so the listener is called on the
                        // main thread.
                        webScrapper.fetchMediaFromApi(curURL, webView?.title?: "") {
                            webScrapper.haveToSearchForVideo = it == null
                            it?.let { downloadDetails ->
                                GlobalScope.launch(Dispatchers.Main) {
                                    if (downloadDetails.resolutionList.isNotEmpty()) {
                                        webViewEventListener?.onDownloadFound(downloadDetails)
                                    }
                                }
                            }
                        }
                    }

                    // Runs for every resource URL together with the page URL, and reports any
                    // non-null result without checking resolutions.
                    webScrapper.fetchMediaFromUrl(pageUrl, curURL, webView?.title ?: "") {
                        it?.let { downloadDetails ->
                            GlobalScope.launch(Dispatchers.Main) {
                                    webViewEventListener?.onDownloadFound(downloadDetails)
                            }
                        }
                    }

                    // This test looks at the resource URL, not the page URL. The legacy agent is
                    // set only if it differs from the current one, and no reload happens here, so
                    // the change applies to later requests.
                    if (url.contains("facebook.com/")){
                        lastUserAgent = webView?.settings?.userAgentString ?: ""
                        if (lastUserAgent != USER_AGENT_MOBILE_LAGACY){
                            lastUserAgent = USER_AGENT_MOBILE_LAGACY
                            webView?.settings?.userAgentString = lastUserAgent
                        }
                    }
                    super.onLoadResource(view, url)
                }
            }
        }

        // Returning true stops the WebView from loading the link; this happens when isMailOrIntent
        // hands it to another app. A null url or view falls to the default.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            url?.let {link ->
                view?.let {
                    return if (isMailOrIntent(link, it)){
                        true
                    }else super.shouldOverrideUrlLoading(view, url)
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        // Called on WebView worker threads. With blockAds on, each URL's ad verdict is looked up
        // in loadedUrls or computed by AdBlockerHelper and stored. An ad gets an empty response in
        // place of the real resource, and everything else falls to the default, which loads
        // normally.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            request?.let {
                if (sharedPrefHelper.setting.blockAds){
                    val curUrl = it.url.toString()
                    // This check and the put that follows are separate steps, so two threads
                    // seeing the same new URL can both call isAd; the later put wins.
                    val isAd = if (!loadedUrls.containsKey(curUrl)){
                        val isAdResult = AdBlockerHelper.getInstance(context).isAd(curUrl)
                        loadedUrls[curUrl] = isAdResult
                            isAdResult
                    }else loadedUrls[curUrl]!!

                    if (isAd)
                        return AdBlockerHelper.getInstance(context).createEmptyWebResourceResponse()
                    else return super.shouldInterceptRequest(view, request)
                }else{
                    return super.shouldInterceptRequest(view, request)
                }
            }
            return super.shouldInterceptRequest(view, request)
        }

        // Legacy String overload with the same caching and blocking logic. It asserts that url is
        // non-null.
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            if (sharedPrefHelper.setting.blockAds){
                val isAd = if (!loadedUrls.containsKey(url!!)){
                    val isAdResult =  AdBlockerHelper.getInstance(context).isAd(url)
                    loadedUrls[url] = isAdResult
                    isAdResult
                }else loadedUrls[url]!!

                if (isAd)
                    return AdBlockerHelper.getInstance(context).createEmptyWebResourceResponse()
                else return super.shouldInterceptRequest(view, url)
            }else {
                return super.shouldInterceptRequest(view, url)
            }
        }
    }

    private inner class CustomGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Cleared by double-tap events and set again on the next show press, so the hold that ends
         * a double tap does not open the long-press dialog.
         */
        private var canTriggerLongPress = true

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            val percentScale = 100L

            // For example, with maxFling 8000 and velocityY -1000, the result is -12.5, which
            // becomes -12 and hides the toolbar. With velocityY 1600 the result is 20, which shows
            // it. Values from -10 to 15 do nothing.
            val percentY = (velocityY * percentScale / maxFling).toInt()

            if (percentY < -10){
                webViewEventListener?.hideToolbar()
            }else if (percentY > 15){
                webViewEventListener?.showToolbar()
            }

            // More than 200 px of vertical travel is not a horizontal swipe, so the swipe check is
            // skipped; the toolbar has already been handled above.
            if (abs(e1.y - e2.y) > 200){
                return false
            }
            // A positive e1.x - e2.x means the finger moved left. For example, going from x 600 to
            // 450 gives 150, which passes if the horizontal speed is over 150 px/s.
            if ((e1.x - e2.x) > 100 && abs(velocityX) > 150){
                webViewEventListener?.onRightToLeftSwipe()
            }

            return super.onFling(e1, e2, velocityX, velocityY)
        }

        /**
         * requestFocusNodeHref fills the message's data with the focused anchor under the "url"
         * key and sends it to webViewHandler, which then calls longClickPage.
         */
        override fun onLongPress(e: MotionEvent) {
            if (canTriggerLongPress){
                webViewHandler.obtainMessage()?.also {
                    it.target = webViewHandler
                    webView?.requestFocusNodeHref(it)
                }
            }
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            canTriggerLongPress = false
            return false
        }

        override fun onShowPress(e: MotionEvent) {
            canTriggerLongPress = true
        }
    }

    /**
     * onTouch always returns false, so the WebView still scrolls and clicks normally while this
     * listener watches the gesture.
     */
    private inner class TouchListener: OnTouchListener{
        internal var action = 0
        internal var downY = 0F
        internal var y = 0F

        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            view?: return false
            if (!view.hasFocus()) {
                view.requestFocus()
            }

            action = event.action
            y = event.y

            // The threshold is 10dp; at 3x density that is 30 px. A 50 px downward drag while
            // scrollY is below 30 shows the toolbar, and a 40 px upward drag hides it at any
            // scroll position.
            if (action == MotionEvent.ACTION_DOWN){
                downY = y
            }else if (action == MotionEvent.ACTION_UP){
                val distance = y - downY
                val threshold = 10F.dpToPx()
                if (distance > threshold && view.scrollY < threshold){
                    webViewEventListener?.showToolbar()
                } else if (distance < -threshold){
                    webViewEventListener?.hideToolbar()
                }
                downY = 0f
            }
            // Every event goes to the gesture detector after the drag check, so flings and long
            // presses are seen as well.
            gestureDetector.onTouchEvent(event)
            return false
        }

    }

    private val customWebChromeClient = object: WebChromeClient(){
        // Hold the fullscreen view, its callback, and the orientation and system UI flags to
        // restore when it closes.
        var mCustomView: View? = null
        var mCustomViewCallback: CustomViewCallback? = null
        var mOriginalOrientation: Int? = null
        var mOriginalSystemUiVisibility: Int? = null

        // Each icon becomes a History entry holding the PNG bytes and the page title and URL. A
        // null icon gives an empty byte array.
        override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
            super.onReceivedIcon(view, icon)
            val bos = ByteArrayOutputStream()
            icon?.compress(Bitmap.CompressFormat.PNG, 80, bos)
            val history = History(
                null,
                bos.toByteArray(),
                view?.title,
                view?.url
            )
            webViewEventListener?.onHistory(history)
        }

        // If the platform supplies no poster, a blank 50x50 bitmap is used instead.
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (super.getDefaultVideoPoster() == null)
                Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
            else super.getDefaultVideoPoster()
        }

        // Sets isLoading on every step, including 100.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            isLoading = true
            webViewEventListener?.onProgressChange(newProgress)
        }

        override fun onShowCustomView(
            view: View?,
            callback: CustomViewCallback?
        ) {
            // if a custom view is already shown, hide it instead of showing the new one
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            // The current system UI flags and orientation are saved before landscape and immersive
            // mode are forced. The cast requires the context to be an AppCompatActivity.
            mCustomView = view

            mOriginalSystemUiVisibility = (context as AppCompatActivity).window?.decorView?.systemUiVisibility

            mOriginalOrientation = (context as AppCompatActivity).requestedOrientation

            mCustomViewCallback = callback

            (context as AppCompatActivity).requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE

            ((context as AppCompatActivity).window?.decorView as? FrameLayout)?.addView(
                mCustomView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )

            (context as AppCompatActivity).window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        // Must follow onShowCustomView, which saves the two values read with !! below.
        override fun onHideCustomView() {
            // remove the custom view.
            ((context as AppCompatActivity).window?.decorView as? FrameLayout)?.removeView(mCustomView)
            mCustomView = null
            // restore the system UI visibility specified before.
            (context as AppCompatActivity).window?.decorView?.systemUiVisibility = mOriginalSystemUiVisibility!!

            // restore the original screen orientation.
            (context as AppCompatActivity).requestedOrientation = mOriginalOrientation!!

            // inform the web view that the custom view was hidden.
            mCustomViewCallback?.onCustomViewHidden()
            mCustomViewCallback = null
        }
    }


    /**
     * With a url from the handler, the dialog gets the four link actions. Without one, it uses the
     * WebView's hit test: image hits add "Download image", and the hit's extra becomes the
     * selected URL, or "" if there is none.
     */
    private fun longClickPage(url: String?){
        val imageLongPress = mutableListOf(
            "Open in new tab",
            "Open in background tab",
            "Copy link",
            "Share",
            "Download image"
        )

        val listActions = url?.let {
            mutableListOf(
                "Open in new tab",
                "Open in background tab",
                "Copy link",
                "Share"
            )
        }?:if (webView?.hitTestResult?.type == WebView.HitTestResult.IMAGE_TYPE ||
            webView?.hitTestResult?.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
            imageLongPress
        else mutableListOf(
            "Open in new tab",
            "Open in background tab",
            "Copy link",
            "Share")

        val selectedUrl = url?: webView?.hitTestResult?.extra?:""

        val browserViewLongPressDialog = BrowserViewLongPressDialog()
        val bundle = Bundle()
        bundle.putString("selected_url", selectedUrl)
        // toTypedArray gives an Array<String>, which is Serializable, for the dialog's arguments.
        bundle.putSerializable("action_list", listActions.toTypedArray() as Serializable)
        browserViewLongPressDialog.arguments = bundle
        browserViewLongPressDialog.show((context as AppCompatActivity).supportFragmentManager, browserViewLongPressDialog::class.java.simpleName)
    }

    /**
     * Handler() with no looper binds to the thread that creates it, which is the main thread
     * inside show().
     */
    private inner class WebViewHandler(view: WebView): Handler(){
        private val reference = WeakReference(view)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // The "url" key is filled by requestFocusNodeHref and is null when nothing focused is
            // a link.
            val selectedUrl = msg.data.getString("url")
            longClickPage(selectedUrl)
        }
    }

    /**
     * Stops the WebView only while isLoading is set.
     */
    fun stopLoadingPage(): Boolean{
        if (isLoading){
            webView?.stopLoading()
            isLoading = false
        }
        return isLoading
    }

    /**
     * The reload applies the new agent to the current page. The NoReload variants below affect
     * only later loads.
     */
    fun setDesktopUserAgent(){
        webView?.settings?.userAgentString = USER_AGENT_DESKTOP
        webView?.reload()
    }

    fun setMobileUserAgent(){
        webView?.settings?.userAgentString = USER_AGENT_MOBILE
        webView?.reload()
    }

    fun setDesktopUserAgentNoReload(){
        webView?.settings?.userAgentString = USER_AGENT_DESKTOP
    }

    fun setMobileUserAgentNoReload(){
        webView?.settings?.userAgentString = USER_AGENT_MOBILE
    }

    /**
     * These accessors return "", false or 0 while no WebView exists.
     */
    val url: String get(){
        return webView?.url?: ""
    }

    val canGoBack: Boolean
        get() = webView?.canGoBack()?: false

    fun goBack(){
        webView?.goBack()
    }

    val canGoForward: Boolean
        get() = webView?.canGoForward()?: false

    fun goForward(){
        webView?.goForward()
    }

    fun reload(){
        webView?.reload()
    }

    fun capturePicture(): Picture?{
        return webView?.capturePicture()
    }

    /**
     * hide() nulls webView, so show() always builds a new WebView here. This also means the
     * clients are always attached to it through load().
     */
    fun loadUrl(url: String){
        hide()
        show()
        load(url)
    }

    val title: String get(){
        return webView?.title?: ""
    }

    val getScrollY: Int get(){
        return webView?.scrollY?: 0
    }


    private fun isMailOrIntent(url: String, view: WebView): Boolean{
        if (url.startsWith("mailto:")) {
            val mailTo = MailTo.parse(url)
            val emailIntent = newEmailIntent(mailTo.to, mailTo.subject, mailTo.body, mailTo.cc)
            (context as AppCompatActivity).startActivity(emailIntent)
            view.reload()
            return true
        } else if (url.startsWith("intent://")) {
            var intent: Intent? = null
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (ex: URISyntaxException) {
            }
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                try {
                    (context as AppCompatActivity).startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
        } else if (URLUtil.isFileUrl(url)) {
            val file = File(url.replace("file://", ""))
            if (file.exists()) {
                val type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension)
                val fileIntent = Intent(Intent.ACTION_VIEW)
                // Lets the receiving app read the content URI that FileProvider creates under this
                // authority.
                fileIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val uri = FileProvider.getUriForFile(
                    context as AppCompatActivity,
                    "com.alnoren.primebrowser.fileprovider", file
                )
                fileIntent.setDataAndType(uri, type)
                try {
                    (context as AppCompatActivity).startActivity(fileIntent)
                } catch (e: Exception) {
                    println("Downloader: cannot open downloaded file")
                }
            }
            return true
        }
        return false
    }

    /**
     * The message/rfc822 type limits choosers to mail apps. EXTRA_EMAIL expects an array, so the
     * address is wrapped in one, while cc is passed as a single string. Null subject or body are
     * stored as null extras.
     */
    private fun newEmailIntent(
        address: String,
        subject: String?,
        body: String?,
        cc: String?
    ): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_CC, cc)
        intent.type = "message/rfc822"
        return intent
    }

    /**
     * Initialized when the view is constructed, before any WebView and its TouchListener exist, so
     * onTouch never sees it unset.
     */
    private val gestureDetector = GestureDetector(context, CustomGestureListener())

    /**
     * onDownloadFound is called directly from DownloadListener and through main-thread coroutines
     * from the scraper callbacks.
     */
    interface WebViewEventListener{
        fun onPageStartLoading()
        fun onPageCommitVisible()
        fun onProgressChange(progress: Int)
        fun onDownloadFound(downloadDetails: DownloadDetails)
        fun onHistory(history: History)
        fun onRightToLeftSwipe()
        fun hideToolbar()
        fun showToolbar()
    }
}

/*
 * Opens the link from the "link_to_show" intent extra in a WebView, or a fixed search page when
 * the extra is missing. The view gets JavaScript, DOM storage, zoom and BrowserView's mobile user
 * agent. A progress bar shows from setup until the first page commit becomes visible.
 */
package com.alnoren.primebrowser.ui.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.views.BrowserView

class WebViewActivity : AppCompatActivity() {
    private lateinit var linkToShow: String
    private val customWebViewClient: WebViewClient = object : WebViewClient() {
        // Fires on every page commit, but the bar is only made visible in initWebView, so later
        // navigations never show it again.
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            findViewById<ProgressBar>(R.id.progressBar).beGone()
        }
    }

    private val customWebChromeClient: WebChromeClient = object : WebChromeClient() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The value is read in onCreate before initWebView, which needs it set.
        linkToShow = intent.getStringExtra("link_to_show") ?: "https://www.google.com/"

        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        findViewById<ProgressBar>(R.id.progressBar).beVisible()
        val webView: WebView = findViewById(R.id.webView)
        webView.apply {
            webChromeClient = customWebChromeClient
            webViewClient = customWebViewClient
            settings.apply {
                javaScriptEnabled = true
                // Scripts cannot open new windows without a user gesture.
                javaScriptCanOpenWindowsAutomatically = false
                domStorageEnabled = true
                userAgentString = BrowserView.USER_AGENT_MOBILE
                setSupportZoom(true)
                builtInZoomControls = true
                // Pinch zoom works while the on-screen zoom buttons stay hidden.
                displayZoomControls = false
                // With overview mode, pages are laid out at their declared viewport width and
                // zoomed out to fit the screen.
                useWideViewPort = true
                loadWithOverviewMode = true
            }
        }
        webView.loadUrl(linkToShow)
    }
}

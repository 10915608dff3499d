/*
 * Shared helpers for the MainActivity tests: they open the browser, read its private state by
 * reflection, type into the address bar, raise page events and lay out lists. They rely on
 * Robolectric's shadows recording what the WebView is asked to do, so no page ever really loads.
 * They also rely on waitFor to poll for conditions while the data layer works in the background.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.graphics.Picture
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.Setting
import com.alnoren.primebrowser.viewmodels.TabsViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.alnoren.primebrowser.waitFor
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView gives no picture of its page; a device's gives one (here an empty one) for the tab screenshot. */
@Implements(WebView::class)
class PictureWebViewShadow : ShadowWebView() {
    /**
     * The empty Picture has zero width and height and only lets the screenshot call return a
     * value.
     */
    @Implementation
    protected fun capturePicture(): Picture = Picture()
}

/** Opens MainActivity (no suggestion provider, so typing makes no network call) and waits for its settled tabs. */
fun startBrowser(): MainActivity {
    // The setting is written before the activity is built, so MainActivity reads it during
    // creation.
    SharedPrefHelper(RuntimeEnvironment.getApplication()).setting = Setting().apply { searchSuggestion = "" }
    // setup runs the activity through to resumed before the tabs are awaited.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { awaitSettledTabs(it) }
}

/**
 * Waits for Main's current tab, then for its tab list to settle (no new list for 500 ms): a start-up
 * tab write still on its way to Main's observer would pick the old tab again after a tab action.
 */
fun awaitSettledTabs(activity: MainActivity) {
    waitFor("the current tab") { currentTab(activity)?.id != null }
    // tabList is private, so it is read by reflection on every poll.
    val tabList = MainActivity::class.java.getDeclaredField("tabList").apply { isAccessible = true }
    var seen = tabList.get(activity)
    var since = System.currentTimeMillis()
    waitFor("the tab list to settle") {
        // Lists are compared by identity, so any new list object, even one with equal contents,
        // restarts the 500 ms count.
        tabList.get(activity).let { if (it !== seen) { seen = it; since = System.currentTimeMillis() } }
        System.currentTimeMillis() - since > 500
    }
}

/**
 * Returns null until the activity has picked a tab.
 */
fun currentTab(activity: MainActivity): Tabs? =
    MainActivity::class.java.getDeclaredField("currentTab").apply { isAccessible = true }.get(activity) as Tabs?

fun tabsLive(): LiveData<List<Tabs>> =
    RepoProvider.provideTabsViewModelFactory(RuntimeEnvironment.getApplication()).create(TabsViewModel::class.java).allTabs!!

/**
 * BrowserView holds the WebView as its first child, which pageOf and loaded read.
 */
fun browserOf(activity: MainActivity): BrowserView = activity.findViewById(R.id.webView)

/** The WebView that BrowserView shows; Robolectric's WebView only records what it is asked to do. */
fun pageOf(activity: MainActivity): WebView = browserOf(activity).getChildAt(0) as WebView

/**
 * Returns null while BrowserView has no child; otherwise it is the URL last passed to loadUrl,
 * whether or not a page-finished event followed.
 */
fun loaded(activity: MainActivity): String? = (browserOf(activity).getChildAt(0) as WebView?)?.let { shadowOf(it).lastLoadedUrl }

/** Opens the address bar, types [text] and presses the keyboard's go action. */
fun go(activity: MainActivity, text: String) {
    activity.findViewById<View>(R.id.lblUrl).performClick()
    // IME_ACTION_GO calls the bar's editor action listener just as the keyboard would.
    activity.findViewById<EditText>(R.id.txtUrl).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_GO)
}

/** The host's page-finished event for the page shown. */
fun commitPage(activity: MainActivity) = pageOf(activity).let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }

/** Like waitFor, but lets the clock run so that delayed posts (the ad flow's 300 ms) come due. */
fun settle(what: String, done: () -> Boolean) =
    waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

/** Lays out [list] so that its rows exist and returns row [position]. */
fun rowOf(list: RecyclerView, position: Int): View {
    // The list is measured 1080 wide and at most 1920 high, so only rows that fit in that height
    // get a view holder; a position beyond them makes the !! below fail.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The text handed to the last share chooser. */
fun sharedText(activity: MainActivity): String? =
    shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

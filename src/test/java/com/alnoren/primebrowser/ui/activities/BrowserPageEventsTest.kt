/*
 * Raises the events a real WebView would send to BrowserView's clients and handler, then checks
 * what MainActivity does with them. The cases are history on a received icon, the long-press
 * action sheet, a swipe that closes a tab, links handed to other apps, fullscreen video, ad
 * blocking, and the notice shown on a video site's home. Private members are reached by
 * reflection. The main looper is idled wherever the code under test posts work before showing a
 * dialog. Each test first opens the browser on a loaded page through the shared helpers, so these
 * events have a page and a current tab to act on.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.AdBlockerHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.viewmodels.HistoryViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.alnoren.primebrowser.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureWebViewShadow::class])
class BrowserPageEventsTest {

    @Before
    fun setUp() = TestBackend.start()

    @After
    fun tearDown() = resetDataLayer()

    /**
     * Runs every task already due on the main looper without moving the clock, so posted fragment
     * commits take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads a private field by reflection; the !! makes a null field fail right here rather than
     * later in a cast.
     */
    private fun field(owner: Class<*>, name: String, of: Any): Any = owner.getDeclaredField(name).apply { isAccessible = true }.get(of)!!

    /** After a long press the WebView sends the href under the finger to BrowserView's handler; then [action] is tapped. */
    private fun longPress(activity: MainActivity, href: String?, action: String) {
        // The handler stands in for the WebView's reply to a focus-node href request; the message
        // carries the link under the finger in "url", or null when there is none.
        val handler = field(BrowserView::class.java, "webViewHandler", browserOf(activity)) as Handler
        handler.obtainMessage().apply { data.putString("url", href) }.sendToTarget()
        // The handler shows the sheet through the fragment manager, so the looper must run before
        // the sheet can be found by tag.
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("BrowserViewLongPressDialog") as DialogFragment
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerBrowserLongPressAction)
        val actions = listOf("Open in new tab", "Open in background tab", "Copy link", "Share", "Download image")
        // Rows are taken to follow the order of actions. With no link the sheet has a fifth row
        // for downloading an image, so four rows mean a link press and five mean an image press.
        assertEquals(if (href == null) 5 else 4, list.adapter!!.itemCount)
        rowOf(list, actions.indexOf(action)).performClick()
        idle()
    }

    @Test
    fun receivedIconRecordsHistoryForNormalTabsOnly() {
        val activity = startBrowser()
        go(activity, "example.org")
        // Any small bitmap will do here, since the test only needs some icon to be stored.
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(pageOf(activity)).webChromeClient.onReceivedIcon(pageOf(activity), icon)
        // This view model is built straight from the factory, so its history list reads the stored
        // rows rather than the activity's own copy.
        val history = RepoProvider.provideHistoryViewModelFactory(activity).create(HistoryViewModel::class.java).historyList
        // The row is written in the background, so the wait ends once the page's row appears; its
        // title comes from the page and its icon from the bitmap.
        val row = history.awaitValue { list -> list.any { it.siteUrl == "http://example.org/" } }.first { it.siteUrl == "http://example.org/" }
        assertEquals(pageOf(activity).title, row.title)
        assertNotNull(row.icon)

        shadowOf(activity).clickMenuItem(R.id.action_new_private_tab)
        waitFor("the private tab") { currentTab(activity)?.isPrivate == true }
        // The same event in a private tab must leave no history row for that tab's page.
        go(activity, "example.net")
        shadowOf(pageOf(activity)).webChromeClient.onReceivedIcon(pageOf(activity), icon)
        assertTrue(history.awaitValue().none { it.siteUrl == "http://example.net/" })
    }

    @Test
    fun longPressActionsOnALinkAndOnAnImage() {
        val activity = startBrowser()
        go(activity, "example.org")
        val link = "https://example.org/next"
        longPress(activity, link, "Copy link")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.link_cpoied), ShadowToast.getTextOfLatestToast())
        longPress(activity, link, "Share")
        assertEquals(link, sharedText(activity))
        // A background tab is saved with the link as its last page, while the current tab stays on
        // the first page.
        longPress(activity, "https://example.org/later", "Open in background tab")
        tabsLive().awaitValue { tabs -> tabs.any { it.lastPage == "https://example.org/later" } }
        assertEquals("http://example.org/", loaded(activity))
        // Open in new tab switches the current tab to one whose last page is the link, and that
        // link is loaded.
        longPress(activity, link, "Open in new tab")
        waitFor("the new tab") { currentTab(activity)?.lastPage == link }
        assertEquals(link, loaded(activity))

        // An image with no link under it: the hit test names it.
        val hit = WebView.HitTestResult::class.java.getDeclaredConstructor().newInstance()
        WebView.HitTestResult::class.java.getDeclaredMethod("setType", Int::class.java).invoke(hit, WebView.HitTestResult.IMAGE_TYPE)
        WebView.HitTestResult::class.java.getDeclaredMethod("setExtra", String::class.java).invoke(hit, "https://example.org/cat.png")
        shadowOf(pageOf(activity)).setHitTestResult(hit)
        // With no href the sheet offers the download row, which takes the image address from the
        // hit test.
        longPress(activity, null, "Download image")
        val chooser = activity.supportFragmentManager.findFragmentByTag("DownloadChooserDialog")!!
        val details = chooser.requireArguments().getSerializable("download_details") as DownloadDetails
        // The chooser receives the details as a serialized argument; the file name is Image_
        // followed by digits, with a .jpg ending.
        assertTrue(File(details.storagePath!!).name.matches(Regex("Image_\\d+\\.jpg")))
        assertEquals("https://example.org/cat.png", details.downloadFrom)
    }

    @Test
    fun swipeRightToLeftClosesTheLastNormalTabForAFreshOne() {
        val activity = startBrowser()
        val closed = currentTab(activity)!!.id
        go(activity, "example.org")
        // The fling listener sits in a private GestureDetector inside BrowserView, so two
        // reflective reads reach it and onFling is called directly.
        val gestures = field(GestureDetector::class.java, "mListener", field(BrowserView::class.java, "gestureDetector", browserOf(activity)))
        // A drag from x 900 to x 300 in 80 ms, with a velocity of -4000 pixels a second along x
        // and none along y, reads as a swipe from right to left.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900f, 500f, 0)
        val up = MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 300f, 520f, 0)
        (gestures as GestureDetector.OnGestureListener).onFling(down, up, -4000f, 0f)
        // The only normal tab is closed and replaced by a fresh tab with no last page, and the
        // closed id must also drop out of the stored list.
        waitFor("a fresh tab") { currentTab(activity)?.let { it.id != closed && it.lastPage == null } == true }
        tabsLive().awaitValue { tabs -> tabs.none { it.id == closed } }
    }

    @Test
    fun mailIntentAndFileLinksOpenOutsideThePage() {
        val activity = startBrowser()
        go(activity, "example.org")
        val page = pageOf(activity)
        val client = shadowOf(page).webViewClient
        // A true result means the WebView does not load the link itself; each handled link instead
        // starts an activity, which is read and consumed in turn through nextStartedActivity.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:someone@example.org?subject=Hi"))
        val mail = shadowOf(activity).nextStartedActivity
        // A mailto link becomes a mail intent whose recipient is the address before the query
        // part.
        assertEquals("message/rfc822", mail.type)
        assertEquals("someone@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        // An intent link is parsed into its own intent: the data is rebuilt from its scheme and
        // path, and the browsable category is added.
        assertTrue(client.shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        val parsed = shadowOf(activity).nextStartedActivity
        assertEquals("zxing://scan/", parsed.dataString)
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE))

        // The file is placed under the app's external files directory so it can be handed out as a
        // content URI through the app's file provider.
        val file = File(activity.getExternalFilesDir(null), "note.txt").apply { writeText("note") }
        assertTrue(client.shouldOverrideUrlLoading(page, "file://" + file.path))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.alnoren.primebrowser.fileprovider", view.data!!.authority)
    }

    @Test
    fun fullscreenVideoIsLandscapeAndImmersiveUntilHidden() {
        val activity = startBrowser()
        go(activity, "example.org")
        val chrome = shadowOf(pageOf(activity)).webChromeClient
        // The starting orientation is kept so the test can check that hiding the video restores
        // it.
        val before = activity.requestedOrientation
        val video = View(activity)
        var hidden = false
        // The callback sets hidden, so the final assertion shows that hiding the view also reports
        // back to the page.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The video view is attached straight to the window's decor view, and the system UI
        // switches to immersive.
        assertEquals(activity.window.decorView, video.parent)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        chrome.onHideCustomView()
        assertEquals(before, activity.requestedOrientation)
        assertNull(video.parent)
        assertTrue(hidden)
    }

    /**
     * A bare subframe GET request with no headers, built for the interception checks below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun adHostsGetTheEmptyResponseWhileBlockingIsOn() {
        val activity = startBrowser()
        go(activity, "example.org")
        // The ad host list loads in the background, so a host known to be listed is polled until
        // the helper recognises it.
        waitFor("the ad host list") { AdBlockerHelper.getInstance(activity).isAd("https://doubleclick.net/") }
        val page = pageOf(activity)
        val client = shadowOf(page).webViewClient
        // A subdomain of a listed host gets an intercepted response with an empty stream, so the
        // first read returns -1.
        assertEquals(-1, client.shouldInterceptRequest(page, request("https://ads.doubleclick.net/a.js"))!!.data.read())
        // A null result leaves the WebView to fetch the request itself.
        assertNull(client.shouldInterceptRequest(page, request("https://example.org/a.js")))
        val prefs = SharedPrefHelper(activity)
        // The setting is changed on the stored copy and written back through the setter; after
        // that, even a listed host is let through.
        prefs.setting = prefs.setting.apply { blockAds = false }
        assertNull(client.shouldInterceptRequest(page, request("https://googlesyndication.com/b.js")))
    }

    @Test
    fun youtubeHomeShowsTheNoticeOnceAndItsTilesLoadSites() {
        val activity = startBrowser()
        go(activity, "https://www.youtube.com/")
        // Committing the video site's home page posts the notice, so the looper is idled before
        // looking the notice up by tag.
        commitPage(activity)
        idle()
        val notice = activity.supportFragmentManager.findFragmentByTag("YoutubeRestrictionDialog") as DialogFragment
        // A tile in the notice loads its site in the page, and the page's client is still in place
        // afterwards.
        notice.requireView().findViewById<View>(R.id.relVimeo).performClick()
        idle()
        assertEquals("https://vimeo.com/", loaded(activity))
        assertNotNull(shadowOf(pageOf(activity)).webViewClient)

        // A second visit in the same run shows no notice, so the notice appears only once.
        go(activity, "https://www.youtube.com/")
        commitPage(activity)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("YoutubeRestrictionDialog"))
    }
}

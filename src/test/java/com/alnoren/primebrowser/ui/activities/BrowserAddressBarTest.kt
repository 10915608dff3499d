/*
 * Drives MainActivity's address bar under Robolectric and checks which URL the WebView is asked to
 * load: a bare host, free text turned into a search, suggestions fetched from a local server, the
 * home tiles, and the refresh, back and forward controls. Every test starts from startBrowser, so
 * the suggestion provider is off unless a test turns it on. TestBackend is started before each
 * test and the data layer is reset after it. Page events that a real engine would send are raised
 * by hand through the shadow's clients, with commitPage being the usual one.
 */
package com.alnoren.primebrowser.ui.activities

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.Setting
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureWebViewShadow::class])
class BrowserAddressBarTest {

    @Before
    fun setUp() = TestBackend.start()

    @After
    fun tearDown() = resetDataLayer()

    @Test
    fun addressOrSearchIsLoadedAndTheCommittedPageSaved() {
        val activity = startBrowser()
        // A bare host is expected to load with the http scheme and a trailing slash added.
        go(activity, "example.org")
        assertEquals("http://example.org/", loaded(activity))

        activity.findViewById<View>(R.id.lblUrl).performClick()
        activity.findViewById<EditText>(R.id.txtUrl).setText("cats and dogs")
        // The refresh button is pressed here instead of the go key, and with text in the bar it
        // loads that text; text with spaces becomes a search whose query encodes each space as a
        // plus.
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=cats+and+dogs", loaded(activity))

        // The tab is saved only after the page-finished event, so the wait ends once the stored
        // copy of the current tab records the loaded URL; its title must then match the page's.
        commitPage(activity)
        val id = currentTab(activity)!!.id
        val saved = tabsLive().awaitValue { it.any { tab -> tab.id == id && tab.lastPage == loaded(activity) } }.first { it.id == id }
        assertEquals(pageOf(activity).title, saved.title)

        // Going with an empty bar leaves the page and shows the home screen's scroll view in its
        // place.
        go(activity, "")
        assertEquals(View.GONE, browserOf(activity).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrollView).visibility)
    }

    @Test
    fun suggestionsOfTheChosenProviderCanBeSearchedOrWritten() {
        // Baidu's provider speaks plain http, so the JVM's proxy settings route it to this server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // An AtomicReference is used because the handler runs on the server's own thread while the
        // test reads the value on the main thread.
        val query = AtomicReference<String>()
        server.createContext("/") { exchange ->
            query.set(exchange.requestURI.rawQuery)
            // The reply uses the provider's array form, with the query first and then the list of
            // suggestions, so the list should show two rows.
            val body = """["cat",["cats","catnip"]]""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The proxy is set only after the server has started, since port 0 makes the port known
        // only once the server is bound.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        try {
            val activity = startBrowser()
            // The provider is set after startBrowser, which clears it, so that typing in the next
            // step goes out to the network.
            SharedPrefHelper(activity).setting = Setting().apply { searchSuggestion = Setting.SEARCH_ENGINE_BAIDU }
            activity.findViewById<View>(R.id.lblUrl).performClick()
            val bar = activity.findViewById<EditText>(R.id.txtUrl)
            bar.setText("cat & dog")
            val list = activity.findViewById<RecyclerView>(R.id.recyclerHomeSearch)
            waitFor("the suggestions") { list.adapter?.itemCount == 2 }
            // The typed text reaches the provider whole, as one encoded query value.
            assertEquals("cat & dog", URLDecoder.decode(query.get().substringAfter("wd=").substringBefore("&"), "UTF-8"))

            // The write icon copies the row's text into the bar, and the assertion shows that this
            // text is the suggestion wrapped as Search "…", not the bare suggestion.
            rowOf(list, 1).findViewById<View>(R.id.imgSuggestionWrite).performClick()
            assertEquals("Search \"catnip\"", bar.text.toString())
            // Tapping the row itself searches at once with that same wrapped text.
            rowOf(list, 0).performClick()
            assertEquals("https://www.google.com/search?ie=UTF-8&oe=UTF-8&q=Search+%22cats%22", loaded(activity))
        } finally {
            // The properties are cleared in finally, so a failed assertion does not leave later
            // tests routed to a stopped server.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            server.stop(0)
        }
    }

    @Test
    fun homeTilesLoadTheirSitesAfterTheInterstitial() {
        val activity = startBrowser()
        mapOf(
            R.id.relGoogle to "https://www.google.com/", R.id.relYahoo to "https://in.yahoo.com/",
            R.id.relPintrest to "https://in.pinterest.com/", R.id.relTwitter to "https://twitter.com/",
            R.id.relFacebook to "https://www.facebook.com/", R.id.relInstagram to "https://www.instagram.com/",
            R.id.relTiktok to "https://www.tiktok.com/"
        ).forEach { (tile, site) ->
            activity.findViewById<View>(tile).performClick()
            // Each tile uses settle rather than waitFor because the site is loaded only after a
            // delayed post, which needs the clock to move.
            settle(site) { loaded(activity) == site }
        }
    }

    @Test
    fun reloadStopBackAndForward() {
        val activity = startBrowser()
        go(activity, "example.org")
        val page = pageOf(activity)
        commitPage(activity)
        val refresh = activity.findViewById<View>(R.id.imgRefresh)
        // With the page not loading, this first press of the button counts as one reload.
        refresh.performClick()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshToWebView)
        // The pull listener is a private field of SwipeRefreshLayout, so it is read by reflection
        // and called as a pull would call it. The count of two covers the button press and the
        // pull, and the spinner must be off afterwards.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (onRefresh as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadowOf(page).reloadInvocations)
        assertFalse(swipe.isRefreshing)

        // After a page-started event the page counts as loading, and the same button is then
        // expected to leave the address text empty.
        shadowOf(page).webViewClient.onPageStarted(page, page.url, null)
        refresh.performClick()
        assertEquals("", activity.findViewById<EditText>(R.id.txtUrl).text.toString())

        // Two history entries allow one step back and one step forward: back moves to the earlier
        // entry, and the menu item then returns to the later one.
        shadowOf(page).pushEntryToHistory("http://example.org/")
        shadowOf(page).pushEntryToHistory("http://example.net/")
        activity.onBackPressed()
        assertEquals("http://example.org/", page.url)
        shadowOf(activity).clickMenuItem(R.id.action_previous_page)
        assertEquals("http://example.net/", page.url)
        // The first of these presses steps back again. With no earlier entry left, the second
        // leaves the page for the home screen, and one more back from home finishes the activity.
        activity.onBackPressed()
        activity.onBackPressed()
        assertEquals(View.GONE, browserOf(activity).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

/*
 * Exercises MainActivity's menus: the bookmark star, the options menu's tab, desktop and sharing
 * items, and the popup behind the more button. Options-menu items are clicked through the
 * activity's shadow, while popup items are looked up by menu id in the application's latest popup
 * window. Results are read from view state, stored settings, the clipboard, toasts and the intents
 * the activity starts.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.alnoren.primebrowser.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureWebViewShadow::class])
class BrowserMenuTest {

    @Before
    fun setUp() = TestBackend.start()

    @After
    fun tearDown() = resetDataLayer()

    /** Opens the browsing popup (imgMoreMenu) and taps its item [id]. */
    private fun popupItem(activity: MainActivity, id: Int) {
        activity.findViewById<View>(R.id.imgMoreMenu).performClick()
        // The popup's content is a ListView whose adapter items are MenuItems; first throws if no
        // item has [id], so a missing menu entry fails the test here.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The click is made with a null view and id 0, which is enough for a listener that goes by
        // position.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    }

    @Test
    fun bookmarkTogglesForThePageAndIsListed() {
        val activity = startBrowser()
        go(activity, "example.org")
        commitPage(activity)
        // Main's own bookmark list: its observer sets the star's tag on every emission.
        val bookmarks = ViewModelProvider(activity).get(BookmarkViewModel::class.java).bookMarkList
        val star = activity.findViewById<View>(R.id.imgBookmark)
        // Waiting for a first emission before the click ensures the star's tag has already been
        // set from the list before it is toggled.
        bookmarks.awaitValue()
        star.performClick()
        bookmarks.awaitValue { list -> list.any { it.siteUrl == "http://example.org/" } }
        assertEquals("bookmarked", star.tag)

        shadowOf(activity).clickMenuItem(R.id.action_bookmarks)
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with nextStartedActivity and start BookmarkActivity from it.
        settle("the bookmarks screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor("the bookmark row") { screen.findViewById<RecyclerView>(R.id.recyclerBookmark).adapter?.itemCount == 1 }

        // A second click on the same page removes the bookmark, and the tag returns to "bookmark"
        // once the list no longer holds it.
        star.performClick()
        bookmarks.awaitValue { list -> list.none { it.siteUrl == "http://example.org/" } }
        assertEquals("bookmark", star.tag)
    }

    @Test
    fun newTabNewPrivateTabAndDesktopSite() {
        val activity = startBrowser()
        val first = currentTab(activity)!!.id
        // A private tab paints the toolbar with privateTabColor, which the check reads from the
        // toolbar's ColorDrawable.
        shadowOf(activity).clickMenuItem(R.id.action_new_private_tab)
        waitFor("the private tab") { currentTab(activity)?.isPrivate == true }
        val dark = ContextCompat.getColor(activity, R.color.privateTabColor)
        assertEquals(dark, (activity.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        shadowOf(activity).clickMenuItem(R.id.action_new_tab)
        // The new tab must be a normal tab and not the first tab picked again.
        waitFor("the new tab") { currentTab(activity)?.let { !it.isPrivate && it.id != first } == true }

        go(activity, "example.org")
        // Desktop mode changes the WebView's user agent and is also written to the stored
        // settings.
        shadowOf(activity).clickMenuItem(R.id.action_desktop_site)
        assertEquals(BrowserView.USER_AGENT_DESKTOP, pageOf(activity).settings.userAgentString)
        assertTrue(SharedPrefHelper(activity).setting.isDesktopMode)
    }

    @Test
    fun copyAndShareTheLinkAndShareTheApp() {
        val activity = startBrowser()
        go(activity, "example.org")
        popupItem(activity, R.id.action_copy_link)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy link puts the loaded address on the clipboard and shows a toast.
        assertEquals("http://example.org/", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast())
        popupItem(activity, R.id.action_share)
        // sharedText reads the chooser's inner intent, so each share is checked through the next
        // started activity.
        assertEquals("http://example.org/", sharedText(activity))
        shadowOf(activity).clickMenuItem(R.id.action_share_with_friends)
        // Sharing the app sends text that ends with the app's store page.
        assertTrue(sharedText(activity)!!.endsWith("https://play.google.com/store/apps/details?id=com.alnoren.primebrowser"))
    }
}

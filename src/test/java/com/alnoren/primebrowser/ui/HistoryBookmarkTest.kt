/*
 * Drives the history and bookmark screens end to end under Robolectric. Each test starts the main
 * activity, seeds or creates entries through view models built from RepoProvider's factories,
 * opens a screen through the main menu, and checks its rows, row actions and dialogs. Every test
 * starts TestBackend first and calls resetDataLayer afterwards. The lazy view models read main, so
 * a test must assign main before it first touches historyVm or bookmarkVm. Asynchronous writes and
 * list updates are awaited with awaitDone, awaitValue and waitFor, apart from one fixed idle of
 * the main looper.
 */
package com.alnoren.primebrowser.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.adapters.BookmarkAdapter
import com.alnoren.primebrowser.adapters.HistoryAdapter
import com.alnoren.primebrowser.awaitDone
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.Bookmark
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.dialogs.ConfirmDeleteHistoryDialog
import com.alnoren.primebrowser.dialogs.EditBookmarkDialog
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.ui.activities.BookmarkActivity
import com.alnoren.primebrowser.ui.activities.HistoryActivity
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel
import com.alnoren.primebrowser.viewmodels.HistoryViewModel
import com.alnoren.primebrowser.waitFor
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryBookmarkTest {

    @Before
    fun setUp() = TestBackend.start()

    @After
    fun tearDown() = resetDataLayer()

    /**
     * Assigned at the start of every test, and read by the lazy view models and every helper.
     * Reading it before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * This is a separate view model instance from the one HistoryActivity gets from its own
     * ViewModelProvider. The tests rely on rows inserted through this instance appearing on the
     * screen.
     */
    private val historyVm by lazy { RepoProvider.provideHistoryViewModelFactory(main.get()).create(HistoryViewModel::class.java) }
    private val bookmarkVm by lazy { RepoProvider.provideBookmarkViewModelFactory(main.get()).create(BookmarkViewModel::class.java) }

    /**
     * Clicks the history item in the main activity's menu and returns the HistoryActivity that the
     * click started, found through startedFrom.
     */
    private fun openHistory(): HistoryActivity {
        shadowOf(main.get()).clickMenuItem(R.id.action_history)
        return startedFrom(main.get(), HistoryActivity::class.java)
    }

    private fun openBookmarks(): BookmarkActivity {
        shadowOf(main.get()).clickMenuItem(R.id.action_bookmarks)
        return startedFrom(main.get(), BookmarkActivity::class.java)
    }

    /**
     * Waits until the fragment tagged with T's simple class name has a view, then returns that
     * fragment. The cast assumes that whatever sits under that tag is a T.
     */
    private inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T {
        waitFor("${T::class.simpleName}") { supportFragmentManager.findFragmentByTag(T::class.java.simpleName)?.view != null }
        return supportFragmentManager.findFragmentByTag(T::class.java.simpleName) as T
    }

    /**
     * Takes the next activity the given one started and unwraps the Intent carried in its
     * EXTRA_INTENT, as a chooser carries it. Returns that Intent's EXTRA_TEXT, or null when the
     * wrapped intent or its text is absent.
     */
    private fun sharedText(from: android.app.Activity): String? =
        shadowOf(from).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)

    /**
     * Reads the text of the first clip item. Kotlin's toString on a null value yields the string
     * "null", so a missing clip fails the equality check instead of throwing.
     */
    private fun clipText(from: Context) =
        (from.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun seeHistory() {
        main = startMain()
        val history = openHistory()
        // The screen's own history list: once it holds a value, the screen's observer has shown it.
        ViewModelProvider(history).get(HistoryViewModel::class.java).historyList.awaitValue()
        // Zero rows are expected at first, and with no history the delete icon must be hidden.
        history.rowsOf(R.id.recyclerHistory, 0)
        assertEquals(View.GONE, history.findViewById<View>(R.id.imgDelete).visibility)

        // Inserting one entry while the screen is open must add one row and reveal the delete
        // icon, so the screen follows the list live.
        historyVm.insert(History(null, null, "One", "https://one.example/")).awaitDone()
        val row = history.rowsOf(R.id.recyclerHistory, 1).single()
        assertEquals("https://one.example/", row.findViewById<TextView>(R.id.lblHistoryUrl).text.toString())
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.imgDelete).visibility)
    }

    @Test
    fun historyRowActions() {
        main = startMain()
        // Both entries are inserted before the screen opens, so the screen's first list already
        // holds two rows.
        historyVm.insert(History(null, null, "One", "https://one.example/")).awaitDone()
        historyVm.insert(History(null, null, "Two", "https://two.example/")).awaitDone()
        val history = openHistory()
        history.rowsOf(R.id.recyclerHistory, 2)
        // Row actions are driven through the adapter's listener directly, not by tapping views
        // inside the row.
        val listener = (history.findViewById<RecyclerView>(R.id.recyclerHistory).adapter as HistoryAdapter).historyItemListener
        // The object is taken from the observed list, not reused from the insert call, whose first
        // two constructor arguments were null.
        val two = historyVm.historyList.awaitValue().first { it.siteUrl == "https://two.example/" }

        // Share must start a chooser carrying the URL as EXTRA_TEXT. Copy must put the URL on the
        // clipboard and show the copied-link toast. Delete must leave only the other row.
        listener.onShare(two)
        assertEquals(two.siteUrl, sharedText(history))
        listener.onCopyLink(two)
        assertEquals(two.siteUrl, clipText(history))
        assertEquals(history.getString(R.string.link_cpoied), ShadowToast.getTextOfLatestToast())
        listener.onDelete(two)
        val one = history.rowsOf(R.id.recyclerHistory, 1).single()
        assertEquals("https://one.example/", one.findViewById<TextView>(R.id.lblHistoryUrl).text.toString())

        // Tapping the remaining row must finish the history screen, and the main activity must
        // then load that row's URL, which is polled through loadedUrl.
        one.performClick()
        assertTrue(history.isFinishing)
        waitFor("the new tab's page") { main.get().loadedUrl() == "https://one.example/" }
    }

    @Test
    fun clearAllHistoryAfterConfirming() {
        main = startMain()
        historyVm.insert(History(null, null, "One", "https://one.example/")).awaitDone()
        val history = openHistory()
        history.rowsOf(R.id.recyclerHistory, 1)

        // The first round cancels the confirmation and waits for its tag to leave the fragment
        // manager, and the single row must still be there. The second round confirms, and the list
        // must then empty and hide the delete icon again.
        history.findViewById<View>(R.id.imgDelete).performClick()
        history.dialog<ConfirmDeleteHistoryDialog>().requireView().findViewById<View>(R.id.lblCancel).performClick()
        waitFor("the dialog to close") { history.supportFragmentManager.findFragmentByTag("ConfirmDeleteHistoryDialog") == null }
        history.rowsOf(R.id.recyclerHistory, 1)

        history.findViewById<View>(R.id.imgDelete).performClick()
        history.dialog<ConfirmDeleteHistoryDialog>().requireView().findViewById<View>(R.id.btnOk).performClick()
        history.rowsOf(R.id.recyclerHistory, 0)
        assertEquals(View.GONE, history.findViewById<View>(R.id.imgDelete).visibility)
    }

    @Test
    fun seeBookmarkSavedFromMain() {
        main = startMain()
        // Tapping the shortcut view starts a page load. The main looper is idled for 400 ms before
        // the URL is polled.
        main.get().findViewById<View>(R.id.relGoogle).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor("the page") { main.get().loadedUrl() == "https://www.google.com/" }
        // The bookmark icon saves the current page. The test waits for the bookmark list to become
        // non-empty before opening the screen, and the saved row must show the title Homepage.
        main.get().findViewById<View>(R.id.imgBookmark).performClick()
        bookmarkVm.bookMarkList.awaitValue { it.isNotEmpty() }

        val row = openBookmarks().rowsOf(R.id.recyclerBookmark, 1).single()
        assertEquals("Homepage", row.findViewById<TextView>(R.id.lblBookmarkTitle).text.toString())
        assertEquals("https://www.google.com/", row.findViewById<TextView>(R.id.lblBookmarkUrl).text.toString())
    }

    @Test
    fun bookmarkRowActions() {
        main = startMain()
        // Same pattern as historyRowActions, but against the bookmark adapter's listener and the
        // bookmark row's own label ids.
        bookmarkVm.insert(Bookmark(null, null, "One", "https://one.example/")).awaitDone()
        bookmarkVm.insert(Bookmark(null, null, "Two", "https://two.example/")).awaitDone()
        val bookmarks = openBookmarks()
        bookmarks.rowsOf(R.id.recyclerBookmark, 2)
        val listener = (bookmarks.findViewById<RecyclerView>(R.id.recyclerBookmark).adapter as BookmarkAdapter).bookmarkItemListener
        val two = bookmarkVm.bookMarkList.awaitValue().first { it.siteUrl == "https://two.example/" }

        listener.onShare(two)
        assertEquals(two.siteUrl, sharedText(bookmarks))
        listener.onCopyLink(two)
        assertEquals(two.siteUrl, clipText(bookmarks))
        assertEquals(bookmarks.getString(R.string.link_cpoied), ShadowToast.getTextOfLatestToast())
        listener.onDelete(two)
        val one = bookmarks.rowsOf(R.id.recyclerBookmark, 1).single()
        assertEquals("https://one.example/", one.findViewById<TextView>(R.id.lblBookmarkUrl).text.toString())

        one.performClick()
        assertTrue(bookmarks.isFinishing)
        waitFor("the new tab's page") { main.get().loadedUrl() == "https://one.example/" }
    }

    @Test
    fun editBookmark() {
        main = startMain()
        bookmarkVm.insert(Bookmark(null, null, "One", "https://one.example/")).awaitDone()
        val bookmarks = openBookmarks()
        bookmarks.rowsOf(R.id.recyclerBookmark, 1)
        // The single stored bookmark is handed to editBookmark, and EditBookmarkDialog is then
        // expected on this screen under its class-name tag.
        val saved = bookmarkVm.bookMarkList.awaitValue().single()
        (bookmarks.findViewById<RecyclerView>(R.id.recyclerBookmark).adapter as BookmarkAdapter).bookmarkItemListener.editBookmark(saved)

        // OK stays disabled while the title still equals the stored one ("One") and also when the
        // title is empty. Only a different, non-empty title such as "Renamed" enables it.
        val view = bookmarks.dialog<EditBookmarkDialog>().requireView()
        val ok = view.findViewById<Button>(R.id.btnOk)
        assertEquals("One", view.findViewById<EditText>(R.id.txtBookmarkTitle).text.toString())
        assertFalse(ok.isEnabled)
        view.findViewById<EditText>(R.id.txtBookmarkTitle).setText("")
        assertFalse(ok.isEnabled)
        view.findViewById<EditText>(R.id.txtBookmarkTitle).setText("Renamed")
        assertTrue(ok.isEnabled)
        ok.performClick()

        // The edit must update the existing entry. The list still holds a single bookmark, with
        // the original id and the new title, and the row shows the new title once the adapter
        // rebinds.
        val edited = bookmarkVm.bookMarkList.awaitValue { list -> list.any { it.title == "Renamed" } }.single()
        assertEquals(saved.id, edited.id)
        waitFor("the edited row") { bookmarks.rowsOf(R.id.recyclerBookmark, 1).single().findViewById<TextView>(R.id.lblBookmarkTitle).text.toString() == "Renamed" }
    }
}

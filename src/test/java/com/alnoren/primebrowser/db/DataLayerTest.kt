/*
 * Checks the database-backed data layer through its view models, repositories and DAO under
 * Robolectric. Each test writes rows, waits until the observed list shows them, then asserts on
 * what is listed. Writes go through view-model calls whose result is awaited with awaitDone, or
 * straight through a repository or DAO inside runBlocking. Reads always wait on an observed list
 * with awaitValue and a predicate, because the lists update after the write rather than with it.
 * resetDataLayer runs after every test so rows from one test never reach the next.
 */
package com.alnoren.primebrowser.db

import android.app.Application
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel
import com.alnoren.primebrowser.viewmodels.DownloadsViewModel
import com.alnoren.primebrowser.viewmodels.HistoryViewModel
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.alnoren.primebrowser.viewmodels.TabsViewModel
import kotlinx.coroutines.runBlocking
import com.alnoren.primebrowser.awaitDone
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.resetDataLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * A getter rather than a stored value, so every use reads the application of the test now
     * running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetDataLayer()

    @Test
    fun normalAndPrivateTabsAreListedApart() {
        val viewModel = RepoProvider.provideTabsViewModelFactory(app).create(TabsViewModel::class.java)
        // Both tabs go in with null ids, so the store assigns them; only the second is marked
        // private.
        viewModel.insertTab(Tabs(null, "Normal", null, "https://normal.example/", false)).awaitDone()
        viewModel.insertTab(Tabs(null, "Private", null, "https://private.example/", true)).awaitDone()

        // Each wait ends only once the new row shows up; the checks then fail if a private tab
        // appears in the normal list or the normal tab in the private list.
        val normal = viewModel.tabs!!.awaitValue { tabs -> tabs.any { it.title == "Normal" } }
        val privateTabs = viewModel.privateTabs!!.awaitValue { tabs -> tabs.any { it.title == "Private" } }
        assertTrue(normal.none { it.isPrivate || it.title == "Private" })
        assertTrue(privateTabs.all { it.isPrivate && it.title != "Normal" })
    }

    @Test
    fun bookmarkIsReplacedBySameId() {
        val viewModel = RepoProvider.provideBookmarkViewModelFactory(app).create(BookmarkViewModel::class.java)
        val url = "https://bookmark.example/"
        viewModel.insert(Bookmark(null, byteArrayOf(1), "First", url)).awaitDone()
        // The stored row is read back to learn the id the store gave it, since the inserted object
        // was built with a null id.
        val saved = viewModel.bookMarkList.awaitValue { list -> list.any { it.siteUrl == url } }.first { it.siteUrl == url }

        // Inserting again with that same id must overwrite the row: the list for this URL then
        // holds one row, with the saved id and the new title, not two.
        viewModel.insert(Bookmark(saved.id, saved.icon, "Renamed", url)).awaitDone()
        val rows = viewModel.bookMarkList.awaitValue { list -> list.any { it.title == "Renamed" } }.filter { it.siteUrl == url }
        assertEquals(listOf(saved.id), rows.map { it.id })
        assertEquals("Renamed", rows[0].title)
    }

    @Test
    fun historyIsDeletedOneRowAtATimeThenCleared() {
        val viewModel = RepoProvider.provideHistoryViewModelFactory(app).create(HistoryViewModel::class.java)
        viewModel.insert(History(null, null, "One", "https://one.example/")).awaitDone()
        viewModel.insert(History(null, null, "Two", "https://two.example/")).awaitDone()
        // Waits until both titles are listed, so the row handed to delete carries its stored id.
        val both = viewModel.historyList.awaitValue { list -> list.map { it.title }.containsAll(listOf("One", "Two")) }

        // Deleting takes the listed entity; afterwards only "One" is gone and "Two" must still be
        // there.
        viewModel.delete(both.first { it.title == "One" }).awaitDone()
        val left = viewModel.historyList.awaitValue { list -> list.none { it.title == "One" } }
        assertTrue(left.any { it.title == "Two" })

        // The call with no argument clears the whole table, so the wait ends only on an empty
        // list.
        viewModel.delete().awaitDone()
        assertTrue(viewModel.historyList.awaitValue { it.isEmpty() }.isEmpty())
    }

    @Test
    fun downloadRowIsDeletedByItsLocation() {
        val repo = RepoProvider.provideDownloadsRepo(app)
        // Rows are written through the repository in runBlocking, so both are stored before the
        // view model is created.
        runBlocking {
            repo.insertDownload(Downloads(null, null, "/downloads/a.mp4", "a", "1", "https://a.example/a.mp4"))
            repo.insertDownload(Downloads(null, null, "/downloads/b.mp4", "b", "2", "https://b.example/b.mp4"))
        }
        val viewModel = RepoProvider.provideDownloadsViewModelFactory(app).create(DownloadsViewModel::class.java)

        // Deletion is keyed by the location string alone: afterwards b's row must remain and a's
        // must be gone.
        viewModel.deleteVideo("/downloads/a.mp4").awaitDone()
        val left = viewModel.downloadsList.awaitValue { list -> list.any { it.downloadLocation == "/downloads/b.mp4" } }
        assertFalse(left.any { it.downloadLocation == "/downloads/a.mp4" })
    }

    @Test
    fun privateFolderRowsAreSplitIntoVideosAndImages() {
        // Rows go in through the DAO directly, with no view model involved.
        val dao = AppDatabase.getInstance(app).privateFolderDao()
        runBlocking {
            dao.insert(PrivateFolder(null, "/private/v.mp4", "/from/v.mp4", true))
            dao.insert(PrivateFolder(null, "/private/i.jpg", "/from/i.jpg", false))
            // The third row has the video flag but also isAd set and no source path; each expected
            // list holds exactly one path, so this row must appear in neither.
            dao.insert(PrivateFolder(null, "/private/ad", null, true, isAd = true))
        }
        val viewModel = RepoProvider.providePrivateFolderViewModelFactory(app).create(PrivateFolderViewModel::class.java)

        val videos = viewModel.privateVideos.awaitValue { list -> list.isNotEmpty() }
        val images = viewModel.privateImages.awaitValue { list -> list.isNotEmpty() }
        // Comparing whole lists of storeTo paths checks both that each kind lands in its own list
        // and that nothing else, the isAd row included, is listed.
        assertEquals(listOf("/private/v.mp4"), videos.map { it.storeTo })
        assertEquals(listOf("/private/i.jpg"), images.map { it.storeTo })
    }
}

/*
 * Tests the downloads screen end to end. addDownload writes a file to the download folder and a
 * row to the downloads repository, and start() builds the screen and waits until its list shows
 * the expected count. The tests then click rows, the per-row options sheet and the top menu,
 * checking dialogs, started intents, stored rows, files and media-store entries. The helpers at
 * the top (row, advanceUntil, awaitShown, setNativeAdCount) are also used by the player tests.
 * Each test installs a TestMediaStore, makes every MediaPlayer source report 60 s, and runs
 * resetDataLayer afterwards.
 */
package com.alnoren.primebrowser.ui

import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.alnoren.primebrowser.extenstions.getReadableSize
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.AppDatabase
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.AudioPlayingDialog
import com.alnoren.primebrowser.dialogs.DownloadsMoreOptionDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.AdSetting
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.assertShares
import com.alnoren.primebrowser.TestMediaStore
import com.alnoren.primebrowser.dialogs.DownloadLocationDialog
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.sharedChooser
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.ui.activities.DownloadingActivity
import com.alnoren.primebrowser.util.Utils
import com.alnoren.primebrowser.viewmodels.DownloadsViewModel
import com.alnoren.primebrowser.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import android.widget.ListView
import java.util.concurrent.CountDownLatch

/**
 * A getter, so every use reads the current download location setting; files live in its
 * PrimeBrowser subfolder.
 */
val downloadDir: File get() = File(SharedPrefHelper(RuntimeEnvironment.getApplication()).setting.downloadLocation, "PrimeBrowser")

/** Writes a file of that name in the download folder and records a Downloads row for it. */
fun addDownload(name: String, bytes: Int = 10, url: String = "http://127.0.0.1/$name"): Downloads {
    val file = File(downloadDir.apply { mkdirs() }, name)
    // With bytes 0 no file is written, leaving a row whose file is missing; the listing test
    // relies on such a row being skipped.
    if (bytes > 0) file.writeBytes(ByteArray(bytes) { 1 })
    // Every row shares this source page, which the go-to-source test later looks for among the
    // tabs.
    val row = Downloads(null, "http://example.com/page", file.path, name, name, url)
    // Stored before returning, so the row exists before any screen starts; the returned object
    // keeps its null id.
    runBlocking { RepoProvider.provideDownloadsRepo(RuntimeEnvironment.getApplication()).insertDownload(row) }
    return row
}

/** Gives the list its size, lays it out and returns the row view at pos. */
fun RecyclerView.row(pos: Int): View {
    // A list that is not attached has no size, so it is measured and laid out at 1000 by 20000 px,
    // tall enough for every row in these tests to be bound; otherwise
    // findViewHolderForAdapterPosition would return null.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 20000)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Lets time pass (ad hand-offs wait 300 ms; the player's thread runs on this clock) until done() holds. */
fun advanceUntil(what: String, done: () -> Boolean) =
    waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); done() }

/**
 * Searches the manager's fragments and one level of their child fragments, since some dialogs are
 * shown from another fragment's child manager.
 */
inline fun <reified T> FragmentManager.awaitShown(): T {
    advanceUntil(T::class.java.simpleName) { fragments.any { it is T } || fragments.any { f -> f.childFragmentManager.fragments.any { it is T } } }
    return (fragments + fragments.flatMap { it.childFragmentManager.fragments }).first { it is T } as T
}

fun setNativeAdCount(count: Int) {
    // setUp uses 100, so the tests that count rows see no ad rows among their few downloads; the
    // listing test lowers it to 2 to get one.
    SharedPrefHelper(RuntimeEnvironment.getApplication()).adSetting = AdSetting("1", AdSetting.Data(nativeAdCount = count))
}

@RunWith(RobolectricTestRunner::class)
class DownloadingActivityTest {

    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        setNativeAdCount(100)
        media = TestMediaStore.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun tearDown() = resetDataLayer()

    private fun start(rows: Int): DownloadingActivity {
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        // Waits on the adapter's item count, ad rows included, since the rows arrive after the
        // screen is built.
        waitFor("the listed downloads") { activity.findViewById<RecyclerView>(R.id.recyclerDownloads).adapter!!.itemCount == rows }
        return activity
    }

    private fun DownloadingActivity.list() = findViewById<RecyclerView>(R.id.recyclerDownloads)

    @Test
    fun listsExistingDownloadsWithAdRows() {
        setNativeAdCount(2)
        addDownload("a.mp4", 2048)
        addDownload("gone.mp4", 0)
        addDownload("c.jpg")
        // Newest first: c.jpg, gone.mp4 (skipped), ad, a.mp4.
        val activity = start(3)
        val rows = activity.list()
        assertEquals("c.jpg", rows.row(0).findViewById<TextView>(R.id.lblDownloadTitle).text)
        // View type 0 marks the ad row between the two listed files.
        assertEquals(0, rows.adapter!!.getItemViewType(1))
        assertEquals("a.mp4", rows.row(2).findViewById<TextView>(R.id.lblDownloadTitle).text)
        // The size label shows the file's 2048 bytes as formatted by getReadableSize.
        assertEquals(2048L.getReadableSize(), rows.row(2).findViewById<TextView>(R.id.lblDownloadSize).text)
        assertEquals("3", activity.findViewById<TextView>(R.id.lblDownloadedNumber).text)
    }

    @Test
    fun opensEachTypeItsOwnWay() {
        listOf("a.mp4", "b.jpg", "c.mp3", "d.apk", "e.txt").forEach { addDownload(it) }
        val activity = start(5)
        val fm = activity.supportFragmentManager
        // Newest first: e.txt, d.apk, c.mp3, b.jpg, a.mp4.
        activity.list().row(4).performClick()
        fm.awaitShown<VideoPlayerDialog>()
        val prefs = SharedPrefHelper(activity)
        // Opening a video puts only that file in the queue, at position 0.
        assertEquals(listOf(File(downloadDir, "a.mp4").path), prefs.queue)
        assertEquals(0, prefs.position)
        activity.list().row(3).performClick()
        fm.awaitShown<ImageDialog>()
        activity.list().row(2).performClick()
        fm.awaitShown<AudioPlayingDialog>()

        activity.list().row(1).performClick()
        // An apk opens an intent of the package-archive type with a content URI, not a file URI.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // A type the screen does not play itself goes to a chooser wrapping a view intent.
        activity.list().row(0).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_VIEW, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
    }
    private fun DownloadingActivity.moreOptions(pos: Int, option: Int): DownloadsMoreOptionDialog {
        // Opens the row's options sheet, waits for its view, then presses the given option.
        list().row(pos).findViewById<View>(R.id.imgDownloadMore).performClick()
        val dialog = supportFragmentManager.awaitShown<DownloadsMoreOptionDialog>()
        waitFor("the options sheet") { dialog.view != null }
        dialog.requireView().findViewById<View>(option).performClick()
        return dialog
    }

    @Test
    fun moreOptionsShareMoveDeleteAndLocation() {
        val clip = addDownload("a.mp4"); val pic = addDownload("b.jpg"); val doc = addDownload("c.txt")
        // Each file is also registered in the test media store, so the delete below can be checked
        // to remove it there.
        listOf(clip, pic, doc).forEach { media.add("file", it.downloadLocation!!) }
        val activity = start(3)

        // Newest first, row 2 is a.mp4.
        activity.moreOptions(2, R.id.linearShare)
        activity.sharedChooser().assertShares(clip.downloadLocation!!)

        // The location dialog opens from the sheet's child manager and must show the row's full
        // path.
        val sheet = activity.moreOptions(0, R.id.linearDownloadLocation)
        val location = sheet.childFragmentManager.awaitShown<DownloadLocationDialog>()
        waitFor("the location") { location.view != null }
        assertEquals(doc.downloadLocation, location.requireView().findViewById<TextView>(R.id.lblDownloadPath).text.toString())
        // The sheet is closed and awaited by hand, so the next moreOptions finds a fresh sheet.
        sheet.dismiss()
        waitFor("the sheet to close") { !activity.supportFragmentManager.fragments.contains(sheet) }

        // Row 1 is b.jpg; the move stores a private-folder row whose storeTo is the private folder
        // plus "b", and the file must exist there.
        activity.moreOptions(1, R.id.linearMoveToPrivate)
        val moved = AppDatabase.getInstance(activity).privateFolderDao().getPrivateImages().awaitValue { it.isNotEmpty() }.single()
        assertEquals(File(Constants.PRIVATE_LOCATION, "b").path, moved.storeTo)
        assertTrue(File(moved.storeTo!!).exists())
        // Row 0, c.txt, is deleted: its row, file and media entry go, leaving a.mp4 as the only
        // row and media path.
        activity.moreOptions(0, R.id.linearDelete)
        val rows = RepoProvider.provideDownloadsRepo(activity).getDownloads().awaitValue { it.size == 1 }
        assertEquals(clip.downloadLocation, rows.single().downloadLocation)
        assertFalse(File(doc.downloadLocation!!).exists())
        assertEquals(listOf(clip.downloadLocation), media.paths())
        // The moved file is removed here by hand.
        File(moved.storeTo!!).delete()
    }

    @Test
    fun goToSourceOpensItInANewTabOfMain() {
        TestBackend.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addDownload("a.mp4")
        val activity = start(1)
        activity.moreOptions(0, R.id.linearGotoWeb)
        advanceUntil("the downloads screen to close") { activity.isFinishing }
        // The test passes once some tab's lastPage is the download row's source page.
        AppDatabase.getInstance(main).tabsDao().getAllTabs().awaitValue { tabs -> tabs.any { it.lastPage == "http://example.com/page" } }
    }

    private fun DownloadingActivity.menuAction(index: Int) {
        findViewById<View>(R.id.imgMoreMenu).performClick()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(null, index, 0)
    }

    @Test
    fun pauseResumeAndDeleteAll() {
        // 300 000 bytes in a pattern that repeats every 251, so bytes written at the wrong offset
        // would not compare equal.
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A request without Range gets headers for the full length but only 100 000 bytes, then
        // blocks on the latch; a ranged one gets 206 and everything from the asked offset.
        server.createContext("/big.bin") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            // A header of "bytes=100000-" gives 100000.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (body.size - from).toLong())
            exchange.responseBody.use { out ->
                if (range == null) { out.write(body, 0, 100_000); out.flush(); release.await() }
                else out.write(body, from, body.size - from)
            }
        }
        server.start()
        try {
            addDownload("small.jpg")
            val activity = start(1)
            // Starts a real download of big.bin into the PrimeBrowser folder.
            Utils.startDownload("http://127.0.0.1:${server.address.port}/big.bin", "PrimeBrowser", activity, "big.bin", null)
            val file = File(downloadDir, "big.bin")
            // Waits until the first 100 000 bytes are on disk while the server still holds the
            // response open.
            waitFor("a partial file") { file.length() >= 100_000 }
            // Menu entry 0 pauses all; the wait ends once no download is running.
            activity.menuAction(0)
            waitFor("the pause") { Utils.runningDownloads.isEmpty() }
            // The server is let go only after the pause, and the file must still be 100 000 bytes,
            // so nothing was written after pausing.
            release.countDown()
            assertEquals(100_000L, file.length())
            // Resume all walks the screen's own downloads list: the new row must have reached it.
            ViewModelProvider(activity).get(DownloadsViewModel::class.java).downloadsList.awaitValue { it.size == 2 }
            // Entry 1 resumes: the server sees a Range from 100 000 and sends the rest, making all
            // 300 000 bytes.
            activity.menuAction(1)
            waitFor("the resumed download to end") { file.length() == body.size.toLong() && Utils.runningDownloads.isEmpty() }
            assertTrue(body.contentEquals(file.readBytes()))

            // A new screen lists the finished download too.
            val again = start(2)
            // Entry 2 deletes all: both rows, both files and every listed item go.
            again.menuAction(2)
            RepoProvider.provideDownloadsRepo(activity).getDownloads().awaitValue { it.isEmpty() }
            assertFalse(file.exists())
            assertFalse(File(downloadDir, "small.jpg").exists())
            assertEquals(0, again.list().adapter!!.itemCount)
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun moveToPrivateThatFailsKeepsTheDownload() {
        val pic = addDownload("b.jpg")
        media.add("file", pic.downloadLocation!!)
        // A folder of the target name in the private folder makes the rename fail.
        val taken = File(Constants.PRIVATE_LOCATION, "b").apply { mkdirs(); File(this, "x").writeText("x") }
        val activity = start(1)
        activity.moreOptions(0, R.id.linearMoveToPrivate)
        // The failed move keeps the row, its media entry and its file.
        assertEquals(1, activity.list().adapter!!.itemCount)
        assertEquals(listOf(pic.downloadLocation), media.paths())
        assertTrue(File(pic.downloadLocation!!).exists())
        // Removes the blocking folder and its file.
        taken.deleteRecursively()
    }
}

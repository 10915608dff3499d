/*
 * Exercises MyFilesActivity's four pages under Robolectric: downloads at fragment index 0, then
 * videos, images and music at 1 to 3. setUp fixes the native ad count, installs TestMediaStore,
 * gives every ShadowMediaPlayer a 60-second duration and grants write access to external storage.
 * mediaFiles writes real files into public directories and registers each path with the media
 * store, while addDownload seeds download entries. Tests find a page with page(i), wait for its
 * list with list(id, count), and act through the item option sheet and its rename, delete and move
 * flows. Assertions read toasts, chooser intents, SharedPrefHelper, DAO lists, the media store and
 * files on disk.
 */
package com.alnoren.primebrowser.ui

import android.Manifest
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.TestMediaStore
import com.alnoren.primebrowser.adapters.myfiles.ImageAdapter
import com.alnoren.primebrowser.adapters.myfiles.VideoPlaylistAdapter
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.assertShares
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.AppDatabase
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.AudioPlayingDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeletePrivateFileDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.RenameDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.sharedChooser
import com.alnoren.primebrowser.ui.activities.EnterPasscodeActivity
import com.alnoren.primebrowser.ui.activities.MyFilesActivity
import com.alnoren.primebrowser.ui.activities.startBrowser
import com.alnoren.primebrowser.ui.fragments.myfiles.DownloadsFragment
import com.alnoren.primebrowser.waitFor
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyFilesActivityTest {
    /**
     * Installed fresh for each test. Tests compare media.paths() with the files they added to see
     * which entries were removed or kept.
     */
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        // Default ad count for every test. Some tests override it on their first line, before
        // start creates the activity.
        setNativeAdCount(100)
        media = TestMediaStore.install()
        // Every media file reports a duration of 60 000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = resetDataLayer()

    /**
     * Each file's content is its own name, so a later readText shows which file ended up at a
     * path. The returned paths keep the order of names.
     */
    private fun mediaFiles(kind: String, dir: String, names: List<String>) = names.map { name ->
        File(Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }, name).apply { writeText(name) }.path
            .also { media.add(kind, it) }
    }

    /**
     * Builds MyFilesActivity and runs it through setup, so the returned activity is already
     * resumed and visible.
     */
    private fun start() = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()

    /**
     * Relies on fragment index i in supportFragmentManager being page i. Waits until more than i
     * fragments exist and the i-th one has a view.
     */
    private fun MyFilesActivity.page(i: Int): Fragment {
        waitFor("page $i") { supportFragmentManager.fragments.size > i && supportFragmentManager.fragments[i].view != null }
        return supportFragmentManager.fragments[i]
    }

    /**
     * Waits for the adapter's item count, which includes ad rows, to equal count exactly.
     */
    private fun Fragment.list(id: Int, count: Int): RecyclerView {
        val list = requireView().findViewById<RecyclerView>(id)
        waitFor("$count rows") { list.adapter?.itemCount == count }
        return list
    }

    private fun MyFilesActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun downloadsPageSelectsAndDeletesTwo() {
        // With the default ad count of 100, three downloads show as exactly three rows.
        val a = addDownload("a.mp4"); val b = addDownload("b.jpg"); addDownload("c.txt")
        val activity = start()
        val page = activity.page(0) as DownloadsFragment
        val rows = page.list(R.id.recyclerDownloads, 3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgMyFilesMenu).visibility)
        // The menu icon enters selection mode, and select-all then toggles between all three rows
        // and none.
        activity.click(R.id.imgMyFilesMenu)
        activity.click(R.id.imgSelectAll)
        assertEquals("3 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        activity.click(R.id.imgSelectAll)
        assertEquals("0 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        rows.row(1).performClick()
        rows.row(2).performClick()
        assertEquals("2 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        // Bound again, as after scrolling off and back: still ticked, and a tap unticks it.
        rows.adapter!!.notifyItemChanged(1)
        assertTrue(rows.row(1).findViewById<CheckBox>(R.id.checkboxSelect).isChecked)
        rows.row(1).performClick()
        assertEquals("1 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        // Tapping row 1 again ticks it back, so rows 1 and 2 are selected for the delete.
        rows.row(1).performClick()

        activity.click(R.id.imgDelete)
        // The confirmation appears in the page's child fragment manager, not in the activity's.
        val confirm = page.childFragmentManager.awaitShown<ConfirmDeletePrivateFileDialog>()
        waitFor("the confirmation") { confirm.view != null }
        confirm.requireView().findViewById<View>(R.id.btnOk).performClick()
        // Deletion finishes asynchronously, so the repo list is awaited until it holds one entry.
        // Rows are newest first (c.txt, b.jpg, a.mp4), so rows 1 and 2 were b.jpg and a.mp4; both
        // files must be gone from disk, and the adapter must hold one row.
        RepoProvider.provideDownloadsRepo(activity).getDownloads().awaitValue { it.size == 1 }
        assertFalse(File(a.downloadLocation!!).exists() || File(b.downloadLocation!!).exists())
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun downloadsSelectAllLeavesAdRowsOut() {
        // With an ad count of 2, three downloads give four rows. Select-all must count only the
        // three files, and confirming the delete must empty the repo.
        setNativeAdCount(2)
        listOf("a.mp4", "b.jpg", "c.txt").forEach { addDownload(it) }
        val activity = start()
        val page = activity.page(0)
        page.list(R.id.recyclerDownloads, 4)
        activity.click(R.id.imgMyFilesMenu)
        activity.click(R.id.imgSelectAll)
        assertEquals("3 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        activity.click(R.id.imgDelete)
        page.okIn<ConfirmDeletePrivateFileDialog>()
        RepoProvider.provideDownloadsRepo(activity).getDownloads().awaitValue { it.isEmpty() }
    }

    @Test
    fun videosPlaylistFoldersAndPlay() {
        val paths = mediaFiles("video", Environment.DIRECTORY_MOVIES, (1..12).map { "v$it.mp4" })
        val page = start().page(1)
        // Twelve videos give only ten rows, because the playlist loads a first page of ten.
        val rows = page.list(R.id.recyclerVideoPlaylist, 10)
        // The folder view is flipper child 1 and holds a single folder, since every video lies in
        // the Movies directory. The Playlist button returns to child 0.
        page.requireView().findViewById<Button>(R.id.btnFolder).performClick()
        assertEquals(1, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo).displayedChild)
        assertEquals(1, page.requireView().findViewById<RecyclerView>(R.id.recyclerVideoFolder).adapter!!.itemCount)
        page.requireView().findViewById<Button>(R.id.btnPlaylist).performClick()
        assertEquals(0, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo).displayedChild)

        // Tapping row 2 opens the player and stores the loaded ten paths as the queue, with
        // position 2, in SharedPrefHelper.
        rows.row(2).performClick()
        page.childFragmentManager.awaitShown<VideoPlayerDialog>()
        assertEquals(paths.take(10), SharedPrefHelper(page.requireContext()).queue)
        assertEquals(2, SharedPrefHelper(page.requireContext()).position)
    }

    @Test
    fun imagesGridAlbumsAndOpen() {
        val paths = mediaFiles("images", Environment.DIRECTORY_PICTURES, (1..17).map { "p$it.jpg" })
        val page = start().page(2)
        // Seventeen images show as fifteen, the first page. The Album button flips to child 1 and
        // the Photo button flips back.
        val rows = page.list(R.id.recycler_image, 15)
        page.requireView().findViewById<Button>(R.id.btnAlbum).performClick()
        assertEquals(1, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage).displayedChild)
        page.requireView().findViewById<Button>(R.id.btnPhoto).performClick()

        // The tap goes to the photo view inside the row, not to the row itself. The viewer
        // receives the tapped index and the fifteen loaded paths as an array argument.
        rows.row(3).findViewById<View>(R.id.imgPhotos).performClick()
        val viewer = page.childFragmentManager.awaitShown<ImageDialog>()
        assertEquals(3, viewer.requireArguments().getInt("image_selected_position"))
        assertEquals(paths.take(15), (viewer.requireArguments().getSerializable("image_path_list") as Array<*>).toList())
    }

    @Test
    fun musicListAndPlay() {
        val paths = mediaFiles("audio", Environment.DIRECTORY_MUSIC, listOf("s1.mp3", "s2.mp3"))
        val page = start().page(3)
        // Tapping row 1 must open AudioPlayingDialog with the second file's path as audio_path.
        page.list(R.id.recyclerMusic, 2).row(1).performClick()
        val player = page.childFragmentManager.awaitShown<AudioPlayingDialog>()
        assertEquals(paths[1], player.requireArguments().getString("audio_path"))
    }

    @Test
    fun nativeAdWithoutStoredAdSettingsStaysEmpty() {
        val app = RuntimeEnvironment.getApplication()
        // With the ad_setting key removed from the downloader_in preferences, loading the primary
        // ad must add no child views.
        app.getSharedPreferences("downloader_in", 0).edit().remove("ad_setting").commit()
        val ad = NativeAd(app)
        ad.loadPrimaryAd(null)
        assertEquals(0, ad.childCount)
    }

    /** Opens the item's options (images: long press; others: the more button) and picks one. */
    private fun Fragment.option(trigger: View, id: Int) {
        if (trigger.id == R.id.imgPhotos) trigger.performLongClick() else trigger.performClick()
        // Any DialogFragment shown in the child manager counts as the sheet. The helper then waits
        // for the sheet to leave, so it is gone before the next step looks for the dialog the
        // option opens.
        val sheet = childFragmentManager.awaitShown<DialogFragment>()
        waitFor("the options") { sheet.view != null }
        sheet.requireView().findViewById<View>(id).performClick()
        waitFor("the sheet to close") { !childFragmentManager.fragments.contains(sheet) }
    }

    /**
     * Waits for a T in the child manager, taps its btnOk once it has a view, and returns that
     * fragment.
     */
    private inline fun <reified T : Fragment> Fragment.okIn(): T {
        val dialog = childFragmentManager.awaitShown<T>()
        waitFor("its view") { dialog.view != null }
        dialog.requireView().findViewById<View>(R.id.btnOk).performClick()
        return dialog
    }

    /**
     * The name is typed without an extension. In itemOptionsForVideoImageAndSong, v1.mp4 renamed
     * to "clip" becomes clip.mp4 in the same directory.
     */
    private fun Fragment.rename(trigger: View, name: String) {
        option(trigger, R.id.linearRename)
        val dialog = childFragmentManager.awaitShown<RenameDialog>()
        waitFor("the rename dialog") { dialog.view != null }
        dialog.requireView().findViewById<EditText>(R.id.txtName).setText(name)
        okIn<RenameDialog>()
    }

    private fun Fragment.delete(trigger: View) {
        option(trigger, R.id.linearDelete)
        okIn<ConfirmDeleteDialog>()
    }

    /** Lays the list out 300 px high at its top, then a finger drags it up as far as it goes. */
    private fun RecyclerView.dragToEnd() {
        scrollToPosition(0)
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 300)
        // All four events share one down time. The move from y 250 to -1000 and then -90000 drags
        // far past the 300 px viewport, and the test expects the list to have brought in every
        // later page by the end.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 250f, MotionEvent.ACTION_MOVE to -1000f, MotionEvent.ACTION_MOVE to -90000f, MotionEvent.ACTION_UP to -90000f)
            .forEach { (action, y) -> dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0)) }
    }

    @Test
    fun changedPagesKeepTheirAdsAndTheNextPageSkipsNothing() {
        setNativeAdCount(4)
        val videos = mediaFiles("video", Environment.DIRECTORY_MOVIES, (1..12).map { "v$it.mp4" })
        val images = mediaFiles("images", Environment.DIRECTORY_PICTURES, (1..17).map { "p$it.jpg" })
        val activity = start()
        // Pages of 10 videos (2 ads) and 15 images (3 ads): a rename or delete keeps the ads and a
        // full page, and the following pages still bring every remaining file.
        for ((page, list, trigger, rows) in listOf(listOf(1, R.id.recyclerVideoPlaylist, R.id.imgVideoMore, 12), listOf(2, R.id.recycler_image, R.id.imgPhotos, 18))) {
            val fragment = activity.page(page)
            val grid = fragment.list(list, rows)
            val paths = if (page == 1) videos else images
            // Lists the adapter's current items without the "here_is_ad" markers, so only file
            // paths remain, in display order.
            fun shown() = ((grid.adapter as? ImageAdapter)?.currentList ?: (grid.adapter as VideoPlaylistAdapter).currentList).filter { it != "here_is_ad" }
            // Row 0 is renamed and then deleted, and the row count must stay the same after each
            // step. After the drag, every path except the first must be shown; a second delete
            // removes the next file, leaving paths from index 2 on.
            fragment.rename(grid.row(0).findViewById(trigger), "renamed")
            assertEquals(rows, grid.adapter!!.itemCount)
            fragment.delete(grid.row(0).findViewById(trigger))
            assertEquals(rows, grid.adapter!!.itemCount)
            grid.dragToEnd()
            assertEquals(paths.drop(1), shown())
            fragment.delete(grid.row(0).findViewById(trigger))
            grid.dragToEnd()
            assertEquals(paths.drop(2), shown())
        }
    }

    @Test
    fun refusedRenamesAndFailedMovesChangeNothing() {
        val videos = mediaFiles("video", Environment.DIRECTORY_MOVIES, listOf("v1.mp4", "v2.mp4"))
        val images = mediaFiles("images", Environment.DIRECTORY_PICTURES, listOf("p1.jpg", "p2.jpg"))
        val songs = mediaFiles("audio", Environment.DIRECTORY_MUSIC, listOf("s1.mp3", "s2.mp3"))
        addDownload("a.mp4")
        val activity = start()
        val lists = listOf(R.id.recyclerDownloads to R.id.imgDownloadMore, R.id.recyclerVideoPlaylist to R.id.imgVideoMore,
            R.id.recycler_image to R.id.imgPhotos, R.id.recyclerMusic to R.id.imgMusicMore)
        // Renaming the first file to the second one's name must not replace the second file.
        for ((page, name) in listOf(1 to "v2", 2 to "p2", 3 to "s2")) {
            val fragment = activity.page(page)
            // lists is indexed by page number, so lists[page] gives that page's list id and option
            // trigger. Each list holds two files, and the first is renamed to the second one's
            // base name.
            fragment.rename(fragment.list(lists[page].first, 2).row(0).findViewById(lists[page].second), name)
            assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast())
        }
        // Each file's content is its original name, so reading the files back in order shows that
        // none was overwritten.
        assertEquals(listOf("v1.mp4", "v2.mp4", "p1.jpg", "p2.jpg", "s1.mp3", "s2.mp3"), (videos + images + songs).map { File(it).readText() })

        // With each name taken in the private folder, and then with no private folder, the moves
        // fail: every file keeps its row and its media entry, and the taken files stay.
        val taken = listOf("a", "v1", "v2", "p1", "p2").map { File(Constants.PRIVATE_LOCATION, it).apply { parentFile!!.mkdirs(); writeText("kept") } }
        // Round 0 runs with a, v1, v2, p1 and p2 already present in the private folder, and round
        // 1 runs after that folder is deleted. Only pages 0 to 2 (downloads, videos and images)
        // are tried, and downloads has a single row.
        for (round in 0..1) {
            for (page in 0..2) {
                val rows = activity.page(page).list(lists[page].first, if (page == 0) 1 else 2)
                activity.page(page).option(rows.row(0).findViewById(lists[page].second), R.id.linearMoveToPrivate)
                assertEquals("Could not move the file to the private folder", ShadowToast.getTextOfLatestToast())
                assertEquals(if (page == 0) 1 else 2, rows.adapter!!.itemCount)
            }
            // The media store must still list every file in the order added. In round 0, the files
            // already in the private folder must keep their "kept" content.
            assertEquals(videos + images + songs, media.paths())
            if (round == 0) assertEquals(List(5) { "kept" }, taken.map { it.readText() })
            // Deleting the folder sets up round 1, in which no private folder exists.
            File(Constants.PRIVATE_LOCATION).deleteRecursively()
        }
    }

    /** Expands the only folder, binds it again (as after scrolling off and back), shows more, then deletes one of its files. */
    private fun Fragment.folderPagesAfterRebindAndDelete(toFolders: Int, folders: Int, child: Int, toFiles: Int, files: Int, trigger: Int, page: Int) {
        requireView().findViewById<View>(toFolders).performClick()
        val list = requireView().findViewById<RecyclerView>(folders)
        list.row(0).performClick()
        list.row(0)
        // The expanded folder row is rebound with notifyItemChanged. Show more must still work
        // after the rebind, giving one item past a page in the inner list; deleting a file from
        // the main list must then leave page items.
        list.adapter!!.notifyItemChanged(0)
        list.row(0).findViewById<View>(R.id.lblShowMore).performClick()
        assertEquals(page + 1, list.row(0).findViewById<RecyclerView>(child).adapter!!.itemCount)
        requireView().findViewById<View>(toFiles).performClick()
        delete(requireView().findViewById<RecyclerView>(files).row(0).findViewById(trigger))
        assertEquals(page, list.row(0).findViewById<RecyclerView>(child).adapter!!.itemCount)
    }

    @Test
    fun folderShowMoreAfterRebindAndDelete() {
        // Eleven videos and twenty-one images are each one more than the folder page sizes passed
        // below, 10 and 20. So show more yields 11 and 21 items, and one delete brings them to 10
        // and 20.
        mediaFiles("video", Environment.DIRECTORY_MOVIES, (1..11).map { "v$it.mp4" })
        mediaFiles("images", Environment.DIRECTORY_PICTURES, (1..21).map { "p$it.jpg" })
        val activity = start()
        activity.page(1).apply { list(R.id.recyclerVideoPlaylist, 10) }
            .folderPagesAfterRebindAndDelete(R.id.btnFolder, R.id.recyclerVideoFolder, R.id.recyclerFolderVideo, R.id.btnPlaylist, R.id.recyclerVideoPlaylist, R.id.imgVideoMore, 10)
        activity.page(2).apply { list(R.id.recycler_image, 15) }
            .folderPagesAfterRebindAndDelete(R.id.btnAlbum, R.id.recyler_folder_image, R.id.recyclerFolderImages, R.id.btnPhoto, R.id.recycler_image, R.id.imgPhotos, 20)
    }

    @Test
    fun itemOptionsForVideoImageAndSong() {
        val video = mediaFiles("video", Environment.DIRECTORY_MOVIES, listOf("v1.mp4", "v2.mp4"))
        val image = mediaFiles("images", Environment.DIRECTORY_PICTURES, listOf("p1.jpg"))
        val song = mediaFiles("audio", Environment.DIRECTORY_MUSIC, listOf("s1.mp3"))
        val activity = start()
        val videos = activity.page(1)
        // Share must start a chooser for the first video. The rename dialog's OK button is
        // disabled until a name is typed, and "clip" keeps the .mp4 extension in the same
        // directory.
        videos.option(videos.list(R.id.recyclerVideoPlaylist, 2).row(0).findViewById(R.id.imgVideoMore), R.id.linearShare)
        activity.sharedChooser().assertShares(video[0])
        videos.option(videos.list(R.id.recyclerVideoPlaylist, 2).row(0).findViewById(R.id.imgVideoMore), R.id.linearRename)
        val rename = videos.childFragmentManager.awaitShown<RenameDialog>()
        waitFor("the rename dialog") { rename.view != null }
        assertFalse(rename.requireView().findViewById<View>(R.id.btnOk).isEnabled)
        rename.requireView().findViewById<EditText>(R.id.txtName).setText("clip")
        videos.okIn<RenameDialog>()
        assertEquals("Video renamed", ShadowToast.getTextOfLatestToast())
        assertTrue(File(File(video[0]).parent, "clip.mp4").exists())
        // Moving row 1 (v2.mp4) to the private folder must store it under its base name and add
        // one private video record.
        videos.option(videos.list(R.id.recyclerVideoPlaylist, 2).row(1).findViewById(R.id.imgVideoMore), R.id.linearMoveToPrivate)
        assertTrue(File(Constants.PRIVATE_LOCATION, "v2").exists())
        AppDatabase.getInstance(activity).privateFolderDao().getPrivateVideos().awaitValue { it.size == 1 }

        val images = activity.page(2)
        images.option(images.list(R.id.recycler_image, 1).row(0).findViewById(R.id.imgPhotos), R.id.linearShare)
        activity.sharedChooser().assertShares(image[0])
        // Deleting the only image must remove it from the media store and leave the grid empty.
        images.option(images.list(R.id.recycler_image, 1).row(0).findViewById(R.id.imgPhotos), R.id.linearDelete)
        images.okIn<ConfirmDeleteDialog>()
        assertFalse(media.paths().contains(image[0]))
        assertEquals(0, images.list(R.id.recycler_image, 0).adapter!!.itemCount)

        val songs = activity.page(3)
        songs.option(songs.list(R.id.recyclerMusic, 1).row(0).findViewById(R.id.imgMusicMore), R.id.linearShare)
        activity.sharedChooser().assertShares(song[0])
        File(Constants.PRIVATE_LOCATION, "v2").delete()
    }

    @Test
    fun downloadsPageSharesMovesAndGoesToWebsite() {
        // This test also starts TestBackend and the browser, because Go to website must end in a
        // browser tab that records the download's page.
        TestBackend.start()
        val main = startBrowser()
        val clip = addDownload("a.mp4"); addDownload("b.jpg"); addDownload("c.txt")
        val activity = start()
        val page = activity.page(0)
        // Opens the option sheet of the row at pos, after waiting for the list to hold the given
        // number of rows.
        fun option(rows: Int, pos: Int, id: Int) = page.option(page.list(R.id.recyclerDownloads, rows).row(pos).findViewById(R.id.imgDownloadMore), id)
        // Newest first: c.txt, b.jpg, a.mp4; each move takes its row away.
        option(3, 2, R.id.linearShare)
        // Row 2 is a.mp4, the oldest, and share must carry its download location. Moving row 1
        // (b.jpg) creates a private image stored as b; the list drops to two rows, where a.mp4 is
        // now row 1 and becomes a private video stored as a.
        activity.sharedChooser().assertShares(clip.downloadLocation!!)
        val privateFolder = AppDatabase.getInstance(activity).privateFolderDao()
        option(3, 1, R.id.linearMoveToPrivate)
        assertEquals(File(Constants.PRIVATE_LOCATION, "b").path, privateFolder.getPrivateImages().awaitValue { it.isNotEmpty() }.single().storeTo)
        option(2, 1, R.id.linearMoveToPrivate)
        assertEquals(File(Constants.PRIVATE_LOCATION, "a").path, privateFolder.getPrivateVideos().awaitValue { it.isNotEmpty() }.single().storeTo)
        // The one row left, c.txt, goes to its website. My files must close, and some tab's
        // lastPage must become that download's page.
        option(1, 0, R.id.linearGotoWeb)
        advanceUntil("My files to close") { activity.isFinishing }
        AppDatabase.getInstance(main).tabsDao().getAllTabs().awaitValue { tabs -> tabs.any { it.lastPage == "http://example.com/page" } }
        listOf("a", "b").forEach { File(Constants.PRIVATE_LOCATION, it).delete() }
    }

    @Test
    fun privateFolderAsksForANewOrTheSetPasscode() {
        val activity = start()
        // Without a stored passcode, the private folder icon starts EnterPasscodeActivity with
        // passCodeMode 1. Once a passcode is set, the mode must be 0.
        activity.click(R.id.imgPrivatFolder)
        waitFor("the passcode screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(EnterPasscodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, EnterPasscodeActivity.passCodeMode)
        SharedPrefHelper(activity).privateFolderPasscode = "1234"
        activity.click(R.id.imgPrivatFolder)
        waitFor("the passcode screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(0, EnterPasscodeActivity.passCodeMode)
    }

    @Test
    fun clearIconLeavesSelectionAndBackArrowCloses() {
        val activity = start()
        activity.page(0)
        // In selection mode, the back icon only leaves selection and hides the selection header. A
        // second tap finishes the activity.
        activity.click(R.id.imgMyFilesMenu)
        activity.click(R.id.imgBack)
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relMyFileHeaderSelection).visibility)
        activity.click(R.id.imgBack)
        assertTrue(activity.isFinishing)
    }
}

package com.alnoren.primebrowser.ui

import android.Manifest
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.TestMediaStore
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
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        setNativeAdCount(100)
        media = TestMediaStore.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = resetDataLayer()

    private fun mediaFiles(kind: String, dir: String, names: List<String>) = names.map { name ->
        File(Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }, name).apply { writeText(name) }.path
            .also { media.add(kind, it) }
    }

    private fun start() = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()

    private fun MyFilesActivity.page(i: Int): Fragment {
        waitFor("page $i") { supportFragmentManager.fragments.size > i && supportFragmentManager.fragments[i].view != null }
        return supportFragmentManager.fragments[i]
    }

    private fun Fragment.list(id: Int, count: Int): RecyclerView {
        val list = requireView().findViewById<RecyclerView>(id)
        waitFor("$count rows") { list.adapter?.itemCount == count }
        return list
    }

    private fun MyFilesActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun downloadsPageSelectsAndDeletesTwo() {
        val a = addDownload("a.mp4"); val b = addDownload("b.jpg"); addDownload("c.txt")
        val activity = start()
        val page = activity.page(0) as DownloadsFragment
        val rows = page.list(R.id.recyclerDownloads, 3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgMyFilesMenu).visibility)
        activity.click(R.id.imgMyFilesMenu)
        activity.click(R.id.imgSelectAll)
        assertEquals("3 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        activity.click(R.id.imgSelectAll)
        assertEquals("0 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)
        rows.row(1).performClick()
        rows.row(2).performClick()
        assertEquals("2 Selected", activity.findViewById<TextView>(R.id.lblSelected).text)

        activity.click(R.id.imgDelete)
        val confirm = page.childFragmentManager.awaitShown<ConfirmDeletePrivateFileDialog>()
        waitFor("the confirmation") { confirm.view != null }
        confirm.requireView().findViewById<View>(R.id.btnOk).performClick()
        RepoProvider.provideDownloadsRepo(activity).getDownloads().awaitValue { it.size == 1 }
        assertFalse(File(a.downloadLocation!!).exists() || File(b.downloadLocation!!).exists())
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun videosPlaylistFoldersAndPlay() {
        val paths = mediaFiles("video", Environment.DIRECTORY_MOVIES, (1..12).map { "v$it.mp4" })
        val page = start().page(1)
        val rows = page.list(R.id.recyclerVideoPlaylist, 10)
        page.requireView().findViewById<Button>(R.id.btnFolder).performClick()
        assertEquals(1, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo).displayedChild)
        assertEquals(1, page.requireView().findViewById<RecyclerView>(R.id.recyclerVideoFolder).adapter!!.itemCount)
        page.requireView().findViewById<Button>(R.id.btnPlaylist).performClick()
        assertEquals(0, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo).displayedChild)

        rows.row(2).performClick()
        page.childFragmentManager.awaitShown<VideoPlayerDialog>()
        assertEquals(paths.take(10), SharedPrefHelper(page.requireContext()).queue)
        assertEquals(2, SharedPrefHelper(page.requireContext()).position)
    }

    @Test
    fun imagesGridAlbumsAndOpen() {
        val paths = mediaFiles("images", Environment.DIRECTORY_PICTURES, (1..17).map { "p$it.jpg" })
        val page = start().page(2)
        val rows = page.list(R.id.recycler_image, 15)
        page.requireView().findViewById<Button>(R.id.btnAlbum).performClick()
        assertEquals(1, page.requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage).displayedChild)
        page.requireView().findViewById<Button>(R.id.btnPhoto).performClick()

        rows.row(3).findViewById<View>(R.id.imgPhotos).performClick()
        val viewer = page.childFragmentManager.awaitShown<ImageDialog>()
        assertEquals(3, viewer.requireArguments().getInt("image_selected_position"))
        assertEquals(paths.take(15), (viewer.requireArguments().getSerializable("image_path_list") as Array<*>).toList())
    }

    @Test
    fun musicListAndPlay() {
        val paths = mediaFiles("audio", Environment.DIRECTORY_MUSIC, listOf("s1.mp3", "s2.mp3"))
        val page = start().page(3)
        page.list(R.id.recyclerMusic, 2).row(1).performClick()
        val player = page.childFragmentManager.awaitShown<AudioPlayingDialog>()
        assertEquals(paths[1], player.requireArguments().getString("audio_path"))
    }

    @Test
    fun nativeAdWithoutStoredAdSettingsStaysEmpty() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("downloader_in", 0).edit().remove("ad_setting").commit()
        val ad = NativeAd(app)
        ad.loadPrimaryAd(null)
        assertEquals(0, ad.childCount)
    }

    /** Opens the item's options (images: long press; others: the more button) and picks one. */
    private fun Fragment.option(trigger: View, id: Int) {
        if (trigger.id == R.id.imgPhotos) trigger.performLongClick() else trigger.performClick()
        val sheet = childFragmentManager.awaitShown<DialogFragment>()
        waitFor("the options") { sheet.view != null }
        sheet.requireView().findViewById<View>(id).performClick()
        waitFor("the sheet to close") { !childFragmentManager.fragments.contains(sheet) }
    }

    private inline fun <reified T : Fragment> Fragment.okIn(): T {
        val dialog = childFragmentManager.awaitShown<T>()
        waitFor("its view") { dialog.view != null }
        dialog.requireView().findViewById<View>(R.id.btnOk).performClick()
        return dialog
    }

    @Test
    fun itemOptionsForVideoImageAndSong() {
        val video = mediaFiles("video", Environment.DIRECTORY_MOVIES, listOf("v1.mp4", "v2.mp4"))
        val image = mediaFiles("images", Environment.DIRECTORY_PICTURES, listOf("p1.jpg"))
        val song = mediaFiles("audio", Environment.DIRECTORY_MUSIC, listOf("s1.mp3"))
        val activity = start()
        val videos = activity.page(1)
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
        videos.option(videos.list(R.id.recyclerVideoPlaylist, 2).row(1).findViewById(R.id.imgVideoMore), R.id.linearMoveToPrivate)
        assertTrue(File(Constants.PRIVATE_LOCATION, "v2").exists())
        AppDatabase.getInstance(activity).privateFolderDao().getPrivateVideos().awaitValue { it.size == 1 }

        val images = activity.page(2)
        images.option(images.list(R.id.recycler_image, 1).row(0).findViewById(R.id.imgPhotos), R.id.linearShare)
        activity.sharedChooser().assertShares(image[0])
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
        TestBackend.start()
        val main = startBrowser()
        val clip = addDownload("a.mp4"); addDownload("b.jpg"); addDownload("c.txt")
        val activity = start()
        val page = activity.page(0)
        fun option(rows: Int, pos: Int, id: Int) = page.option(page.list(R.id.recyclerDownloads, rows).row(pos).findViewById(R.id.imgDownloadMore), id)
        // Newest first: c.txt, b.jpg, a.mp4; each move takes its row away.
        option(3, 2, R.id.linearShare)
        activity.sharedChooser().assertShares(clip.downloadLocation!!)
        val privateFolder = AppDatabase.getInstance(activity).privateFolderDao()
        option(3, 1, R.id.linearMoveToPrivate)
        assertEquals(File(Constants.PRIVATE_LOCATION, "b").path, privateFolder.getPrivateImages().awaitValue { it.isNotEmpty() }.single().storeTo)
        option(2, 1, R.id.linearMoveToPrivate)
        assertEquals(File(Constants.PRIVATE_LOCATION, "a").path, privateFolder.getPrivateVideos().awaitValue { it.isNotEmpty() }.single().storeTo)
        option(1, 0, R.id.linearGotoWeb)
        advanceUntil("My files to close") { activity.isFinishing }
        AppDatabase.getInstance(main).tabsDao().getAllTabs().awaitValue { tabs -> tabs.any { it.lastPage == "http://example.com/page" } }
        listOf("a", "b").forEach { File(Constants.PRIVATE_LOCATION, it).delete() }
    }

    @Test
    fun privateFolderAsksForANewOrTheSetPasscode() {
        val activity = start()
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
        activity.click(R.id.imgMyFilesMenu)
        activity.click(R.id.imgBack)
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relMyFileHeaderSelection).visibility)
        activity.click(R.id.imgBack)
        assertTrue(activity.isFinishing)
    }
}

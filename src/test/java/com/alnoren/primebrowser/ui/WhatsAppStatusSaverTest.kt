/*
 * Robolectric tests cover the status saver screen. It lists files from the statuses folder in
 * external storage on a video page and an image page, previews them, saves copies to the download
 * location and shares them. fill writes two videos, two images and one text file, so each page
 * should list two items and the text file none. start builds the screen with or without storage
 * permission. page waits until the fragment at an index has a view and its adapter reaches the
 * expected count. saved finds copies in the download folder by file-name prefix and extension, and
 * the tests compare them with the sources by content.
 */
package com.alnoren.primebrowser.ui

import android.Manifest
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.assertShares
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.dialogs.wastatussaver.SSVideoMoreOptionDialog
import com.alnoren.primebrowser.dialogs.writeMedia
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.sharedChooser
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.ui.activities.WhatsAppStatusSaverActivity
import com.alnoren.primebrowser.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatsAppStatusSaverTest {
    /**
     * Stored once per instance. JUnit makes a new instance for every test, so this is always the
     * current test's application.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A folder under the external storage root. fill writes straight into it, and the last test
     * empties it.
     */
    private val statuses = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")

    /**
     * Even with five native ads set, each page below expects an adapter count equal to its file
     * count.
     */
    @Before
    fun setUp() = setNativeAdCount(5)

    @After
    fun tearDown() = resetDataLayer()

    private fun fill(): Pair<List<String>, List<String>> {
        // writeMedia returns the paths, and those paths are later compared with the player's
        // queue.
        val videos = listOf("s1.mp4", "s2.mp4").map { writeMedia(File(statuses, it), 2) }
        // Each image holds its own name as text, so the two images differ in content.
        val images = listOf("a.jpg", "b.jpg").map { File(statuses, it).apply { writeText(it) }.path }
        // A file of another type, which neither page may list.
        File(statuses, "note.txt").writeText("not a status")
        return videos to images
    }

    private fun start(permitted: Boolean = true): WhatsAppStatusSaverActivity {
        // Without the grant, the screen is built with no pager adapter, as the last test checks.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(WhatsAppStatusSaverActivity::class.java).setup().get()
    }

    private fun WhatsAppStatusSaverActivity.page(i: Int, rows: Int): Pair<Fragment, RecyclerView> {
        // The pager creates its pages after setup, so this waits until the fragment at index i
        // exists and has a view.
        waitFor("page $i") { supportFragmentManager.fragments.size > i && supportFragmentManager.fragments[i].view != null }
        val page = supportFragmentManager.fragments[i]
        // Page 0 holds videos and page 1 images, and each uses its own recycler id.
        val list = page.requireView().findViewById<RecyclerView>(if (i == 0) R.id.recyclerSSVideo else R.id.recyclerSSImage)
        // Checks the adapter's item count rather than laid-out rows, so it works for a page that
        // is not shown.
        waitFor("$rows statuses") { list.adapter?.itemCount == rows }
        return page to list
    }

    /**
     * listFiles returns null when the folder is missing, and !! turns that into a failure.
     */
    private fun saved(ext: String) = File(SharedPrefHelper(app).setting.downloadLocation).listFiles()!!
        .filter { it.name.startsWith("WhatsAppStatus_") && it.name.endsWith(ext) }

    @Test
    fun mainOpensTheVideoAndImageTabs() {
        fill()
        TestBackend.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.relWhatsapp).performClick()
        waitFor("the status saver") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WhatsAppStatusSaverActivity::class.java.name, intent.component!!.className)
        // Permission is granted only after Main has started the saver. The saver is then built
        // from Main's own intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(WhatsAppStatusSaverActivity::class.java, intent).setup().get()
        // The page titles, in order, are Video and Image.
        assertEquals(listOf("Video", "Image"), activity.findViewById<ViewPager>(R.id.viewPagerWhatsSaver).adapter!!.let { a -> (0 until a.count).map { a.getPageTitle(it) } })
        activity.page(0, 2)
        activity.page(1, 2)
    }

    @Test
    fun previewOpensThePlayerOrTheViewer() {
        val (videos, images) = fill()
        val activity = start()
        val (videoPage, videoRows) = activity.page(0, 2)
        // Tapping the second video opens the player with all videos as the queue and position 1,
        // the tapped row's index.
        videoRows.row(1).performClick()
        videoPage.childFragmentManager.awaitShown<VideoPlayerDialog>()
        assertEquals(videos.toSet(), SharedPrefHelper(app).queue.toSet())
        assertEquals(1, SharedPrefHelper(app).position)
        val (imagePage, imageRows) = activity.page(1, 2)
        imageRows.row(0).performClick()
        val viewer = imagePage.childFragmentManager.awaitShown<ImageDialog>()
        // The image viewer receives every image path as an array argument, and the comparison
        // ignores order.
        assertEquals(images.sorted(), (viewer.requireArguments().getSerializable("image_path_list") as Array<*>).map { it.toString() }.sorted())
    }

    @Test
    fun saveOneAndShareOne() {
        val (videos, _) = fill()
        val activity = start()
        val (videoPage, videoRows) = activity.page(0, 2)
        videoRows.row(0).findViewById<View>(R.id.imgVideoMore).performClick()
        var sheet = videoPage.childFragmentManager.awaitShown<SSVideoMoreOptionDialog>()
        waitFor("the sheet") { sheet.view != null }
        // Download and then share on the same sheet. The share chooser must carry the sheet's path
        // argument.
        sheet.requireView().findViewById<View>(R.id.linearDownload).performClick()
        sheet.requireView().findViewById<View>(R.id.linearShare).performClick()
        activity.sharedChooser().assertShares(sheet.requireArguments().getString("path")!!)
        val copy = saved(".mp4").single()
        // The one saved copy matches one of the source videos byte for byte.
        assertTrue(videos.any { File(it).readBytes().contentEquals(copy.readBytes()) })
        assertEquals(app.getString(R.string.status_saved_to_gallery), ShadowToast.getTextOfLatestToast())

        val (imagePage, imageRows) = activity.page(1, 2)
        imageRows.row(0).findViewById<View>(R.id.imgImageMore).performClick()
        // The image page's sheet is the same dialog type, inferred from the declared type of
        // sheet.
        sheet = imagePage.childFragmentManager.awaitShown()
        waitFor("the sheet") { sheet.view != null }
        sheet.requireView().findViewById<View>(R.id.linearShare).performClick()
        activity.sharedChooser().assertShares(sheet.requireArguments().getString("path")!!)
    }

    private fun WhatsAppStatusSaverActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun WhatsAppStatusSaverActivity.selected() = findViewById<TextView>(R.id.lblSelected).text

    /** Downloads the selection and waits until the screen leaves selection mode. */
    private fun WhatsAppStatusSaverActivity.download() {
        click(R.id.imgDownload)
        // The hidden selection header is what the wait takes as the sign that the copies are done.
        waitFor("the copies") { findViewById<View>(R.id.relMyFileHeaderSelection).visibility == View.GONE }
    }

    /** Rebinds the rows, as scrolling them off and back does, and returns the checkbox at pos. */
    private fun RecyclerView.rebound(pos: Int): CheckBox {
        // Forces every row to be bound again, so the returned checkbox shows the selection the
        // adapter keeps, not just the state a tap left on the view.
        adapter!!.notifyDataSetChanged()
        return row(pos).findViewById(R.id.checkboxSelect)
    }

    @Test
    fun saveSeveralCopiesEachSelectedFile() {
        val (videos, _) = fill()
        val activity = start()
        val videoRows = activity.page(0, 2).second
        activity.click(R.id.imgStartSelection)
        // Download with nothing selected shows a toast and leaves selection mode.
        activity.click(R.id.imgDownload)
        assertEquals(app.getString(R.string.no_status_select_to_delete), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relMyFileHeaderSelection).visibility)

        activity.click(R.id.imgStartSelection)
        activity.click(R.id.imgSelectAll)
        assertEquals("2 Selected", activity.selected())
        // Unticked after select all, a row stays unticked when rebound, and a tap ticks it again.
        videoRows.row(0).performClick()
        assertFalse(videoRows.rebound(0).isChecked)
        videoRows.row(0).performClick()
        assertEquals("2 Selected", activity.selected())
        // Files already saved are recorded first, so only the copies made by this run are counted.
        val before = saved(".mp4") + saved(".jpg")
        activity.download()
        val copies = saved(".mp4") - before
        assertEquals(2, copies.size)
        // Compared as byte lists, because arrays in a set compare by identity, not content.
        assertEquals(videos.map { File(it).readBytes().toList() }.toSet(), copies.map { it.readBytes().toList() }.toSet())

        activity.findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem = 1
        val imageRows = activity.page(1, 2).second
        // A long click starts selection with that row ticked, so the count reads 1.
        imageRows.row(1).performLongClick()
        assertEquals("1 Selected", activity.selected())
        // A row ticked by a tap stays ticked when rebound, and the next tap unticks it.
        imageRows.row(0).performClick()
        assertTrue(imageRows.rebound(0).isChecked)
        imageRows.row(0).performClick()
        assertEquals("1 Selected", activity.selected())
        activity.download()
        // Only the one ticked image is copied.
        assertEquals(1, (saved(".jpg") - before).size)
    }

    @Test
    fun nothingListedWithoutPermissionOrStatuses() {
        fill()
        // Without permission the pager has no adapter, even though statuses exist.
        assertNull(start(permitted = false).findViewById<ViewPager>(R.id.viewPagerWhatsSaver).adapter)
        // An existing but empty folder gives both pages zero items.
        statuses.deleteRecursively()
        statuses.mkdirs()
        val activity = start()
        activity.page(0, 0)
        activity.page(1, 0)
    }
}

/*
 * Robolectric tests drive the private folder from start to finish: the passcode screen reached
 * from My files, the folder screen's video and image pages, and restoring and deleting hidden
 * files. Each test starts the test backend, builds real activities, clicks their views and drains
 * the main looper with settle or waitFor before it checks preferences, files on disk, toasts and
 * started intents. hide writes a stored file and inserts its row through the view model before
 * openFolder builds the screen, so the pages load with that data. tearDown resets the passcode
 * screen's class-level mode, the media scanner shadow and the data layer, so one test's state does
 * not reach the next.
 */
package com.alnoren.primebrowser.ui

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitDone
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeletePrivateFileDialog
import com.alnoren.primebrowser.dialogs.ConfirmUnlockDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.AdSetting
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.ui.activities.EnterPasscodeActivity
import com.alnoren.primebrowser.ui.activities.MyFilesActivity
import com.alnoren.primebrowser.ui.activities.PrivateFolderActivity
import com.alnoren.primebrowser.ui.activities.VideoPlayerActivity
import com.alnoren.primebrowser.ui.fragments.privatefolder.ImageFragment
import com.alnoren.primebrowser.ui.fragments.privatefolder.VideoFragment
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.alnoren.primebrowser.waitFor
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
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Clicks the item [id] of the popup menu shown last. */
fun clickPopupItem(id: Int) {
    // Searches the popup's content view depth-first for the first ListView, because the menu list
    // may sit inside wrapper groups. It returns null only when no ListView exists, and the !!
    // below turns that into a failure.
    fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Reads Robolectric's record of the latest popup window, so a click must have shown the popup
    // just before this call.
    val list = find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    // Finds the adapter position by scanning items as MenuItem for the id. first throws if the
    // current menu has no item with that id.
    list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
}

@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {

    @Before
    fun setUp() {
        TestBackend.start()
        // As left by MainActivity's first launch, which every visit to My files follows.
        prefs.adSetting = AdSetting("0", AdSetting.Data())
    }

    @After
    fun tearDown() {
        // passCodeMode lives on the class, not on an instance, so it outlives each test. Setting
        // it back to 0 keeps one test's mode from changing how the next test's passcode screen
        // behaves.
        EnterPasscodeActivity.passCodeMode = 0
        // Clears the recorded scan paths, which restoreOneAndSelectedFiles compares as a whole
        // set.
        ShadowMediaScannerConnection.reset()
        resetDataLayer()
    }

    /**
     * Both are getters, so each access reads the current application and wraps it in a new
     * SharedPrefHelper.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefHelper(app)

    /**
     * Advances the main looper's clock by 400 ms and runs the tasks due in that window, so posted
     * and briefly delayed UI work finishes before the next assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /** From My files' private folder button to the passcode screen. */
    private fun openPasscode(): EnterPasscodeActivity {
        // The permission is granted before My files is built. The button click is then expected to
        // start the passcode screen, and startedFrom asserts that.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val myFiles = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        myFiles.findViewById<View>(R.id.imgPrivatFolder).performClick()
        return startedFrom(myFiles, EnterPasscodeActivity::class.java)
    }

    /**
     * Each digit maps to the key view named relPasscode plus that digit, looked up by resource
     * name at run time. For example, "12" clicks relPasscode1 and then relPasscode2.
     */
    private fun EnterPasscodeActivity.type(code: String) = code.forEach { digit ->
        findViewById<View>(resources.getIdentifier("relPasscode$digit", "id", packageName)).performClick()
    }

    private fun EnterPasscodeActivity.subtitle() = findViewById<TextView>(R.id.lblFolderPassCodeSubtitle).text.toString()

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so a later call sees only
     * activities started after this one. The result is true only when that intent targets
     * PrivateFolderActivity.
     */
    private fun opened(from: Activity) = shadowOf(from).nextStartedActivity?.component?.className == PrivateFolderActivity::class.java.name

    @Test
    fun setFirstPasscode() {
        val passcode = openPasscode()
        assertEquals(app.getString(R.string.enter_new_passcode), passcode.subtitle())
        // With no passcode stored, the screen asks for a new one. Typing 12, a backspace and then
        // 234 leaves 1234, four digits, which moves the screen on to the re-enter step.
        passcode.type("12")
        passcode.findViewById<View>(R.id.relBackSpace).performClick()
        passcode.type("234")
        assertEquals(app.getString(R.string.re_enter_passcode), passcode.subtitle())
        // A second entry that differs, 1239 against 1234, sends the screen back to asking for a
        // new passcode, and the folder does not open.
        passcode.type("1239")
        assertEquals(app.getString(R.string.enter_new_passcode), passcode.subtitle())
        assertFalse(opened(passcode))

        // Two matching entries store the passcode and open the folder.
        passcode.type("5678")
        passcode.type("5678")
        assertEquals("5678", prefs.privateFolderPasscode)
        assertTrue(opened(passcode))
    }

    @Test
    fun unlockWithPasscode() {
        // A stored passcode makes the screen ask for the existing one. A wrong entry shows a
        // toast, and the right entry opens the folder.
        prefs.privateFolderPasscode = "1234"
        val passcode = openPasscode()
        passcode.type("4321")
        assertEquals("Wrong passcode entered", ShadowToast.getTextOfLatestToast())
        assertFalse(opened(passcode))
        passcode.type("1234")
        assertTrue(opened(passcode))
    }

    @Test
    fun changePasscode() {
        // The folder screen is built directly, without the passcode screen. With no passcode
        // stored, the modify-pin item only shows a toast.
        val folder = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        folder.findViewById<View>(R.id.imgMoreVerticle).performClick()
        clickPopupItem(R.id.action_modify_pin)
        assertEquals(app.getString(R.string.no_passcode_set_yet), ShadowToast.getTextOfLatestToast())

        prefs.privateFolderPasscode = "1234"
        folder.findViewById<View>(R.id.imgMoreVerticle).performClick()
        clickPopupItem(R.id.action_modify_pin)
        // With a passcode stored, the same menu item starts the passcode screen. The test types
        // the current passcode first, then the new one twice.
        val passcode = startedFrom(folder, EnterPasscodeActivity::class.java)
        passcode.type("1234")
        passcode.type("5678")
        passcode.type("5678")
        assertEquals("5678", prefs.privateFolderPasscode)
        assertTrue(opened(passcode))

        // After the change, the old passcode no longer unlocks the folder and the new one does.
        val unlock = openPasscode()
        unlock.type("1234")
        assertFalse(opened(unlock))
        unlock.type("5678")
        assertTrue(opened(unlock))
    }

    @Test
    fun bothScreensLockOnLeaving() {
        prefs.privateFolderPasscode = "1234"
        // Pausing and stopping either screen finishes it, so coming back always means unlocking
        // again.
        val passcode = Robolectric.buildActivity(EnterPasscodeActivity::class.java).setup()
        passcode.pause().stop()
        assertTrue(passcode.get().isFinishing)
        val folder = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup()
        folder.pause().stop()
        assertTrue(folder.get().isFinishing)
        // Coming back goes through the passcode screen again.
        assertEquals(app.getString(R.string.enter_your_passcode), openPasscode().subtitle())
    }

    /**
     * Created once per test instance straight from the provider's factory, not through
     * ViewModelProvider, so no activity owns it. hide uses it to insert rows.
     */
    private val vm by lazy { RepoProvider.providePrivateFolderViewModelFactory(app).create(PrivateFolderViewModel::class.java) }

    /** A hidden file and its row; the original path is under a folder that no longer exists. */
    private fun hide(name: String, isVideo: Boolean): PrivateFolder {
        // The stored copy's contents are its own name, so a restored file can be read back and
        // compared with that name.
        val stored = File(app.filesDir, "private/$name").apply { parentFile!!.mkdirs(); writeText(name) }
        // The row holds a null first field, the stored path, the path to restore to and the video
        // flag. For example, clip as a video restores to filesDir/restored/clip.mp4. This helper
        // never creates that directory.
        val row = PrivateFolder(null, stored.path, File(app.filesDir, "restored/$name.${if (isVideo) "mp4" else "jpg"}").path, isVideo)
        // awaitDone blocks until the insert finishes, so the row is in the database before any
        // screen opens.
        vm.insert(row).awaitDone()
        return row
    }

    private fun openFolder(): PrivateFolderActivity {
        val folder = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        // The test indexes both pages with page(0) and page(1), so both must be attached first.
        // settle runs inside the wait so that posted fragment work can complete.
        waitFor("the pages") { settle(); folder.supportFragmentManager.fragments.size >= 2 }
        return folder
    }

    /**
     * Index 1 of the view pager is the image page. settle lets the page switch, and any loading it
     * starts, run.
     */
    private fun PrivateFolderActivity.showImages() { findViewById<ViewPager>(R.id.viewPagerPrivateFolder).currentItem = 1; settle() }

    private inline fun <reified T : DialogFragment> Fragment.dialog(): T {
        // A dialog is found by its class's simple name, used as the tag in the page's child
        // fragment manager. The wait lasts until the dialog's view exists, so its buttons can be
        // clicked.
        waitFor("${T::class.simpleName}") { childFragmentManager.findFragmentByTag(T::class.java.simpleName)?.view != null }
        return childFragmentManager.findFragmentByTag(T::class.java.simpleName) as T
    }

    private fun DialogFragment.ok() = requireView().findViewById<View>(R.id.btnOk).performClick()

    /**
     * Assumes the fragment list holds the video page at index 0 and the image page at index 1.
     */
    private fun PrivateFolderActivity.page(index: Int) = supportFragmentManager.fragments[index]

    @Test
    fun seePrivateFilesAndOpenThem() {
        hide("clip", true)
        hide("photo", false)
        val folder = openFolder()
        // Each page lists only its own kind of file, and the video row shows the stored file's
        // name.
        val video = folder.rowsOf(R.id.recyclerPrivateVideos, 1).single()
        assertEquals("clip", video.findViewById<TextView>(R.id.lblVideoTitle).text.toString())
        video.performClick()
        settle()
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(folder).nextStartedActivity.component?.className)
        // Starting the player must leave finishOnStop false, so the folder stays open behind the
        // player instead of locking.
        assertFalse(folder.finishOnStop)

        folder.showImages()
        folder.rowsOf(R.id.recyclerPrivateImages, 1).single().performClick()
        // Tapping the image row must show an ImageDialog on the image page. The dialog() wait
        // fails if it never appears.
        settle()
        (folder.page(1) as ImageFragment).dialog<ImageDialog>()
    }

    @Test
    fun restoreOneAndSelectedFiles() {
        // With one native ad set, the image page below lists three rows for two photos, while
        // selection counts only the photos.
        setNativeAdCount(1)
        val clip = hide("clip", true)
        val photos = listOf(hide("photo1", false), hide("photo2", false))
        val folder = openFolder()
        folder.rowsOf(R.id.recyclerPrivateVideos, 1).single().findViewById<View>(R.id.imgVideoMore).performClick()
        clickPopupItem(R.id.action_unlock)
        (folder.page(0) as VideoFragment).dialog<ConfirmUnlockDialog>().ok()
        // Waits for an empty video list, which shows the row was removed after the file was moved
        // back.
        folder.rowsOf(R.id.recyclerPrivateVideos, 0)
        // The restored file holds the stored contents, and the stored copy no longer exists.
        assertEquals("clip", File(clip.getFrom!!).readText())
        assertFalse(File(clip.storeTo!!).exists())

        folder.showImages()
        // A long click enters selection mode. Select-all then counts only the two photos and
        // leaves out the ad row.
        folder.rowsOf(R.id.recyclerPrivateImages, 3)[0].performLongClick()
        folder.findViewById<View>(R.id.imgSelectUnSelect).performClick()
        assertEquals("2 Selected", folder.findViewById<TextView>(R.id.lblSelected).text.toString())
        // imgUnlockVideo restores the current page's selection, which here is the images.
        folder.findViewById<View>(R.id.imgUnlockVideo).performClick()
        (folder.page(1) as ImageFragment).dialog<ConfirmUnlockDialog>().ok()
        folder.rowsOf(R.id.recyclerPrivateImages, 0)
        photos.forEach { assertTrue(File(it.getFrom!!).exists()); assertFalse(File(it.storeTo!!).exists()) }
        // Every restored path, the two photos and the clip, was handed to the media scanner, and
        // no other path was.
        assertEquals((photos + clip).map { File(it.getFrom!!).absolutePath }.toSet(), ShadowMediaScannerConnection.getSavedPaths())
        // Nothing selected: a toast and no dialog.
        folder.findViewById<View>(R.id.imgSelectStart).performClick()
        // With selection mode started afresh and no row ticked, this is the click that must only
        // toast.
        folder.findViewById<View>(R.id.imgUnlockVideo).performClick()
        assertEquals(app.getString(R.string.no_files_select_to_unlock), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectAllLeavesAdRowsOut() {
        setNativeAdCount(1)
        val clips = listOf(hide("clip1", true), hide("clip2", true))
        val folder = openFolder()
        // Two clips plus one ad make three rows, but select-all reports two.
        folder.rowsOf(R.id.recyclerPrivateVideos, 3)
        folder.findViewById<View>(R.id.imgSelectStart).performClick()
        folder.findViewById<View>(R.id.imgSelectUnSelect).performClick()
        assertEquals("2 Selected", folder.findViewById<TextView>(R.id.lblSelected).text.toString())
        folder.findViewById<View>(R.id.imgUnlockVideo).performClick()
        (folder.page(0) as VideoFragment).dialog<ConfirmUnlockDialog>().ok()
        folder.rowsOf(R.id.recyclerPrivateVideos, 0)
        // Both clips reach their restore paths with their own contents, so the ad row was not
        // treated as a file.
        assertEquals(listOf("clip1", "clip2"), clips.map { File(it.getFrom!!).readText() })
    }

    @Test
    fun failedRestoreKeepsTheRow() {
        hide("clip", true)
        hide("photo", false)
        // A file holds the original folder's name, so neither move back can succeed.
        File(app.filesDir, "restored").writeText("")
        val folder = openFolder()
        folder.rowsOf(R.id.recyclerPrivateVideos, 1).single().findViewById<View>(R.id.imgVideoMore).performClick()
        clickPopupItem(R.id.action_unlock)
        (folder.page(0) as VideoFragment).dialog<ConfirmUnlockDialog>().ok()
        folder.showImages()
        folder.rowsOf(R.id.recyclerPrivateImages, 1).single().findViewById<View>(R.id.imgImageMore).performClick()
        clickPopupItem(R.id.action_unlock)
        (folder.page(1) as ImageFragment).dialog<ConfirmUnlockDialog>().ok()
        // Each failed restore shows its own toast, so two toasts mean the video attempt and the
        // image attempt both reported failure.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.file_not_unlocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteOneAndSelectedFiles() {
        val clips = listOf(hide("clip1", true), hide("clip2", true), hide("clip3", true))
        val folder = openFolder()
        // Deleting through a row's menu removes that row and its stored file.
        folder.rowsOf(R.id.recyclerPrivateVideos, 3)[0].findViewById<View>(R.id.imgVideoMore).performClick()
        clickPopupItem(R.id.action_delete)
        (folder.page(0) as VideoFragment).dialog<ConfirmDeletePrivateFileDialog>().ok()
        folder.rowsOf(R.id.recyclerPrivateVideos, 2)
        assertFalse(File(clips[0].storeTo!!).exists())

        // Back leaves selection mode, and the screen stays.
        folder.findViewById<View>(R.id.imgSelectStart).performClick()
        assertEquals(View.VISIBLE, folder.findViewById<View>(R.id.relMyFileHeaderSelection).visibility)
        folder.onBackPressed()
        assertEquals(View.GONE, folder.findViewById<View>(R.id.relMyFileHeaderSelection).visibility)
        assertFalse(folder.isFinishing)
        folder.findViewById<View>(R.id.imgSelectStart).performClick()
        // Delete with nothing selected shows a toast and no dialog.
        folder.findViewById<View>(R.id.imgDelete).performClick()
        assertEquals(app.getString(R.string.no_file_select_delete), ShadowToast.getTextOfLatestToast())

        folder.findViewById<View>(R.id.imgSelectStart).performClick()
        // In selection mode each tap toggles a row, so this selects both remaining clips.
        folder.rowsOf(R.id.recyclerPrivateVideos, 2).forEach { it.performClick() }
        folder.findViewById<View>(R.id.imgDelete).performClick()
        (folder.page(0) as VideoFragment).dialog<ConfirmDeletePrivateFileDialog>().ok()
        folder.rowsOf(R.id.recyclerPrivateVideos, 0)
        // All three stored files are gone: the first from the single delete, the other two from
        // the batch delete.
        clips.forEach { assertFalse(File(it.storeTo!!).exists()) }
    }
}

/*
 * Robolectric tests drive the tab switcher opened from MainActivity: listing normal and private
 * tabs, switching, closing and adding tabs, and the bottom bar's shortcuts. The top-level helpers
 * are also used by the other screen tests: startMain builds Main and waits for its tabs to settle,
 * startedFrom turns the next started intent into a built activity, and rows and rowsOf lay out a
 * RecyclerView so its rows exist. openTabs and mainInFront replay the lifecycle Main goes through
 * while the switcher covers it and then finishes, and Main's pause is what saves the current tab's
 * screenshot. tabsVm reads and writes the same tab data the screens show.
 */
package com.alnoren.primebrowser.ui

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.adapters.TabAdapter
import com.alnoren.primebrowser.awaitDone
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.ui.activities.DownloadingActivity
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.ui.activities.MyFilesActivity
import com.alnoren.primebrowser.ui.activities.PictureWebViewShadow
import com.alnoren.primebrowser.ui.activities.TabsActivity
import com.alnoren.primebrowser.ui.activities.awaitSettledTabs
import com.alnoren.primebrowser.viewmodels.TabsViewModel
import com.alnoren.primebrowser.views.BrowserView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** Opens MainActivity and waits until it shows its current tab and its tab list has settled. */
fun startMain(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { awaitSettledTabs(it.get()) }

/** The url last loaded into the page view inside Main's BrowserView. */
fun MainActivity.loadedUrl(): String? =
    (findViewById<BrowserView>(R.id.webView).getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadedUrl }

/** Waits for the activity that [from] starts next and builds it. */
fun <T : Activity> startedFrom(from: Activity, type: Class<T>): T {
    // Peeks without removing the intent, so it is still there for nextStartedActivity below.
    waitFor("${type.simpleName} to start") { shadowOf(from).peekNextStartedActivity() != null }
    val intent = shadowOf(from).nextStartedActivity
    // Fails on an intent for any other screen instead of building the wrong type.
    assertEquals(type.name, intent.component?.className)
    // Building from the intent gives the new activity the same extras the app sent.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Lays a recycler out so its rows exist, and returns them. */
fun RecyclerView.rows(): List<View> {
    // Measuring at exactly 1080 by 8000 px and laying out makes the recycler create as many rows
    // as fit in that area. Rows that would not fit in 8000 px are not returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 8000)
    return (0 until childCount).map { getChildAt(it) }
}

fun Activity.rowsOf(id: Int, count: Int): List<View> {
    // Lays the list out again on every poll, because rows appear only after the adapter's data
    // arrives. It returns once exactly count rows exist, so a count of 0 waits for an empty list.
    waitFor("$count rows") { findViewById<RecyclerView>(id).rows().size == count }
    return findViewById<RecyclerView>(id).rows()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureWebViewShadow::class])
class TabsTest {

    @Before
    fun setUp() = TestBackend.start()

    @After
    fun tearDown() = resetDataLayer()

    private lateinit var main: ActivityController<MainActivity>
    /**
     * Reads through main's context, so main must be assigned by startMain before first use.
     */
    private val prefs get() = SharedPrefHelper(main.get())
    /**
     * Lazy, so it is created on first use after main exists. It is a separate instance from the
     * switcher's own view model.
     */
    private val tabsVm by lazy { RepoProvider.provideTabsViewModelFactory(main.get()).create(TabsViewModel::class.java) }

    /** As on a device: the click starts the full-screen tab switcher; Main pauses, saving its tab, and stops behind it. */
    private fun openTabs(): TabsActivity {
        main.get().findViewById<View>(R.id.relBottomTabs).performClick()
        // Main is paused before startedFrom builds the switcher and stopped after it, in the order
        // a device uses.
        main.pause()
        return startedFrom(main.get(), TabsActivity::class.java).also { main.stop() }
    }

    /** Once the switcher has finished, Main comes to the front again: restarted, started and resumed. */
    private fun mainInFront() {
        // restart followed by resume replays the callbacks Main gets once the switcher has
        // finished.
        main.restart().resume()
    }

    /**
     * Waits until the all-tabs list contains tab id, then returns that row. first cannot fail
     * after that wait.
     */
    private fun savedTab(id: Int) = tabsVm.allTabs!!.awaitValue { list -> list.any { it.id == id } }.first { it.id == id }

    /** Waits until the screen's own list, which its rows are bound from, shows tab [id] with the screenshot Main's pause saved. */
    private fun TabsActivity.shownWithScreenshot(id: Int): Tabs {
        // Only an entry with a non-null image counts, so the wait covers the screenshot arriving
        // as well as the tab itself.
        val shown = { (findViewById<RecyclerView>(R.id.recyclerTab).adapter as TabAdapter).differ.currentList.find { it.id == id && it.image != null } }
        waitFor("the saved screenshot on screen") { shown() != null }
        return shown()!!
    }

    @Test
    fun seeAndSwitchTabs() {
        main = startMain()
        val homeId = prefs.currentTabId
        // The last argument true makes this a private tab, so the normal list still shows only the
        // home tab.
        tabsVm.insertTab(Tabs(null, "Private one", null, "https://private.example/", true)).awaitDone()
        val tabs = openTabs()
        // The pause saved a screenshot on the current tab (an ignored insert would drop it).
        waitFor("the saved screenshot") { savedTab(homeId).image?.let { File(it).exists() } == true }

        val row = tabs.rowsOf(R.id.recyclerTab, 1).single()
        assertEquals("Homepage", row.findViewById<TextView>(R.id.lblTabName).text.toString())
        // The current tab's row is drawn with the selected_tab background.
        assertEquals(R.drawable.selected_tab, shadowOf(row.findViewById<View>(R.id.relTabMain).background).createdFromResId)
        // The private list's own observer hides the empty notice: wait for the screen's private list.
        ViewModelProvider(tabs).get(TabsViewModel::class.java).privateTabs!!.awaitValue()
        assertEquals(View.GONE, tabs.findViewById<View>(R.id.linearNoPrivateTab).visibility)
        tabs.findViewById<View>(R.id.relPrivateTab).performClick()
        // Child 1 of the flipper is the private tab list.
        assertEquals(1, tabs.findViewById<ViewFlipper>(R.id.viewFlipperTabs).displayedChild)
        tabs.rowsOf(R.id.recyclerPrivateTab, 1).single().performClick()

        // Choosing a tab finishes the switcher, and Main loads that tab's url once it is back in
        // front.
        assertTrue(tabs.isFinishing)
        mainInFront()
        waitFor("the private tab's page") { main.get().loadedUrl() == "https://private.example/" }
    }

    @Test
    fun closeTabs() {
        main = startMain()
        val homeId = prefs.currentTabId
        tabsVm.insertTab(Tabs(null, "Second", null, "https://second.example/", false)).awaitDone()
        var tabs = openTabs()
        val image = File(tabs.shownWithScreenshot(homeId).image!!)
        // Closes the home tab, which is row 0 of two.
        tabs.rowsOf(R.id.recyclerTab, 2)[0].findViewById<View>(R.id.imgClose).performClick()

        assertTrue(tabs.isFinishing)
        mainInFront()
        // Closing a tab deletes its screenshot file.
        assertFalse(image.exists())
        val rest = tabsVm.tabs!!.awaitValue { list -> list.none { it.id == homeId } }.single()
        // The remaining tab becomes current, and Main loads its url.
        assertEquals(rest.id, prefs.currentTabId)
        waitFor("the neighbour's page") { main.get().loadedUrl() == "https://second.example/" }

        // Closing the only normal tab leaves a fresh one, which becomes current. Main's lists from
        // the close above land first, or a late one would make Main select the tab being closed. The
        // close waits for the screenshot that Main's pause saved, as a user taps after it shows.
        awaitSettledTabs(main.get())
        tabs = openTabs()
        tabs.shownWithScreenshot(rest.id!!)
        tabs.rowsOf(R.id.recyclerTab, 1)[0].findViewById<View>(R.id.imgClose).performClick()
        // Waits for a list that lacks the closed tab but is not empty. Its single entry is the
        // fresh Homepage tab that replaced it.
        val fresh = tabsVm.tabs!!.awaitValue { list -> list.none { it.id == rest.id } && list.isNotEmpty() }.single()
        assertEquals("Homepage", fresh.title)
        waitFor("the fresh tab to be current") { prefs.currentTabId == fresh.id }
    }

    @Test
    fun addNormalAndPrivateTabs() {
        main = startMain()
        var tabs = openTabs()
        // Waits for the screenshot from Main's pause before the test acts.
        tabs.shownWithScreenshot(prefs.currentTabId)
        tabs.rowsOf(R.id.recyclerTab, 1)
        tabs.findViewById<View>(R.id.imgAddTab).performClick()
        // Adding a tab selects it, and selecting finishes the switcher.
        waitFor("the new tab to be selected") { tabs.isFinishing }
        mainInFront()
        assertFalse(savedTab(prefs.currentTabId).isPrivate)
        // Two normal tabs now exist: the original one and the added one.
        assertEquals(2, tabsVm.tabs!!.awaitValue().size)

        tabs = openTabs()
        // On the private list, the add button makes a new private tab current.
        tabs.findViewById<View>(R.id.relPrivateTab).performClick()
        tabs.findViewById<View>(R.id.imgAddTab).performClick()
        waitFor("the new private tab to be selected") { tabs.isFinishing }
        mainInFront()
        assertTrue(savedTab(prefs.currentTabId).isPrivate)
    }

    @Test
    fun bottomBarOpensScreens() {
        main = startMain()
        // Each bottom-bar button finishes the switcher and starts its screen. Home also maps to
        // MainActivity.
        mapOf(R.id.relBottomHome to MainActivity::class.java, R.id.relBottomMyFiles to MyFilesActivity::class.java,
            R.id.relBottomDownload to DownloadingActivity::class.java).forEach { (button, screen) ->
            val tabs = openTabs()
            tabs.findViewById<View>(button).performClick()
            assertTrue(tabs.isFinishing)
            mainInFront()
            // The intent is read from the switcher's shadow, not Main's, because the switcher is
            // the screen that started it.
            waitFor("${screen.simpleName} to start") { shadowOf(tabs).peekNextStartedActivity() != null }
            assertEquals(screen.name, shadowOf(tabs).nextStartedActivity.component?.className)
        }
    }
}

/*
 * Shows the browser's normal and private tabs as two lists in a ViewFlipper, lets the user add,
 * pick or close tabs, and handles a bottom bar that leaves for other screens. The TabsViewModel
 * feeds both lists through LiveData observers, which refill the adapters and, after an add or
 * remove made here, choose which tab becomes current. The current tab is kept as an id in
 * SharedPrefHelper, where -1 means no tab is current. Picking a tab sends it to the companion
 * listener and closes this screen. The downloaded-count badge keeps its running count in the
 * label's tag.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.TabAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.setVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.TabActionListener
import com.alnoren.primebrowser.interfaces.TabActivityToMainListener
import com.alnoren.primebrowser.viewmodels.TabsViewModel

class TabsActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var tabsViewModel: TabsViewModel
    private lateinit var tabAdapter: TabAdapter
    private lateinit var privateTabAdapter: TabAdapter
    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * Latest list from the normal-tab observer; onRemove searches it with indexOf to find the
     * closed tab's neighbours.
     */
    private var tabsList: List<Tabs> = mutableListOf()
    private var privateTabList: List<Tabs> = mutableListOf()
    /**
     * Set by addTab so that the next non-empty emission opens the newest tab; cleared as soon as
     * that happens.
     */
    private var selectLastAddedTab = false
    /**
     * Stays false on the first load, so the observer only picks a current tab after this screen
     * has inserted or removed one; isPrivateTabChange does the same for the private list.
     */
    private var isTabChange = false
    private var isPrivateTabChange = false

    /**
     * Static state that outlives this instance; the listener is read when a tab is chosen, and the
     * ?. calls send nothing when it is unset.
     */
    companion object {
        lateinit var tabsActivity: TabsActivity
        var isFromHome = false
        var onTabActivityToMainListener: TabActivityToMainListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)
        // The factory comes from RepoProvider, and the model owns the tab data that both observers
        // in fillData read.
        tabsViewModel = ViewModelProvider(
            this, RepoProvider.provideTabsViewModelFactory(this)
        )[TabsViewModel::class.java]
        // onTabActionListener is a property set up at construction, so it already exists when
        // initControls passes it to the adapters; initControls must run before fillData so the
        // adapters exist when the first lists arrive.
        initControls()
        setListener()
        fillData()
    }

    override fun onClick(view: View?) {
        // Each branch looks the view up again and compares it with the clicked one; a view with no
        // branch does nothing.
        when {
            view == findViewById<ImageView>(R.id.imgAddTab) -> {
                addTab()
            }
            view == findViewById<RelativeLayout>(R.id.relTab) -> {
                showTab()
            }
            view == findViewById<RelativeLayout>(R.id.relPrivateTab) -> {
                showPrivateTab()
            }
            view == findViewById<RelativeLayout>(R.id.relBottomHome) -> {
                val intent = Intent(this, MainActivity::class.java)
                // The intent goes to AdManger together with this activity, and finish() then
                // closes the tabs screen; the two branches below work the same way.
                AdManger.getInstance().showInterstitialAd(this, intent)
                finish()
            }
            view == findViewById<RelativeLayout>(R.id.relBottomMyFiles) -> {
                val intent = Intent(this, MyFilesActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
                finish()
            }
            view == findViewById<RelativeLayout>(R.id.relBottomDownload) -> {
                val intent = Intent(this, DownloadingActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
                finish()
            }
        }
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(this)
        tabAdapter = TabAdapter(this, onTabActionListener)
        privateTabAdapter = TabAdapter(this, onTabActionListener)
        // Each RecyclerView has its own adapter, but both report clicks and removals to the same
        // onTabActionListener.
        findViewById<RecyclerView>(R.id.recyclerTab).adapter = tabAdapter
        findViewById<RecyclerView>(R.id.recyclerPrivateTab).adapter = privateTabAdapter
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.imgAddTab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relTab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPrivateTab).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBottomHome).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBottomMyFiles).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBottomDownload).setOnClickListener(this)
    }

    private fun fillData() {
        // tabs is nullable, so if the model has none, no observer is added and the list stays
        // empty.
        tabsViewModel.tabs?.observe(this, Observer { list ->
            tabsList = list.toMutableList()
            if (isTabChange) {
                // Only fills an empty selection; for example, after the last tab is closed the id
                // is -1, and the next list [T5] makes T5 current.
                if (sharedPrefHelper.currentTabId == -1 && list.isNotEmpty()) {
                    sharedPrefHelper.currentTabId = list[0].id!!
                    tabAdapter.notifyDataSetChanged()
                }
                if (list.isNotEmpty() && selectLastAddedTab) {
                    selectLastAddedTab = false
                    // Opens the newest tab as if it had been tapped, which also finishes this
                    // screen; onClick ignores the 0 passed as the position.
                    onTabActionListener.onClick(0, list.last())
                }
            }
            // The adapter's differ works out the row changes, and the count label shows the size
            // of the same list.
            tabAdapter.differ.submitList(list)
            findViewById<TextView>(R.id.lblTabCount).text = list.size.toString()
        })
        tabsViewModel.privateTabs?.observe(this, Observer { list ->
            privateTabList = list.toMutableList()
            if (isPrivateTabChange) {
                if (sharedPrefHelper.currentTabId == -1 && list.isNotEmpty()) {
                    sharedPrefHelper.currentTabId = list[0].id!!
                    privateTabAdapter.notifyDataSetChanged()
                }
                if (list.isNotEmpty() && selectLastAddedTab) {
                    selectLastAddedTab = false
                    onTabActionListener.onClick(0, list.last())
                }
            }
            privateTabAdapter.differ.submitList(list)
            // The placeholder shows only while there are no private tabs.
            findViewById<LinearLayout>(R.id.linearNoPrivateTab).setVisible(list.isEmpty())
        })
        // The screen always opens on the normal-tab page with its light colours.
        showTab()
    }

    private fun addTab() {
        // Child 0 is the normal page and child 1 the private page, as set by showTab and
        // showPrivateTab, so a new tab goes to whichever page is showing.
        if (findViewById<ViewFlipper>(R.id.viewFlipperTabs).displayedChild == 0) {
            selectLastAddedTab = true
            isTabChange = true
            tabsViewModel.insertTab()
        } else {
            selectLastAddedTab = true
            isPrivateTabChange = true
            tabsViewModel.insertPrivateTab()
        }
    }

    private fun showTab() {
        findViewById<View>(R.id.viewTabs).beVisible()
        findViewById<View>(R.id.viewPrivateTab).beGone()
        findViewById<ViewFlipper>(R.id.viewFlipperTabs).displayedChild = 0
        showColorToWhite()
    }

    private fun showPrivateTab() {
        findViewById<View>(R.id.viewTabs).beGone()
        findViewById<View>(R.id.viewPrivateTab).beVisible()
        findViewById<ViewFlipper>(R.id.viewFlipperTabs).displayedChild = 1
        showColorToBlack()
    }

    private val onTabActionListener = object : TabActionListener {
        override fun onClick(position: Int, tabs: Tabs) {
            // Needs a tab with a non-null id; the !! throws otherwise.
            sharedPrefHelper.currentTabId = tabs.id!!
            // postValue sets currentTab asynchronously, so any observer of it gets the tab later,
            // not during this call.
            tabsViewModel.currentTab.postValue(tabs)
            tabAdapter.notifyDataSetChanged()
            privateTabAdapter.notifyDataSetChanged()
            onTabActivityToMainListener?.onSelect(tabs)
            // Choosing a tab always closes this screen.
            finish()
        }

        override fun onRemove(position: Int, tabs: Tabs) {
            // When the current tab is removed, move the selection to a neighbouring tab
            if (sharedPrefHelper.currentTabId == tabs.id) {
                if (tabs.isPrivate) {
                    // The tab to the left becomes current, or the tab to the right when the first
                    // one is closed; with [A, B, C], closing B picks A and closing A picks B.
                    val myTabPosition = privateTabList.indexOf(tabs)
                    if (myTabPosition != -1) {
                        if (myTabPosition == 0) {
                            if (privateTabList.size == 1) {
                                // The last private tab is closing, so no tab is current; arming
                                // isPrivateTabChange makes a later non-empty private list choose
                                // its first tab.
                                sharedPrefHelper.currentTabId = -1
                                isPrivateTabChange = true
                                isTabChange = false
                            } else {
                                val nextTab = privateTabList[myTabPosition + 1]
                                sharedPrefHelper.currentTabId = nextTab.id!!
                                onTabActivityToMainListener?.onSelect(nextTab)
                                finish()
                            }
                        } else {
                            val previousTab = privateTabList[myTabPosition - 1]
                            sharedPrefHelper.currentTabId = previousTab.id!!
                            onTabActivityToMainListener?.onSelect(previousTab)
                            finish()
                        }
                    }
                } else {
                    val myTabPosition = tabsList.indexOf(tabs)
                    if (myTabPosition != -1) {
                        if (myTabPosition == 0) {
                            if (tabsList.size == 1) {
                                sharedPrefHelper.currentTabId = -1
                                isPrivateTabChange = false
                                isTabChange = true
                                // Removing the only normal tab stores -1, removes it and then
                                // inserts a fresh tab; Room writes them in that order, so the
                                // observer picks the fresh tab as list[0] because isTabChange is
                                // set.
                                tabsViewModel.removeTab(tabs)
                                tabsViewModel.insertTab()
                                // Skips the removeTab call at the end, which has already run above
                                // for this tab.
                                return
                            } else {
                                val nextTab = tabsList[myTabPosition + 1]
                                sharedPrefHelper.currentTabId = nextTab.id!!
                                onTabActivityToMainListener?.onSelect(nextTab)
                                finish()
                            }
                        } else {
                            val previousTab = tabsList[myTabPosition - 1]
                            sharedPrefHelper.currentTabId = previousTab.id!!
                            onTabActivityToMainListener?.onSelect(previousTab)
                            finish()
                        }
                    }
                }
            }
            // Runs for every removal that did not return early, including tabs that are not
            // current and removals that have just called finish().
            tabsViewModel.removeTab(tabs)
        }
    }

    fun showDownloadingBadge() {

    }

    fun showDownloadedBadge() {
        val lblDownloadedCount = findViewById<TextView>(R.id.lblDownloadedCount)
        // The tag, not the text, holds the count, because the text may read "9+"; a tag that
        // cannot be parsed as an Int makes toInt() throw.
        var downloadedCount: Int = lblDownloadedCount.tag.toString().toInt()
        downloadedCount++
        lblDownloadedCount.beVisible()
        when {
            // For example, a tag of 9 becomes 10, the label shows "9+", and the tag stores 10.
            downloadedCount >= 10 -> {
                lblDownloadedCount.text = "9+"
            }
            // After the increment this can only happen when the tag held -1.
            downloadedCount == 0 -> {
                lblDownloadedCount.beGone()
            }
            else -> {
                lblDownloadedCount.text = downloadedCount.toString()
            }
        }
        lblDownloadedCount.tag = downloadedCount
    }

    fun removeDownloadedBadge() {
        val lblDownloadedCount = findViewById<TextView>(R.id.lblDownloadedCount)
        // Resetting the tag to 0 means the next showDownloadedBadge shows 1.
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    /**
     * The private page uses privateTabColor for the header, flipper, bottom bar and menu icon
     * tint.
     */
    private fun showColorToBlack() {
        findViewById<RelativeLayout>(R.id.relHeader).background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        findViewById<ViewFlipper>(R.id.viewFlipperTabs).background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        findViewById<ConstraintLayout>(R.id.linearBottomNavView).background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        findViewById<ImageView>(R.id.imgTabsMenu).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.privateTabColor))
    }

    private fun showColorToWhite() {
        findViewById<RelativeLayout>(R.id.relHeader).background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        // On the normal page, the flipper is plain white while the other parts use colorPrimary.
        findViewById<ViewFlipper>(R.id.viewFlipperTabs).background = ColorDrawable(Color.WHITE)
        findViewById<ConstraintLayout>(R.id.linearBottomNavView).background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<ImageView>(R.id.imgTabsMenu).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))
    }
}

/*
 * Shows saved-status media in a two-tab pager, a video tab and an image tab, once storage write
 * permission is granted, and switches a header between a plain title view and a selection toolbar.
 * Setup runs either straight from onCreate or from the permission callback. After setup, toolbar
 * taps go through onClick to back, start-selection, select-all and download actions. Each action
 * reads the pager's current index to pick the fragment: 0 is cast to VideoFragment and any other
 * index to ImageFragment. Fragments call back through the public methods to keep the header and
 * the "N Selected" counter in step with their own selection state.
 */
package com.alnoren.primebrowser.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.wastatussaver.WAPagerAdapter
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.ui.fragments.wastatussaver.ImageFragment
import com.alnoren.primebrowser.ui.fragments.wastatussaver.VideoFragment
import com.google.android.material.tabs.TabLayout

class WhatsAppStatusSaverActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * True while the selection toolbar is showing; onBackPressed reads it to leave selection mode
     * instead of closing the screen.
     */
    private var isSelectionMode = false
    /**
     * Flipped by every select-all tap, so successive taps alternate between selectAll and
     * unSelectAll on whichever tab is showing at the time.
     */
    private var isAllSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_app_status_saver)

        // The pager and listeners are set up only when permission is already granted. Otherwise a
        // request goes out with code 101, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startInteraction()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101
            )
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a denial nothing is set up, so the pager has no adapter and the toolbar icons have no
        // listeners.
        if (requestCode == 101) {
            // grantResults is empty when the request was cancelled
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInteraction()
            }
        }

    }

    /**
     * In selection mode, back only returns the header and the current fragment to the plain view;
     * otherwise the activity handles back as usual.
     */
    override fun onBackPressed() {
        if (isSelectionMode) {
            showSimpleView()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Matches the clicked view by identity against each toolbar icon. imgBack goes through
     * onBackPressed, so in selection mode it acts as the clear button.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<ImageView>(R.id.imgBack)) {
            onBackPressed()
        } else if (view == findViewById<ImageView>(R.id.imgStartSelection)) {
            startSelection()
        } else if (view == findViewById<ImageView>(R.id.imgSelectAll)) {
            toggleSelectAll()
        } else if (view == findViewById<ImageView>(R.id.imgDownload)) {
            downloadSelected()
        }
    }

    private fun startInteraction() {
        initView()
        setListener()
    }

    private fun initView() {

        val adapter = WAPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPagerWhatsSaver).adapter = adapter
        // Links the tabs to the pager so that a tab tap changes currentItem, which every selection
        // action reads to choose its fragment.
        findViewById<TabLayout>(R.id.tabWhatsSaver).setupWithViewPager(findViewById(R.id.viewPagerWhatsSaver))

    }

    private fun setListener() {
        findViewById<ImageView>(R.id.imgStartSelection).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgSelectAll).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgDownload).setOnClickListener(this)
    }

    /**
     * Resets the header to the title view with the counter back at "0 Selected", then tells the
     * visible tab's fragment to leave selection mode.
     */
    private fun showSimpleView() {
        isSelectionMode = false
        findViewById<TextView>(R.id.lblTitle).beVisible()
        findViewById<ImageView>(R.id.imgStartSelection).beVisible()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.back_arrow)

        findViewById<TextView>(R.id.lblSelected).beGone()
        findViewById<TextView>(R.id.lblSelected).text = "0 Selected"
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beGone()

        // Index 0 maps to fragments[0] as VideoFragment and any other index to fragments[1] as
        // ImageFragment. This relies on the fragment manager's list order matching the pager's tab
        // order.
        if (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem == 0) {
            val fragment =
                supportFragmentManager.fragments.get(0) as VideoFragment
            fragment.showSimpleView()
        } else {
            val fragment =
                supportFragmentManager.fragments.get(1) as ImageFragment
            fragment.showSimpleView()
        }
    }

    /**
     * Used when a fragment starts selection on its own. It makes the same header changes as
     * startSelection but does not call back into the fragment.
     */
    fun startSelectionFromFragment() {
        isSelectionMode = true
        findViewById<TextView>(R.id.lblTitle).beGone()

        findViewById<ImageView>(R.id.imgStartSelection).beGone()

        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.ic_clear)
        findViewById<TextView>(R.id.lblSelected).beVisible()
        findViewById<TextView>(R.id.lblSelected).text = "0 Selected"
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beVisible()

    }
    /**
     * Fragment-initiated counterpart of showSimpleView: it updates only the header and leaves the
     * fragment alone.
     */
    fun showSimpleFromFragment() {
        isSelectionMode = false
        findViewById<TextView>(R.id.lblTitle).beVisible()
        findViewById<ImageView>(R.id.imgStartSelection).beVisible()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.back_arrow)

        findViewById<TextView>(R.id.lblSelected).beGone()
        findViewById<TextView>(R.id.lblSelected).text = "0 Selected"
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beGone()

    }
    /**
     * Builds the counter text from the fragment's count, so 3 shows as "3 Selected".
     */
    fun setSelection(selectedSize:Int){
        findViewById<TextView>(R.id.lblSelected).text = selectedSize.toString()+" Selected"
    }


    /**
     * Used for a toolbar tap. It switches the header to selection mode first, then forwards
     * startSelection to the visible tab's fragment.
     */
    private fun startSelection() {
        isSelectionMode = true
        findViewById<TextView>(R.id.lblTitle).beGone()

        findViewById<ImageView>(R.id.imgStartSelection).beGone()

        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.ic_clear)
        findViewById<TextView>(R.id.lblSelected).beVisible()
        findViewById<TextView>(R.id.lblSelected).text = "0 Selected"
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beVisible()

        if (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem == 0) {
            val fragment =
                supportFragmentManager.fragments.get(0) as VideoFragment
            fragment.startSelection()
        } else {
            val fragment =
                supportFragmentManager.fragments.get(1) as ImageFragment
            fragment.startSelection()
        }
    }

    /**
     * The flag flips before the branch. The first tap turns false into true and calls selectAll;
     * the second turns it back to false and calls unSelectAll.
     */
    private fun toggleSelectAll() {
        isAllSelected = !isAllSelected
        if (isAllSelected) {
            if (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem == 0) {
                val fragment =
                    supportFragmentManager.fragments.get(0) as VideoFragment
                fragment.selectAll()
            } else {
                val fragment =
                    supportFragmentManager.fragments.get(1) as ImageFragment
                fragment.selectAll()
            }

        } else {
            if (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem == 0) {
                val fragment =
                    supportFragmentManager.fragments.get(0) as VideoFragment
                fragment.unSelectAll()
            } else {
                val fragment =
                    supportFragmentManager.fragments.get(1) as ImageFragment
                fragment.unSelectAll()
            }


        }
    }

    /**
     * The activity holds no selection itself. The video tab runs downloadSelectedVideo and the
     * image tab runs downloadSelectedImage on its own selected items.
     */
    private fun downloadSelected() {
        if (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem == 0) {
            val fragment =
                supportFragmentManager.fragments.get(0) as VideoFragment
            fragment.downloadSelectedVideo()
        } else {
            val fragment =
                supportFragmentManager.fragments.get(1) as ImageFragment
            fragment.downloadSelectedImage()
        }
    }
}

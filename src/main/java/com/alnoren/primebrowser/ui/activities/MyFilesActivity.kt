/*
 * Hosts a tabbed file browser that only becomes interactive once storage write permission is
 * granted, either straight away in onCreate or from the permission callback for request code 101.
 * A selection mode switches the header between a plain title and a selection bar with a count. It
 * can start from the menu icon or from the downloads fragment, which reports counts through
 * setSelection. Selection, select-all and delete go to the fragment at index 0, and only while the
 * pager shows page 0. The downloaded badge keeps its running count in the label's tag.
 */
package com.alnoren.primebrowser.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.MyFilesPagerAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.setVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnBackPressListener
import com.alnoren.primebrowser.ui.fragments.myfiles.DownloadsFragment
import kotlinx.android.synthetic.main.activity_my_files.*

class MyFilesActivity : AppCompatActivity(), View.OnClickListener {
    // These fields are static and shared by every instance; myFilesActivity is lateinit, so
    // reading it before something assigns it throws.
    companion object {
        lateinit var myFilesActivity: MyFilesActivity
        var onBackPressListener: OnBackPressListener? = null
        var isFromHome: Boolean = false
    }


    // Decides whether Back only leaves selection or closes the activity.
    private var isSelectedMode = false
    // It is not reset when selection ends, so its value carries into the next select-all tap.
    var isAllSelected = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_files)

        // Without the permission, startInteraction does not run until the callback grants it, so
        // no click listeners or pager adapter are set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startInteraction()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    101)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults can be empty when the request is interrupted; index 0 matches the single
        // permission requested.
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startInteraction()
        }
    }

    override fun onBackPressed() {
        if (isSelectedMode) {
            showSimpleView()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        if (view == imgBack) {
            // In selection mode the icon is a clear icon and, like Back, only leaves selection.
            onBackPressed()
        } else if (view == imgPrivatFolder) {
            startFolderLockActivity()
        } else if (view == imgMyFilesMenu) {
            startSelection()
        } else if (view == imgSelectAll) {
            toggleSelectAll()
        } else if (view == imgDelete) {
            delete()
        } else if (view == relBottomHome) {
            AdManger.getInstance().showInterstitialAd(this, Intent(this, MainActivity::class.java))
            finish()
        } else if (view == relBottomDownload) {
            AdManger.getInstance().showInterstitialAd(this, Intent(this, DownloadingActivity::class.java))
            finish()
        } else if (view == relBottomTabs) {
            AdManger.getInstance().showInterstitialAd(this, Intent(this, TabsActivity::class.java))
            finish()
        }
    }

    private fun startInteraction() {
        initView()
        setListener()
    }

    private fun initView() {
        val adapter = MyFilesPagerAdapter(this.supportFragmentManager)
        viewPagerMyFiles.adapter = adapter
        // Keeps the neighbouring pages alive while switching tabs, which helps keep the downloads
        // fragment in the fragment manager's list.
        viewPagerMyFiles.offscreenPageLimit = 4

        tabMyFiles.setupWithViewPager(viewPagerMyFiles)
        viewPagerMyFiles.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Only page 0 gets the selection menu, matching the page-0 checks in the selection
                // methods.
                imgMyFilesMenu.setVisible(position == 0)
            }

        })
    }

    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgPrivatFolder.setOnClickListener(this)
        imgMyFilesMenu.setOnClickListener(this)
        imgSelectAll.setOnClickListener(this)
        imgDelete.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomDownload.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
    }

    private fun startFolderLockActivity() {
        val sharedPrefHelper = SharedPrefHelper(this)

        // Mode 1 when the stored passcode equals the "no_passcode" marker, 0 otherwise; the mode
        // is set statically before the activity starts.
        EnterPasscodeActivity.passCodeMode = if (sharedPrefHelper.privateFolderPasscode == "no_passcode") 1 else 0
        AdManger.getInstance().showInterstitialAd(this, Intent(this, EnterPasscodeActivity::class.java))
    }

    private fun startSelection() {
        isSelectedMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()

        // On other pages only the header changes and no fragment enters selection.
        if (viewPagerMyFiles.currentItem == 0) downloadsFragment().startSelection()
    }

    private fun showSimpleView() {
        isSelectedMode = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()

        if (viewPagerMyFiles.currentItem == 0) downloadsFragment().showSimpleView()
    }

    // Starting from false, the first tap gives true and calls selectAll, and the second gives
    // false and calls unSelectAll.
    private fun toggleSelectAll() {
        isAllSelected = !isAllSelected

        if (isAllSelected) {
            if (viewPagerMyFiles.currentItem == 0) downloadsFragment().selectAll()
        } else {
            if (viewPagerMyFiles.currentItem == 0) downloadsFragment().unSelectAll()
        }
    }

    // Same header change as startSelection but without calling back into the fragment, so a
    // selection started by the fragment is not started twice.
    fun startSelectionFromFragment() {
        isSelectedMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()
    }

    // Header-only counterpart of showSimpleView for the fragment to call when its own selection
    // ends.
    fun showSimpleFromFragment() {
        isSelectedMode = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()
    }

    // For example, 3 shows "3 Selected".
    fun setSelection(selectedSize: Int) {
        lblSelected.text = "$selectedSize Selected"
    }

    private fun delete() {
        when (viewPagerMyFiles.currentItem) {
            0 -> (supportFragmentManager.fragments[0] as DownloadsFragment).delete()
        }
    }

    // Assumes the first fragment in the manager is a DownloadsFragment; otherwise the cast throws,
    // and an empty list throws on the index.
    private fun downloadsFragment() = supportFragmentManager.fragments[0] as DownloadsFragment

    fun showDownloadingBadge() {
    }

    fun showDownloadedBadge() {
        // The tag must hold an integer as text or the parse throws; for example, tag 2 becomes 3
        // and shows "3", and tag 9 becomes 10 and shows "9+".
        var counter = lblDownloadedCount.tag.toString().toInt()
        counter++
        lblDownloadedCount.beVisible()
        when {
            counter >= 10 -> lblDownloadedCount.text = "9+"
            // Reached only when the tag held -1.
            counter == 0 -> lblDownloadedCount.beGone()
            else -> lblDownloadedCount.text = counter.toString()
        }
        // Stores the uncapped count, so later calls keep counting past 9.
        lblDownloadedCount.tag = counter
    }

    fun removeDownloadedBadge() {
        // A count of 0 in the tag makes the next showDownloadedBadge show 1.
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }
}

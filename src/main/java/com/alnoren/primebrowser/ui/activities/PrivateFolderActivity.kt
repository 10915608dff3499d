/*
 * Runs a private folder screen: a tab strip over a two-page pager holding a video fragment and an
 * image fragment, with a toolbar that switches between a plain header and a selection header.
 * Toolbar taps reach one click handler and are passed to the fragment the pager currently shows,
 * chosen by page index and by its position in the fragment manager's list. Fragments call the
 * public methods to enter or leave selection mode and to update the selected count, so the header
 * follows their state. The activity finishes itself on every stop while finishOnStop is true.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.privatefolder.PrivateFolderPagerAdapter
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.ui.fragments.privatefolder.ImageFragment
import com.alnoren.primebrowser.ui.fragments.privatefolder.VideoFragment
import kotlinx.android.synthetic.main.activity_private_folder.*

class PrivateFolderActivity : AppCompatActivity(), View.OnClickListener {

    // Decides whether back only leaves selection mode or closes the screen; both the toolbar path
    // and the fragment path set it.
    private var isSelectionMode = false
    // Flipped only by toggleSelectAll; the shown code never resets it when selection ends or the
    // page changes.
    private var isAllSelected = false
    // Public and true by default, so a caller must set it false before starting anything this
    // screen should survive.
    var finishOnStop = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_folder)



        // initControls is empty, so the real order is listeners first, then the pager and tabs.
        initControls()
        setListener()

        fillData()
    }

    override fun onBackPressed() {
        // In selection mode, back only restores the plain header and the current fragment's normal
        // view.
        if (isSelectionMode)
            showSimpleView()
        else
            super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        if (finishOnStop)
            finish()
    }

    // A null view, or any view not listed, matches no branch and is ignored.
    override fun onClick(view: View?) {
        when {
            view == imgBack -> {
                onBackPressed()
            }
            view == imgSelectStart -> {
                startSelection()
            }
            view == imgMoreVerticle -> {
                showMoreMenu()
            }
            view == imgSelectUnSelect -> {
                toggleSelectAll()
            }

            // Despite its name, this icon unlocks on whichever page is showing, images included.
            view == imgUnlockVideo -> {
                unlockFile()
            }
            view == imgDelete -> {
                delete()
            }
        }
    }

    private fun fillData() {



        val privateFolderPagerAdapter = PrivateFolderPagerAdapter(supportFragmentManager)
        viewPagerPrivateFolder.adapter = privateFolderPagerAdapter

        // The tabs are linked to the pager after it has its adapter, so they can take their pages
        // from that adapter.
        tabPrivateFolder.setupWithViewPager(viewPagerPrivateFolder)

    }


    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgSelectStart.setOnClickListener(this)
        imgMoreVerticle.setOnClickListener(this)
        imgSelectUnSelect.setOnClickListener(this)

        imgUnlockVideo.setOnClickListener(this)
        imgDelete.setOnClickListener(this)
    }


    private fun startSelection() {
        isSelectionMode = true

        lblTitle.beGone()

        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)

        lblSelected.beVisible()
        // The counter restarts at zero each time selection begins; setSelection then updates it.
        lblSelected.text = "0 Selected"

        relMyFileHeaderSelection.beVisible()

        // Page 0 holds the video fragment, page 1 the image fragment
        if (viewPagerPrivateFolder.currentItem == 0)
            (supportFragmentManager.fragments[0] as VideoFragment).startSelection()
        else
            (supportFragmentManager.fragments[1] as ImageFragment).startSelection()

    }

    private fun showSimpleView() {
        isSelectionMode = false

        lblTitle.beVisible()

        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)

        lblSelected.beGone()
        lblSelected.text = "0 Selected"

        relMyFileHeaderSelection.beGone()

        if (viewPagerPrivateFolder.currentItem == 0)
            (supportFragmentManager.fragments[0] as VideoFragment).showSimpleView()
        else
            (supportFragmentManager.fragments[1] as ImageFragment).showSimpleView()

    }

    // Repeats the header changes of startSelection but does not call back into a fragment, since
    // the fragment already started selection itself.
    fun startSelectionFromFragment() {
        isSelectionMode = true

        lblTitle.beGone()

        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)

        lblSelected.beVisible()
        lblSelected.text = "0 Selected"

        relMyFileHeaderSelection.beVisible()

    }

    // Mirrors showSimpleView without calling a fragment, for when the fragment ends selection
    // itself.
    fun showSimpleFromFragment() {
        isSelectionMode = false

        lblTitle.beVisible()

        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)

        lblSelected.beGone()
        lblSelected.text = "0 Selected"

        relMyFileHeaderSelection.beGone()

    }

    // For example, a fragment reporting 3 makes the label read "3 Selected".
    fun setSelection(selectedSize: Int) {
        lblSelected.text = "$selectedSize Selected"

    }


    private fun showMoreMenu() {

        val popupMenu = PopupMenu(this@PrivateFolderActivity, imgMoreVerticle)
        popupMenu.menuInflater.inflate(R.menu.private_folder_toolbar_menu, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_modify_pin -> {

                    startEnterPasscodeActivity()
                }
            }
            // Returning true for every item marks each click as handled, including ids other than
            // the pin entry.
            true
        }

        popupMenu.show()

    }

    private fun startEnterPasscodeActivity() {

        val privateFolderPasscode = SharedPrefHelper(this@PrivateFolderActivity).privateFolderPasscode
        // The stored value "no_passcode" means no passcode has been set, so a toast replaces the
        // passcode screen.
        if (privateFolderPasscode == "no_passcode") {
            Toast.makeText(this@PrivateFolderActivity, R.string.no_passcode_set_yet, Toast.LENGTH_SHORT).show()
        } else {
            // The mode is set on the class before startActivity, so it is already in place when
            // the passcode screen is created.
            EnterPasscodeActivity.passCodeMode = 3
            startActivity(Intent(this@PrivateFolderActivity, EnterPasscodeActivity::class.java))
        }

    }

    private fun toggleSelectAll() {
        isAllSelected = !isAllSelected

        // The first tap turns false to true and selects all, the second turns it back and clears
        // the selection.
        if (isAllSelected) {
            if (viewPagerPrivateFolder.currentItem == 0)
                (supportFragmentManager.fragments[0] as VideoFragment).selectAll()
            else
                (supportFragmentManager.fragments[1] as ImageFragment).selectAll()

        } else {
            if (viewPagerPrivateFolder.currentItem == 0)
                (supportFragmentManager.fragments[0] as VideoFragment).unSelectAll()
            else
                (supportFragmentManager.fragments[1] as ImageFragment).unSelectAll()
        }

    }

    private fun unlockFile() {

        // Like every forwarder here, this needs the video fragment first and the image fragment
        // second in the fragment manager's list; any other order makes the cast fail.
        if (viewPagerPrivateFolder.currentItem == 0)
            (supportFragmentManager.fragments[0] as VideoFragment).unlock()
        else
            (supportFragmentManager.fragments[1] as ImageFragment).unlock()

    }

    private fun delete() {

        if (viewPagerPrivateFolder.currentItem == 0)
            (supportFragmentManager.fragments[0] as VideoFragment).delete()
        else
            (supportFragmentManager.fragments[1] as ImageFragment).delete()

    }


    private fun initControls() {

    }


}

/*
 * Shows a full-width dialog of site tiles that lets the user open another video site instead.
 * onViewCreated registers this fragment as the click listener of the OK button and of each tile,
 * and onActivityCreated then sizes and styles the window. On a click, onClick finds the tapped
 * view by comparing it against the views looked up by id. It hands the matching fixed address to
 * the shared MainActivity.mainActivity instance to load, then dismisses the dialog.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ui.activities.MainActivity

class YoutubeRestrictionDialog : DialogFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null root, the layout's own root width and height attributes are not applied, so
        // the window size is set in onActivityCreated instead.
        return inflater.inflate(R.layout.dialog_youtube_restrication, null, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() only works once onCreateView has returned a view, so listeners are wired
        // here rather than earlier.
        setListener()
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity saved its state,
     * where commit() would throw IllegalStateException; any exception from the transaction is
     * caught and show returns without adding anything.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // dialog is null when the fragment is not shown as a dialog, and then no window styling is
        // done.
        dialog?.let {
            it.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The transparent window background lets the layout's own background define the
                // visible shape, and the layout is full screen width but only as tall as its
                // content.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onClick(view: View?) {
        // Each branch compares by identity against a fresh findViewById lookup, so a view matches
        // only if it is the exact instance registered in setListener.
        if (view == requireView().findViewById<Button>(R.id.btnOk)) {
            // OK only closes the dialog
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relFacebook)) {
            MainActivity.mainActivity.loadUrl("https://www.facebook.com")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relDailymotion)) {
            MainActivity.mainActivity.loadUrl("https://www.dailymotion.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relInstagram)) {
            MainActivity.mainActivity.loadUrl("https://www.instagram.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relVimeo)) {
            MainActivity.mainActivity.loadUrl("https://vimeo.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relTumbler)) {
            MainActivity.mainActivity.loadUrl("https://www.tumblr.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relSharechat)) {
            MainActivity.mainActivity.loadUrl("https://sharechat.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relTwitter)) {
            MainActivity.mainActivity.loadUrl("https://twitter.com/")
        } else if (view == requireView().findViewById<RelativeLayout>(R.id.relTubidy)) {
            MainActivity.mainActivity.loadUrl("https://tubidy.mobi/")
        }

        // This runs for every click, whether or not a branch matched, so each tap closes the
        // dialog; allowing state loss avoids an exception if the state has already been saved.
        dismissAllowingStateLoss()
    }

    /**
     * Every id registered here must also be checked in onClick, or tapping that view only
     * dismisses the dialog.
     */
    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relFacebook)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relDailymotion)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relInstagram)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relVimeo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTumbler).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relSharechat)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTwitter).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTubidy).setOnClickListener(this)
    }

}

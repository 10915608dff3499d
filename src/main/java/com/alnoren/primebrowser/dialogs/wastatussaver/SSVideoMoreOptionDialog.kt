/*
 * Shows a bottom-style options dialog for one saved video whose path the caller passes in the
 * arguments under "path". The caller also assigns myFilesActionListener before showing it. Tapping
 * share or download forwards the path to that listener and dismisses the dialog.
 */
package com.alnoren.primebrowser.dialogs.wastatussaver

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.interfaces.MyFilesActionListener

class SSVideoMoreOptionDialog : DialogFragment(), View.OnClickListener {

    /**
     * This is a plain field, so a fragment recreated by the system starts with null. The clicks
     * then send nothing but still dismiss.
     */
    var myFilesActionListener: MyFilesActionListener? = null
    /**
     * Stays empty until onViewCreated reads it from the arguments.
     */
    private var videoPath = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_ss_video_more_option, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Precondition: the arguments must hold a "path" string, otherwise !! throws a
        // NullPointerException here.
        videoPath = arguments?.getString("path")!!
        setListener()
        fillData()
    }

    private fun fillData() {
    }

    /**
     * Uses the same state-loss-tolerant add as the restriction dialog, and swallows any exception
     * from the transaction.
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
        dialog?.let {
            it.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // Full width, wrapping the content height, on a transparent background.
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onClick(view: View?) {
        // Only the two option rows dismiss the dialog. A click on any other view leaves it open.
        if (view == requireView().findViewById<LinearLayout>(R.id.linearShare)) {
            myFilesActionListener?.onShare(videoPath)
            dismissAllowingStateLoss()
        } else if (view == requireView().findViewById<LinearLayout>(R.id.linearDownload)) {
            myFilesActionListener?.onDownload(videoPath)
            dismissAllowingStateLoss()
        }
    }


    private fun setListener() {
        requireView().findViewById<LinearLayout>(R.id.linearShare).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDownload).setOnClickListener(this)
    }

}

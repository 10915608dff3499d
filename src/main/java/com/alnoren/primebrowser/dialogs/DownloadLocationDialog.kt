/*
 * Shows one download's storage path in a full-width dialog whose OK button closes it. The path is
 * read from the arguments Bundle when the view is created, so the caller must set arguments before
 * show. With no arguments or no "path" key, the label is left empty.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R

/**
 * Shows where a download is stored, from the "path" argument; OK closes it.
 */
class DownloadLocationDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No parent is passed, so any size set on the layout's root is dropped; onActivityCreated
        // sets the window to full width instead.
        return inflater.inflate(R.layout.dialog_download_location, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lblDownloadPath).text = arguments?.getString("path") ?: ""
        view.findViewById<Button>(R.id.btnOk).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Allowing state loss lets the dialog open even after the host has saved its state. Any
     * exception from the transaction is swallowed, so no dialog appears and nothing is reported.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}

/*
 * Collects a custom search URL and passes it back to the SearchEngineDialog that hosts it. OK and
 * Cancel share one onClick, which tells them apart by comparing the clicked view with the same
 * views looked up again in this layout. The parent is found through parentFragment, so under any
 * other parent the cast yields null and OK just closes this dialog.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R

/**
 * Shown by SearchEngineDialog on its childFragmentManager. OK hands the typed URL to that dialog's
 * setData, or calls its noSelection when nothing was typed; Cancel only closes this dialog.
 */
class EnterCustomUrlDialog : DialogFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_enter_custom_url, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        view.findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            // Same show path as the package's other dialogs: it commits allowing state loss, and a
            // failing transaction is dropped silently.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The transparent background makes the layout's own shape the dialog's edge, and
        // MATCH_PARENT width makes up for inflating without a parent.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<Button>(R.id.btnOk) -> {
                // trim turns an entry of only spaces into "", so "   " goes to noSelection rather
                // than setData.
                val customUrl = requireView().findViewById<EditText>(R.id.txtCustomUrl).text.toString().trim()
                val searchEngineDialog = parentFragment as? SearchEngineDialog
                // The parent was read into a local first; when it is not a SearchEngineDialog,
                // both ?. calls below do nothing.
                dismissAllowingStateLoss()
                // Both calls also close the search engine dialog.
                if (customUrl.isEmpty()) {
                    searchEngineDialog?.noSelection()
                } else {
                    searchEngineDialog?.setData(customUrl)
                }
            }
            requireView().findViewById<TextView>(R.id.lblCancel) -> {
                dismissAllowingStateLoss()
            }
        }
    }
}

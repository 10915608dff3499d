/*
 * Shows a spinner with an optional message, read from the "loading_message" argument when the view
 * is created. setVisible hides the label with GONE, so without text the dialog shrinks to the
 * spinner alone. Touches outside the dialog are ignored.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.setVisible

/**
 * A spinner with the "loading_message" argument; an empty message shows the spinner alone. The
 * caller dismisses it.
 */
class LoadingDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_loading, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing Bundle or key gives "", which both clears the text and hides the label.
        val message = arguments?.getString("loading_message") ?: ""
        view.findViewById<TextView>(R.id.lblLoadingMessage).apply {
            text = message
            setVisible(message.isNotEmpty())
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            // A load started just before the host stops can still put up the spinner; if the
            // commit fails, the exception is swallowed and no spinner appears.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Back still closes it, so a load that never reports back cannot lock the screen.
        dialog?.setCanceledOnTouchOutside(false)
        // Unlike the package's other dialogs, this one never calls setLayout, so the window keeps
        // the size its theme gives it around the spinner.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}

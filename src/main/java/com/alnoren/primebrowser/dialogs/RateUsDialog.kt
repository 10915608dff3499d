/*
 * Prompts the user to rate the app, with an OK and a Later control that share one onClick handler.
 * OK first sends an ACTION_VIEW intent with the market: scheme. If startActivity throws, as it
 * does with ActivityNotFoundException when no app handles that scheme, OK retries with the https
 * listing.
 */
package com.alnoren.primebrowser.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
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
 * Asks for a rating. OK opens the app's store page (the web page when no store app handles it);
 * Later only closes.
 */
class RateUsDialog : DialogFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_rate_us, null, false)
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
            // Commits allowing state loss, so a prompt raised late in the host's lifecycle still
            // shows; any commit exception is dropped.
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // MATCH_PARENT width replaces the root size lost by inflating with a null parent, and the
        // transparent background hides the default dialog frame.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onClick(v: View?) {
        when (v) {
            // Each branch looks its view up again and matches by equality, which for views is
            // identity. A click from any other view matches neither branch and does nothing.
            requireView().findViewById<Button>(R.id.btnOk) -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnoren.primebrowser")))
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alnoren.primebrowser")))
                }
                // Closes the prompt once a store or browser screen has been started.
                dismissAllowingStateLoss()
            }
            requireView().findViewById<TextView>(R.id.lblCancel) -> {
                dismissAllowingStateLoss()
            }
        }
    }
}

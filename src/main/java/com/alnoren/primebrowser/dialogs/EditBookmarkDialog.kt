/*
 * Loads a Bookmark from the arguments under "selected_bookmark" into two text fields and tracks
 * their contents in title and siteUrl through two TextWatchers. Each watcher turns the OK button
 * on or off by tinting it as well as toggling isEnabled. On OK the tracked strings are written
 * back onto that Bookmark object, and then onEditOk is called, which receives no data.
 */
package com.alnoren.primebrowser.dialogs

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.Bookmark

/**
 * Edits a bookmark's title and URL; OK writes both back and calls onEditOk, Cancel just closes.
 */
class EditBookmarkDialog : DialogFragment(), View.OnClickListener {

    /**
     * This reuses the delete dialog's callback type. okClick carries no arguments, so the host
     * must already hold the bookmark it passed in to see the edits.
     */
    var onEditOk: ConfirmDeleteDialog.OnDeleteOk? = null
    private var bookmark: Bookmark? = null
    /**
     * Holds the latest title text, or "" while the field is empty. It is seeded from the bookmark
     * so that OK never writes a stale value.
     */
    private var title: String = ""
    private var siteUrl: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_bookmark, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast yields null when the argument is missing. The fields then start blank, and
        // OK changes nothing because the writes go through bookmark?.
        bookmark = arguments?.getSerializable("selected_bookmark") as? Bookmark
        title = bookmark?.title ?: ""
        siteUrl = bookmark?.siteUrl ?: ""
        initControls()
        setListener()
        // fillData must come after setListener. Its setText calls fire both watchers, which copy
        // the prefilled text and enable OK. The disableButton call that ends fillData then
        // switches OK off again, so the button stays off until the user edits a field.
        fillData()
    }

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

    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<Button>(R.id.btnOk) -> {
                // This writes onto the same Bookmark object read from the arguments, before the
                // host is notified.
                bookmark?.siteUrl = siteUrl
                bookmark?.title = title
                onEditOk?.okClick()
                dismissAllowingStateLoss()

            }
            requireView().findViewById<TextView>(R.id.lblCancel) -> {
                dismissAllowingStateLoss()

            }
        }
    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.txtBookmarkTitle)
            .addTextChangedListener(titleTextWatcher)
        requireView().findViewById<EditText>(R.id.txtBookmarkSiteUrl)
            .addTextChangedListener(siteUrlTextWatcher)
    }

    private fun initControls() {
    }

    private fun fillData() {
        requireView().findViewById<EditText>(R.id.txtBookmarkTitle).setText(bookmark?.title)
        requireView().findViewById<EditText>(R.id.txtBookmarkSiteUrl).setText(bookmark?.siteUrl)
        disableButton()
    }

    private val titleTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each watcher judges only its own field. For example, clearing the title disables OK,
            // but then typing in the URL field enables it again while title is still "".
            if (requireView().findViewById<EditText>(R.id.txtBookmarkTitle)!!.text.isNullOrEmpty()) {
                title = ""
                disableButton()
            } else {
                // s holds the same text as the field checked above, so title mirrors what is on
                // screen.
                title = s.toString()
                enableButton()
            }
        }

    }

    private val siteUrlTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (requireView().findViewById<EditText>(R.id.txtBookmarkSiteUrl)!!.text.isNullOrEmpty()) {
                siteUrl = ""
                disableButton()
            } else {
                // As with the title, a non-empty URL field enables OK regardless of the title
                // field.
                siteUrl = s.toString()
                enableButton()
            }
        }

    }

    private fun enableButton() {
        requireView().findViewById<Button>(R.id.btnOk).let {
            it.isEnabled = true
            // The tint changes along with isEnabled so the button looks active; disableButton
            // applies the divider colour for the off state.
            it.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(), R.color.colorPrimary
                )
            )
        }
    }

    private fun disableButton() {
        requireView().findViewById<Button>(R.id.btnOk).let {
            it.isEnabled = false
            it.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(), R.color.divider
                )
            )
        }
    }
}

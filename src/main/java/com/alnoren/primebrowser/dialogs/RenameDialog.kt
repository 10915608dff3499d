/*
 * Shows a file's base name, taken from the path argument, in a text field and hands an edited name
 * back through onRenameOk. onViewCreated reads the path, derives the name without extension, wires
 * the listeners and fills the field. A text watcher enables the OK button only while the text
 * differs from that original name. OK passes the field's text as it stands and dismisses; the
 * dialog itself does not touch the file.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alnoren.primebrowser.R
import java.io.File

class RenameDialog : DialogFragment(), View.OnClickListener {
    /**
     * File name without its extension, e.g. report for a path ending in report.pdf; the field text
     * is compared with it to decide whether OK is enabled.
     */
    private lateinit var nameToChange: String
    private lateinit var path: String
    private lateinit var file: File
    var onRenameOk: OnRenameOk? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_rename, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument bundle or key yields an empty path, which ends setup here, so no
        // listeners are attached and the field is not filled.
        path = arguments?.getString("path") ?: ""
        if (path.isEmpty()) return
        file = File(path)
        nameToChange = file.nameWithoutExtension

        initControls()
        setListener()
        fillData()
    }

    /**
     * Commits with state loss allowed; exceptions from the transaction are caught here and not
     * passed to the caller.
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
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<TextView>(R.id.lblCancel) -> {
                dismissAllowingStateLoss()
            }
            requireView().findViewById<Button>(R.id.btnOk) -> {
                // The name is sent as typed, without re-appending the extension that was stripped
                // in onViewCreated.
                onRenameOk?.onNewName(requireView().findViewById<EditText>(R.id.txtName).text.toString())
                dismissAllowingStateLoss()
            }
        }
    }


    private fun initControls() {

    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
        // Registered before fillData, so the setText there already runs the watcher.
        requireView().findViewById<EditText>(R.id.txtName)
            .addTextChangedListener(onTextChangeListener)
    }

    private fun fillData() {
        requireView().findViewById<EditText>(R.id.txtName).setText(nameToChange)
        // Starts disabled because the field holds the unchanged name.
        disableButton()
    }

    /**
     * The tint switches between colorPrimary and divider, so the enabled state is shown as well as
     * enforced.
     */
    private fun enableButton() {
        requireView().findViewById<Button>(R.id.btnOk).apply {
            isEnabled = true
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        }
    }

    private fun disableButton() {
        requireView().findViewById<Button>(R.id.btnOk).apply {
            isEnabled = false
            backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.divider))
        }
    }

    /**
     * Decides the OK button's state on every edit of the name field.
     */
    private val onTextChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // count is the number of characters inserted by this edit, so a pure deletion disables
            // here; afterTextChanged runs next and its result replaces this one.
            if (count <= 0) disableButton() else enableButton()
        }

        override fun afterTextChanged(s: Editable?) {
            // This has the final say on the button. With original name report, typing reports
            // enables it, and deleting back to report disables it again.
            if (nameToChange == s.toString()) {
                disableButton()
            } else
                enableButton()
        }

    }

    /**
     * Receives the new name when OK is tapped; the implementer performs any actual rename.
     */
    interface OnRenameOk {
        fun onNewName(newName: String)
    }
}

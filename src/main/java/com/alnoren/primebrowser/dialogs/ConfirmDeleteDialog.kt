/*
 * A confirmation dialog whose message and OK label come from two overridable hooks, so subclasses
 * can reuse one layout for different questions. onViewCreated fills in the text and routes both
 * buttons to onClick. onActivityCreated then gives the window a transparent background and full
 * width. The OK result is delivered only through the OnDeleteOk callback, set beforehand with
 * setOnDeleteOk.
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
import java.io.File

/**
 * Asks before deleting the file named by the "path" argument. OK calls onDeleteOk while the dialog
 * is still attached, because callers use its context and childFragmentManager there, and then
 * closes it; Cancel only closes. The file itself is not touched here.
 */
open class ConfirmDeleteDialog : DialogFragment(), View.OnClickListener {
    /**
     * Null until setOnDeleteOk runs; the safe call in onClick then lets OK simply close the
     * dialog.
     */
    private var onDeleteOk: OnDeleteOk? = null

    fun setOnDeleteOk(onDeleteOk: OnDeleteOk) {
        this.onDeleteOk = onDeleteOk
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so the layout's root size is not applied; onActivityCreated
        // sets the window size instead.
        return inflater.inflate(R.layout.dialog_confirm_delete, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lblDialogMessage).text = getMessage()
        view.findViewById<Button>(R.id.btnOk).setText(getOkText())
        view.findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        view.findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
    }

    /**
     * The subclasses ask about other things with the same layout.
     */
    protected open fun getMessage(): String {
        val fileName = File(arguments?.getString("path") ?: "").name
        return getString(R.string.confirm_delete_file_message, fileName)
    }

    protected open fun getOkText(): Int = R.string.confirm_delete_ok

    /**
     * Adds the dialog with commitAllowingStateLoss, so it can be shown even after the host has
     * saved its state; any exception from the transaction is caught and ignored, and the dialog
     * then does not appear.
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

    override fun onClick(v: View?) {
        when (v) {
            // The clicked view is compared by identity with the views found by id; a click from
            // any other view matches neither branch and does nothing.
            requireView().findViewById<Button>(R.id.btnOk) -> {
                onDeleteOk?.okClick()
                dismissAllowingStateLoss()
            }
            requireView().findViewById<TextView>(R.id.lblCancel) -> {
                dismissAllowingStateLoss()
            }
        }
    }

    interface OnDeleteOk {
        fun okClick()
    }
}

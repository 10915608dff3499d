/*
 * Shows an action menu for one video file and passes the tapped action, with the file path, to
 * myFilesActionListener. Both the path and whether to offer the private-folder move come from the
 * fragment arguments, which onViewCreated reads before it wires and fills the rows. Each of the
 * four rows maps to one listener method. Every tap closes the dialog, whether or not a listener is
 * set.
 */
package com.alnoren.primebrowser.dialogs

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
import com.alnoren.primebrowser.extenstions.setVisible
import com.alnoren.primebrowser.interfaces.MyFilesActionListener

class VideoMoreOptionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Defaults only; both are replaced from arguments in onViewCreated.
     */
    private var videoPath: String = ""
    private var isShowPrivateFolder = true

    var myFilesActionListener: MyFilesActionListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_video_more_option, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws at once if arguments are absent or hold no "path" string.
        videoPath = arguments?.getString("path") ?: throw NullPointerException()
        // Bundle.getBoolean returns false for a missing key, so this throws only when arguments
        // itself is null, and an absent flag turns the move-to-private row off.
        isShowPrivateFolder = arguments?.getBoolean("show_private_folder_menu") ?: throw NullPointerException()

        setListener()
        fillData()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (_: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun fillData() {
        // The move-to-private row's visibility follows the argument flag; the other rows are left
        // as the layout defines them.
        requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate).setVisible(isShowPrivateFolder)
    }

    private fun setListener() {
        // This dialog is the single click handler for all four rows, and onClick tells them apart.
        requireView().findViewById<LinearLayout>(R.id.linearShare).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearRename).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDelete).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // when compares the clicked view with freshly looked-up rows using equals, which for views
        // is identity, so a click from any other view does nothing.
        when (v) {
            requireView().findViewById<LinearLayout>(R.id.linearShare) -> {
                myFilesActionListener?.onShare(videoPath)
                dismissAllowingStateLoss()
            }
            requireView().findViewById<LinearLayout>(R.id.linearRename) -> {
                myFilesActionListener?.onRename(videoPath)
                dismissAllowingStateLoss()
            }
            requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate) -> {
                // Like the other branches, it dismisses even when no listener is attached, so the
                // tap is then lost.
                myFilesActionListener?.onMoveToPrivateFolder(videoPath)
                dismissAllowingStateLoss()
            }
            requireView().findViewById<LinearLayout>(R.id.linearDelete) -> {
                myFilesActionListener?.onDelete(videoPath)
                dismissAllowingStateLoss()
            }
        }
    }
}

/*
 * Shows a dialog of actions for one Downloads record that the caller passes in the arguments under
 * "download_details". onViewCreated reads that record, attaches this class as the click listener
 * of every action row, and then hides or shows the move-to-private row based on the saved path.
 * Share, delete, go-to-web and move-to-private each close the dialog first and then hand the
 * record to onMoreOptionToFragment. The location row leaves this dialog open and opens a nested
 * DownloadLocationDialog on top of it.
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
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible

class DownloadsMoreOptionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Set only in onViewCreated, so onClick and fillData must not run before it.
     */
    private lateinit var downloads: Downloads
    /**
     * The host assigns this after creating the dialog; if it stays null, the action rows still
     * close the dialog but nothing is told.
     */
    var onMoreOptionToFragment: MoreOptionToFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_downloads_more_option, null, false)
    }

    // More option actions to fragment
    interface MoreOptionToFragment {
        fun onShare(downloads: Downloads)
        fun onGotoWeb(downloads: Downloads)
        fun onDelete(downloads: Downloads)
        fun onMoveToPrivateFolder(downloads: Downloads)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The caller must supply a Downloads under this key, because the non-null cast throws when
        // the argument is missing.
        downloads = arguments?.getSerializable("download_details") as Downloads
        // Listeners and fillData both look up views through requireView(), so they can only run
        // here, once the view exists.
        initControls()
        setListener()
        fillData()
    }

    /**
     * The transaction is committed allowing state loss so the dialog can still be shown after the
     * host saved its state. Any exception is caught and ignored, so a failed show just leaves no
     * dialog.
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
        // The window is made transparent and full width because the layout was inflated without a
        // parent and supplies its own background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * The clicked view is compared against each row looked up again by id; the first match wins.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<LinearLayout>(R.id.linearShare) -> {
                dismissAllowingStateLoss()
                onMoreOptionToFragment?.onShare(downloads)
            }
            requireView().findViewById<LinearLayout>(R.id.linearDelete) -> {
                dismissAllowingStateLoss()
                onMoreOptionToFragment?.onDelete(downloads)
            }
            requireView().findViewById<LinearLayout>(R.id.linearGotoWeb) -> {
                dismissAllowingStateLoss()
                onMoreOptionToFragment?.onGotoWeb(downloads)
            }
            requireView().findViewById<LinearLayout>(R.id.linearDownloadLocation) -> {
                // This is the one row that does not dismiss, so the location dialog opens as a
                // child of this one.
                showDownloadLocationDialog()
            }
            requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate) -> {
                dismissAllowingStateLoss()
                onMoreOptionToFragment?.onMoveToPrivateFolder(downloads)
            }
        }
    }

    private fun setListener() {
        requireView().findViewById<LinearLayout>(R.id.linearShare).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearGotoWeb).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDownloadLocation)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDelete).setOnClickListener(this)
    }

    private fun initControls() {
    }

    private fun fillData() {
        // A case-sensitive substring match anywhere in the path: "/dl/a.png" shows the row,
        // "/dl/A.PNG" hides it, and "/pngs/a.txt" shows it. A null downloadLocation throws at the
        // !!.
        if (!(downloads.downloadLocation!!.contains("gif") || downloads.downloadLocation!!.contains(
                "png"
            ) || downloads.downloadLocation!!.contains(
                "jpg"
            ) || downloads.downloadLocation!!.contains(
                "mp4"
            ))
        ) {
            requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate)!!.beGone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearMoveToPrivate)!!.beVisible()
        }
    }

    // Show download location dialog
    private fun showDownloadLocationDialog() {
        val dialog = DownloadLocationDialog()
        val bundle = Bundle()
        // DownloadLocationDialog receives the raw path under the "path" key.
        bundle.putString("path", downloads.downloadLocation)
        dialog.arguments = bundle
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }
}

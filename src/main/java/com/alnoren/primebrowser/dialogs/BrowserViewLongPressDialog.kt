/*
 * Shows a bottom-style menu of actions for a URL that was long-pressed in the browser view. The
 * URL and the action labels arrive as fragment arguments, the labels are shown through
 * BrowserLongPressAdapter, and a tapped row is dispatched on its label text. Each action shares,
 * downloads, opens or copies selectedUrl, and the dialog then closes. A separate cancel label also
 * closes it.
 */
package com.alnoren.primebrowser.dialogs

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.BrowserLongPressAdapter
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.ui.activities.MainActivity
import java.io.File

class BrowserViewLongPressDialog : DialogFragment(), View.OnClickListener {
    /**
     * Empty until onViewCreated reads the "selected_url" argument.
     */
    private var selectedUrl: String = ""
    /**
     * Label texts in display order; the adapter's row positions index into this list.
     */
    private var actionList: List<String> = listOf()
    private val onItemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onClick(position: Int) {
            // Dispatch relies on exact label text, so a label with different wording or spelling
            // matches no branch and only dismisses.
            when (actionList[position]) {
                "Share" -> {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, selectedUrl)
                    // Shares the URL as plain text through the system chooser.
                    startActivity(Intent.createChooser(sendIntent, "Share with"))
                }
                "Download image" -> {
                    // Target file is the configured download folder plus "Image_<current
                    // millis>.jpg", so repeated downloads get distinct names.
                    val downloadLocation = SharedPrefHelper(requireContext()).setting.downloadLocation
                    val fileName = "Image_" + System.currentTimeMillis() + ".jpg"
                    val file = File(downloadLocation, fileName)

                    // Wraps the URL as the single resolution entry and hands the choice to
                    // DownloadChooserDialog instead of downloading here.
                    val downloadDetails = DownloadDetails(
                        file.path, 0, mutableListOf(DownloadDetails.ResolutionList(null, null, selectedUrl, null)),
                        null, selectedUrl
                    )
                    val downloadChooser = DownloadChooserDialog().apply {
                        arguments = Bundle().apply {
                            putSerializable("download_details", downloadDetails)
                        }
                    }
                    downloadChooser.show(requireActivity().supportFragmentManager, downloadChooser.javaClass.simpleName)
                }
                "Open in new tab" -> {
                    // Goes through the static MainActivity.mainActivity reference, which must be
                    // set before this menu is used.
                    MainActivity.mainActivity.openInNewTab(Tabs(null, "Homepage", null, selectedUrl, false))
                }
                "Open in background tab" -> {
                    MainActivity.mainActivity.openInBackgroundTab(Tabs(null, "Homepage", null, selectedUrl, false))
                }
                "Copy link" -> {
                    // Puts the URL on the clipboard under the label "url" and confirms with a
                    // toast.
                    val clipboard: ClipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("url", selectedUrl)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(requireContext(), R.string.link_cpoied, Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after every branch, including unmatched labels, so any row tap closes the menu.
            dismissAllowingStateLoss()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_browser_view_long_press, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedUrl = arguments?.getString("selected_url") ?: ""
        // Expects a serialized Array<String>; any other type or a missing argument yields an empty
        // menu.
        actionList = (arguments?.getSerializable("action_list") as? Array<String>)?.toMutableList() ?: ArrayList()
        setListener()
        fillData()
    }

    // Commits allowing state loss so showing never fails after the state was saved
    override fun show(manager: FragmentManager, tag: String?) {
        // Commits allowing state loss so showing never fails after the state was saved; exceptions
        // are swallowed.
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the window background transparent and sizes it full width with content height.
        val dialog: Dialog? = dialog
        if (dialog != null) {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onClick(view: View?) {
        // Only the cancel label is wired to this listener, so other views never reach it.
        if (view == requireView().findViewById<TextView>(R.id.lblCancel)) {
            dismissAllowingStateLoss()
        }
    }

    private fun setListener() {
        requireView().findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
    }

    private fun fillData() {
        val adapter = BrowserLongPressAdapter(requireContext(), onItemClickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerBrowserLongPressAction).adapter = adapter
        requireView().findViewById<TextView>(R.id.lblDialogTitle).text = selectedUrl
        // The list is submitted after the adapter is attached; rows follow actionList order.
        adapter.differ.submitList(actionList)
    }
}

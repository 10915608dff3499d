/*
 * Shows status images in a paged grid and lets the user view, share or save them one at a time or
 * as a selection. initControls fetches every image path off the main thread, splits the list into
 * chunks of 15, then appends one chunk at a time to currentImageList as the user drags to the
 * bottom. Selection state lives in the adapter's isSelectionMode, isAllSelected, longPressPosition
 * and selectedImageList. Each public selection method sets these, redraws the grid and reports the
 * count to the host activity. getNextImagePage dereferences imagePathListChunked with !!, so it
 * must not run before initControls has built the chunks.
 */
package com.alnoren.primebrowser.ui.fragments.wastatussaver

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.wastatussaver.SSImageAdapter
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.dialogs.wastatussaver.SSVideoMoreOptionDialog
import com.alnoren.primebrowser.helpers.ImageHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.ui.activities.WhatsAppStatusSaverActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageFragment : Fragment(R.layout.fragment_ss_image) {

    private lateinit var ssImageAdapter: SSImageAdapter
    /**
     * Set only by a user drag and cleared after each loaded page, so layout passes that fire
     * onScrolled without a drag never page.
     */
    private var isImageScrolling = false
    /**
     * Index of the next chunk to append, which is also the number of chunks already shown.
     */
    private var imagePage = 0
    var imagePathList: List<String> = mutableListOf()

    var imagePathListChunked: List<List<String>>? = null

    private var isImageLastPage = false
    private var isImageLoading = false
    /**
     * Pages appended so far, always a prefix of imagePathList in the same order.
     */
    private val currentImageList = mutableListOf<String>()

    private lateinit var sharedPrefHelper: SharedPrefHelper

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        ssImageAdapter = SSImageAdapter(requireContext(), myFilesActionListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerSSImage).adapter = ssImageAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerSSImage).addOnScrollListener(imageScrollListener)
        GlobalScope.launch {
            imagePathList = ImageHelper(requireContext()).getStatusImage()
            // An empty result gives no chunks. The first getNextImagePage call then marks the
            // last page without adding anything.
            imagePathListChunked = imagePathList.chunked(15)
            // Adapter calls and paging need the main thread, so the first page is posted back to
            // it once the chunks exist.
            GlobalScope.launch(Dispatchers.Main) {
                getNextImagePage()
            }
        }
    }

    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            val imageDialog = ImageDialog()
            val args = Bundle()
            // The full list is passed rather than the shown pages. An adapter position also
            // indexes imagePathList because the shown pages are its prefix.
            args.putSerializable(
                "image_path_list",
                imagePathList.toTypedArray()
            )
            args.putSerializable("image_selected_position", position)
            imageDialog.arguments = args
            imageDialog.show(childFragmentManager, imageDialog.javaClass.simpleName)
        }

        override fun onLongPress() {
            // Unlike startSelection, this keeps any paths already in selectedImageList, and the
            // count sent to the activity includes them.
            ssImageAdapter.isAllSelected = false
            ssImageAdapter.isSelectionMode = true
            ssImageAdapter.notifyDataSetChanged()
            (requireActivity() as WhatsAppStatusSaverActivity).startSelectionFromFragment()
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
        }

        override fun onSelectionChange() {
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position, videoPath)
        }

        override fun onShare(videoPath: String) {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.alnoren.primebrowser.fileprovider",
                File(videoPath)
            )
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_SUBJECT, "image")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/*"
            startActivity(Intent.createChooser(intent, "Share With"))
        }

        override fun onUnlock(videoPath: String) {}

        override fun onDownload(videoPath: String) {
            // The name comes from the current time in milliseconds, with no check for an existing
            // file, unlike the batch save below.
            val newImageFile = File(
                sharedPrefHelper.setting.downloadLocation,
                "WhatsAppStatus_" + System.currentTimeMillis() + ".jpg"
            )
            newImageFile.createNewFile()
            val oldImageFile = File(videoPath)
            // The whole source file is read into memory and then written to the new file in one
            // call.
            newImageFile.writeBytes(oldImageFile.readBytes())
            Toast.makeText(
                requireContext(),
                R.string.status_saved_to_gallery,
                Toast.LENGTH_SHORT
            ).show()
            // Registers the copy with the media scanner so other apps can list it.
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(newImageFile.absolutePath),
                arrayOf("image/jpg")
            ) { _, _ -> }
        }

        override fun onDelete(videoPath: String) {}

        override fun onRename(videoPath: String) {}

        override fun onMoveToPrivateFolder(videoPath: String) {}
    }

    private val imageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val childCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val isNotLoadingAndNotLastPage = !isImageLoading && !isImageLastPage
            // Example: first visible 6, 9 children, 15 items gives 6 + 9 = 15 >= 15, so the end is
            // reached; the >= 0 check rejects the -1 returned when nothing is laid out.
            val isAtLastItem =
                firstVisiblePosition + childCount >= totalItemCount && firstVisiblePosition >= 0
            // With fewer than 10 items in the grid, no further page is requested by scrolling.
            val isTotalMoreThanVisible = totalItemCount >= 10
            val shouldPaginate =
                isAtLastItem && isNotLoadingAndNotLastPage && isTotalMoreThanVisible && isImageScrolling
            if (shouldPaginate) {
                getNextImagePage()
                // Clearing the flag limits each drag to one page; another drag is needed before
                // the next chunk loads.
                isImageScrolling = false
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Compared with the list-view touch-scroll constant, so only a finger drag arms
            // paging, not a fling settling.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isImageScrolling = true
            }
        }
    }

    fun getNextImagePage() {
        // Example: 40 paths make chunks of 15, 15 and 10. Calls with imagePage 0 to 2 append them,
        // and the fourth call sees 3 == size and marks the last page.
        if (imagePage == imagePathListChunked!!.size) {
            isImageLastPage = true
        } else {
            // Add item into list
            currentImageList.addAll(imagePathListChunked!![imagePage])
            // The same list instance is passed each time, now holding the new chunk at its end.
            ssImageAdapter.submitList(currentImageList)
            imagePage++
        }
    }

    fun startSelection() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.isSelectionMode = true
        // Starting selection from the activity always begins with nothing selected and reports a
        // count of 0.
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    fun showSimpleView() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.isSelectionMode = false
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).showSimpleFromFragment()
    }

    fun selectAll() {
        ssImageAdapter.isAllSelected = true
        ssImageAdapter.isSelectionMode = true
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        // Adds every path, including pages not yet scrolled into view, so the count reported is
        // the full total.
        ssImageAdapter.selectedImageList.addAll(imagePathList)
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    fun unSelectAll() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.isSelectionMode = true
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    fun downloadSelectedImage() {
        // With nothing selected, the user is told, selection mode ends and nothing is copied.
        if (ssImageAdapter.selectedImageList.isEmpty()) {
            Toast.makeText(
                requireContext(),
                R.string.no_status_select_to_delete,
                Toast.LENGTH_SHORT
            ).show()
            showSimpleView()
            return
        }
        val loadingDialog = LoadingDialog()
        val args = Bundle()
        args.putString("loading_message", "Downloading status")
        loadingDialog.arguments = args
        loadingDialog.show(childFragmentManager, loadingDialog.javaClass.simpleName)

        // Files are copied one after another on an IO thread, so the screen stays live. The
        // loading dialog is dismissed only after the loop ends. The loop runs over a copy of the
        // selection, which leaving selection mode clears meanwhile.
        viewLifecycleOwner.lifecycleScope.launch {
            for (image in ssImageAdapter.selectedImageList.toList()) {
                var time = System.currentTimeMillis()
                // Bumps the timestamp until the name is free. If WhatsAppStatus_1000.jpg exists it
                // tries 1001. Each copy finishes before the next name is chosen, so two images
                // saved in the same millisecond still get different names.
                while (File(sharedPrefHelper.setting.downloadLocation, "WhatsAppStatus_$time.jpg").exists()) time++
                val newImageFile = File(
                    sharedPrefHelper.setting.downloadLocation,
                    "WhatsAppStatus_" + time + ".jpg"
                )
                val oldImageFile = File(image)
                // Overwrite is allowed, but the name was just checked to be unused.
                withContext(Dispatchers.IO) { oldImageFile.copyTo(newImageFile, true) }
                MediaScannerConnection.scanFile(
                    requireContext(),
                    arrayOf(newImageFile.absolutePath),
                    arrayOf("image/jpg")
                ) { _, _ -> }
            }
            // Dismissing with state loss allowed avoids the exception a plain dismiss throws once
            // the fragment's state has been saved.
            loadingDialog.dismissAllowingStateLoss()
            // Leaving selection mode also tells the host activity to restore its normal view.
            showSimpleView()
            Toast.makeText(
                requireContext(),
                R.string.status_saved_to_gallery,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showMoreOptionDialog(position: Int, videoPath: String) {
        val ssVideoMoreOptionDialog = SSVideoMoreOptionDialog()
        // The dialog shares this fragment's listener, so its actions arrive at onShare, onDownload
        // and the others with the chosen path.
        ssVideoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        val args = Bundle()
        args.putString("path", videoPath)
        ssVideoMoreOptionDialog.arguments = args
        ssVideoMoreOptionDialog.show(
            childFragmentManager,
            ssVideoMoreOptionDialog.javaClass.simpleName
        )
    }
}

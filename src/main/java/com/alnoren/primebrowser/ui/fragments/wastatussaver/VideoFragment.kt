/*
 * Scans for status videos off the main thread, splits the paths into pages of ten and feeds them
 * to an SSVideoAdapter, adding one more page each time the user drags to the end of the list. The
 * hosting WhatsAppStatusSaverActivity drives selection mode through the public select and view
 * methods, and the fragment reports the selected count back to it after each change. Row callbacks
 * arrive through one listener object, which plays, shares or copies a video into the download
 * folder. Selected videos are copied in a coroutine while a loading dialog is shown.
 */
package com.alnoren.primebrowser.ui.fragments.wastatussaver

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.wastatussaver.SSVideoAdapter
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.dialogs.wastatussaver.SSVideoMoreOptionDialog
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.helpers.VideoHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.ui.activities.WhatsAppStatusSaverActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoFragment: Fragment(R.layout.fragment_ss_video) {

    private lateinit var sharedPrefHelper: SharedPrefHelper

    /**
     * Null until the background scan in fetchStatusVideo finishes. getPlaylistTenRecord
     * dereferences it with !!, so it must not be called earlier. The scroll listener cannot call
     * it early, because it needs at least ten items in the adapter.
     */
    var videoPathListChunked: List<List<String>>? = null
    /**
     * The full scan result, not just the loaded pages. selectAll and the player queue both read
     * this list.
     */
    var videoPathList: List<String> = mutableListOf()
    /**
     * Holds the rows shown so far. Each page is appended and the list is never cleared, so it is
     * always a prefix of videoPathList.
     */
    private var currentVideoPathList: MutableList<String> = mutableListOf()
    private lateinit var ssVideoAdapter : SSVideoAdapter

    /**
     * Set on each drag and cleared after a page is added, so one drag adds at most one page.
     */
    private var isPlaylistScrolling = false
    private var isPlaylistLastPage = false
    private var isPlaylistLoading = false
    /**
     * Index of the next chunk to append.
     */
    private var playlistPage = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        fetchStatusVideo()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        val relLoading = requireView().findViewById<RelativeLayout>(R.id.relLoading)
        relLoading.beVisible()
        ssVideoAdapter = SSVideoAdapter(requireContext(),myFilesActionListener)
        val ssVideoRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerSSVideo)
        ssVideoRecyclerView.adapter = ssVideoAdapter
        // The listener is attached before any data exists. Until the first page arrives the item
        // count is 0, which keeps pagination off.
        requireView().findViewById<RecyclerView>(R.id.recyclerSSVideo).addOnScrollListener(videoPlaylistScrollListener)
    }

    private fun fetchStatusVideo() {
        // Runs on Dispatchers.Default, so the file scan stays off the main thread, and is tied to
        // the view, so nothing below runs once the user has left the screen.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            val videoHelper = VideoHelper(requireContext())
            videoPathList = videoHelper.getStatusVideo()

            // For example, 23 paths give chunks of 10, 10 and 3. An empty scan gives no chunks, so
            // the first page request just marks the list as finished.
            videoPathListChunked = videoPathList.chunked(10)
            // Adapter and view changes are made on the main thread, so they are posted back there
            // from the Default dispatcher.
            launch(Dispatchers.Main) {

                getPlaylistTenRecord()
                requireView().findViewById<RelativeLayout>(R.id.relLoading).beGone()

            }
        }
    }

    private val videoPlaylistScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val isNotLoadingAndNotLastPage = !isPlaylistLoading && !isPlaylistLastPage

            // Example: with the first visible row at 5, 6 rows visible and 10 items, 5 + 6 >= 10,
            // so the end has been reached.
            val isAtLastItem = firstVisibleItemPosition + visibleItemCount >= totalItemCount

            val isNotAtBeginning = firstVisibleItemPosition >= 0

            // Fewer than ten items means the first page was also the last, so no further load is
            // attempted.
            val isTotalMoreThanVisible = totalItemCount >= 10

            val shouldPaginate =
                isNotLoadingAndNotLastPage && isAtLastItem && isNotAtBeginning && isTotalMoreThanVisible && isPlaylistScrolling


            if (shouldPaginate) {
                getPlaylistTenRecord()
                isPlaylistScrolling = false
            }

        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isPlaylistScrolling = true
            }
        }
    }

    fun getPlaylistTenRecord() {
        val chunks = videoPathListChunked!!
        // With 3 chunks, calls at pages 0, 1 and 2 append rows. The fourth call only sets
        // isPlaylistLastPage.
        if (playlistPage == chunks.size) {
            isPlaylistLastPage = true
            return
        }
        // Page 1, for example, appends paths 10 to 19 of videoPathList.
        currentVideoPathList.addAll(videoPathListChunked!![playlistPage])
        ssVideoAdapter.submitList(currentVideoPathList)
        playlistPage++
    }

    /**
     * Enters selection mode with nothing selected, so the activity is told the count is 0.
     */
    fun startSelection() {
        ssVideoAdapter.isAllSelected = false
        ssVideoAdapter.isSelectionMode = true
        ssVideoAdapter.selectedVideo.clear()
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.selectedVideo.size)
    }

    /**
     * Leaves selection mode, clears the long-press marker and the selection, then returns the
     * activity to its normal bar.
     */
    fun showSimpleView() {
        ssVideoAdapter.isAllSelected = false
        ssVideoAdapter.isSelectionMode = false
        ssVideoAdapter.longPressPosition = -1
        ssVideoAdapter.selectedVideo.clear()
        ssVideoAdapter.notifyDataSetChanged()

        (requireActivity() as WhatsAppStatusSaverActivity).showSimpleFromFragment()
    }

    fun selectAll() {
        ssVideoAdapter.isAllSelected = true
        ssVideoAdapter.isSelectionMode = true
        ssVideoAdapter.longPressPosition = -1
        ssVideoAdapter.selectedVideo.clear()
        // Selects every scanned path, including pages not yet loaded, so the reported count can
        // exceed the rows shown.
        ssVideoAdapter.selectedVideo.addAll(videoPathList)
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.selectedVideo.size)
    }

    /**
     * Clears the selection but stays in selection mode.
     */
    fun unSelectAll() {
        ssVideoAdapter.isAllSelected = false
        ssVideoAdapter.isSelectionMode = true
        ssVideoAdapter.longPressPosition = -1
        ssVideoAdapter.selectedVideo.clear()
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.selectedVideo.size)
    }

    fun downloadSelectedVideo() {
        // An empty selection shows a toast and leaves selection mode without copying anything.
        if (ssVideoAdapter.selectedVideo.isEmpty()) {
            Toast.makeText(
                requireContext(),
                R.string.no_status_select_to_delete,
                Toast.LENGTH_SHORT
            ).show()

            showSimpleView()
            return
        }
        val loadingDialog = LoadingDialog()
        val bundle = Bundle()
        // The dialog reads its text from this argument key.
        bundle.putString("loading_message","Downloading status")
        loadingDialog.arguments = bundle
        loadingDialog.show(childFragmentManager, loadingDialog.javaClass.simpleName)

        // Each file is streamed on an IO thread, one after another, so the screen stays live and
        // no whole video is held in memory. The loop runs over a copy of the selection, which
        // leaving selection mode clears meanwhile. The name comes from the current time in
        // milliseconds, moved on past names already taken.
        viewLifecycleOwner.lifecycleScope.launch {
            for(selectedPath in ssVideoAdapter.selectedVideo.toList()) {
                val folder = sharedPrefHelper.setting.downloadLocation
                var time = System.currentTimeMillis()
                while (File(folder, "WhatsAppStatus_$time.mp4").exists()) time++
                val fileName = "WhatsAppStatus_$time.mp4"
                val file = File(folder, fileName)
                val sourceFile = File(selectedPath)
                // Overwrite is true, although the name loop above already avoids existing files.
                withContext(Dispatchers.IO) { sourceFile.copyTo(file, true) }
                // Registers the new file with the media scanner so it shows up in gallery apps.
                // The completion callback does nothing.
                MediaScannerConnection.scanFile(
                    requireContext(),
                    arrayOf(file.absolutePath),
                    arrayOf("video/mp4"),
                    object : MediaScannerConnection.OnScanCompletedListener {
                        override fun onScanCompleted(path: String?, uri: Uri?) {
                        }

                    }
                );
            }
            // Runs only after every copy has finished. dismissAllowingStateLoss avoids an
            // exception if the fragment's state was saved during the copies.
            showSimpleView()
            loadingDialog.dismissAllowingStateLoss()
            Toast.makeText(requireContext(), R.string.status_saved_to_gallery, Toast.LENGTH_SHORT).show()
        }

    }

    private val myFilesActionListener = object : MyFilesActionListener{
        override fun onDelete(videoPath: String) {

        }

        override fun onShare(videoPath: String) {
            // FileProvider turns the file path into a content URI that another app can read. The
            // authority must match a provider declared for the app, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.alnoren.primebrowser.fileprovider",
                File(videoPath)
            )

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_SUBJECT, "video")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "video/*"
            startActivity(Intent.createChooser(intent, "Share With"))
        }

        // Turns on selection mode without clearing selectedVideo, then tells the activity to start
        // selection and shows the current count.
        override fun onLongPress() {
            ssVideoAdapter.isAllSelected = false
            ssVideoAdapter.isSelectionMode = true
            ssVideoAdapter.notifyDataSetChanged()
            (requireActivity() as WhatsAppStatusSaverActivity).startSelectionFromFragment()
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.selectedVideo.size)
        }

        // The videoPathList parameter is not used. The queue is the fragment's full list, and the
        // adapter position still indexes it correctly because the shown rows are a prefix of that
        // list.
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            val helper = SharedPrefHelper(requireContext())
            helper.position = position

            helper.queue = this@VideoFragment.videoPathList

            // The dialog gets no arguments. Position and queue are written to SharedPrefHelper
            // before it is shown.
            val videoPlayerDialog = VideoPlayerDialog()
            videoPlayerDialog.show(childFragmentManager, videoPlayerDialog.javaClass.simpleName)

        }

        // Called by the adapter whenever a row's selection flips, so the activity's count stays
        // current.
        override fun onSelectionChange() {
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.selectedVideo.size)
        }

        override fun onRename(videoPath: String) {

        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onMoreClick(position: Int, videoPath: String) {

            showMoreOptionDialog(position,videoPath)
        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        // Copies on the calling thread by reading the whole source into memory and writing it to a
        // new file named from the current time. The toast is shown before the media scan is
        // requested.
        override fun onDownload(videoPath: String) {
            val folder = sharedPrefHelper.setting.downloadLocation
            val fileName = "WhatsAppStatus_${System.currentTimeMillis()}.mp4"
            val file = File(folder, fileName)
            val sourceFile = File(videoPath)
            file.createNewFile()
            file.writeBytes(sourceFile.readBytes())
            Toast.makeText(requireContext(), R.string.status_saved_to_gallery, Toast.LENGTH_SHORT).show()
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(file.absolutePath),
                arrayOf("video/mp4"),
                object : MediaScannerConnection.OnScanCompletedListener {
                    override fun onScanCompleted(path: String?, uri: Uri?) {
                    }
                }
            );
        }
    }

    /**
     * The options dialog gets this fragment's listener, so the actions chosen there come back
     * through the same callbacks as row taps. The path is passed under the "path" key.
     */
    private fun showMoreOptionDialog(position:Int, videoPath: String) {
        val ssVideoMoreOptionDialog = SSVideoMoreOptionDialog()
        ssVideoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        val bundle = Bundle()
        bundle.putString("path", videoPath)
        ssVideoMoreOptionDialog.arguments = bundle
        ssVideoMoreOptionDialog.show(childFragmentManager, ssVideoMoreOptionDialog.javaClass.simpleName)
    }

}

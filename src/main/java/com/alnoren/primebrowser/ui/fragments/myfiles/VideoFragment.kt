/*
 * Lists the device's videos in two views, a paged playlist and a folder list, and handles play,
 * share, delete, rename and move-to-private actions on them. A background scan fills
 * videoPathList, which is cut into 10-path pages in videoPathListChunked and grouped by parent
 * directory for the folder adapter. The playlist shows currentVideoPathList, the pages loaded so
 * far, with ad placeholders mixed in by withAds. Scrolling to the end after a touch drag loads the
 * next page. The delete, move and rename handlers in myFilesActionListener edit the shared lists,
 * rebuild the pages and folder groups, and update MediaStore.
 */
package com.alnoren.primebrowser.ui.fragments.myfiles

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.VideoFolderAdapterDropDown
import com.alnoren.primebrowser.adapters.myfiles.VideoPlaylistAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.RenameDialog
import com.alnoren.primebrowser.dialogs.VideoMoreOptionDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.helpers.VideoHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoFragment : Fragment(R.layout.fragment_video), View.OnClickListener {

    private lateinit var videoPlaylistAdapter: VideoPlaylistAdapter
    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var videoFolderAdapterDropDown: VideoFolderAdapterDropDown
    /**
     * Every scanned path in scan order. A scan replaces the whole list; delete, move and rename
     * then edit it in place, so it stays the source for pages and folder groups.
     */
    var videoPathList: MutableList<String> = ArrayList()
    private var videoFolderList: MutableList<String> = ArrayList()
    /**
     * The prefix of videoPathList shown in the playlist, without ads: playlistPage pages of 10,
     * adjusted in place after delete, move and rename.
     */
    private var currentVideoPathList: MutableList<String> = ArrayList()
    /**
     * Count of pages already appended, which is also the index of the next page to load; 2 means
     * paths 0 to 19 are shown.
     */
    private var playlistPage = 0
    /**
     * Set by a touch drag and cleared after a page loads, so one drag adds at most one page.
     */
    private var isPlaylistScrolling = false
    private var isPlaylistLoading = false
    private var isPlaylistLastPage = false
    /**
     * videoPathList cut into pages of 10, null until the first scan finishes; rebuilt whenever
     * videoPathList changes so page boundaries follow the current list.
     */
    private var videoPathListChunked: List<List<String>>? = null
    /**
     * Built through the factory from RepoProvider; used only to insert a record when a video moves
     * to the private folder.
     */
    internal val privateFolderViewModel: PrivateFolderViewModel by viewModels(
        factoryProducer = { RepoProvider.providePrivateFolderViewModelFactory(requireContext()) }
    )


    /**
     * Order matters: initControls creates the lateinit adapters that fillData and getVideos' Main
     * launch use. getVideos returns at once, so fillData shows the empty playlist tab and attaches
     * the scroll listener before the scan ends.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        setListener()
        getVideos()
        fillData()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        // Both adapters report taps to the same myFilesActionListener, so playlist and folder
        // actions share one code path.
        videoPlaylistAdapter =
            VideoPlaylistAdapter(requireContext(), myFilesActionListener, Glide.with(requireActivity()))
        // Starts with empty folders, groups and selections; getVideos supplies the real ones once
        // the scan finishes.
        videoFolderAdapterDropDown =
            VideoFolderAdapterDropDown(
                requireContext(),
                ArrayList(),
                mapOf(),
                ArrayList(),
                myFilesActionListener
            )
        val myFilesVideoPlaylist =
            requireView().findViewById<RecyclerView>(R.id.recyclerVideoPlaylist)
        myFilesVideoPlaylist.adapter = videoPlaylistAdapter
        val myFilesVideoFolder = requireView().findViewById<RecyclerView>(R.id.recyclerVideoFolder)
        myFilesVideoFolder.adapter = videoFolderAdapterDropDown
    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnPlaylist).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnFolder).setOnClickListener(this)
    }

    private fun fillData() {
        showVideoPlaylist()
        val videoViewFlipper = requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo)
        videoViewFlipper.displayedChild = 0
        requireView().findViewById<RecyclerView>(R.id.recyclerVideoPlaylist)
            .addOnScrollListener(videoPlaylistScrollListener)
    }

    /**
     * Tells the two tab buttons apart by comparing the clicked view with each button looked up
     * again; any other view does nothing.
     */
    override fun onClick(v: View?) {
        when(v){
            requireView().findViewById<Button?>(R.id.btnFolder)->{
                showVideoFolderVideo()
            }
            requireView().findViewById<Button>(R.id.btnPlaylist)->{
                showVideoPlaylist()
            }
        }
    }

    /**
     * Resets paging and all lists, then reloads. The scan runs off the main thread, and the
     * adapters are updated only from the nested Main-dispatcher launch. Both launches belong to
     * the view, so leaving the screen cancels them.
     */
    private fun getVideos() {
        // playlistPage goes back to 0 with the lists cleared, so the first getPlaylistTenRecord
        // after the scan loads page 0 again.
        playlistPage = 0
        videoFolderList.clear()
        videoPathList.clear()
        currentVideoPathList.clear()
        val videoHelper = VideoHelper(requireContext())
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // The scan result replaces videoPathList outright rather than filling the cleared
            // list.
            videoPathList = videoHelper.getVideos().toMutableList()
            videoPathListChunked = videoPathList.chunked(10)
            val folderSelectedList = mutableListOf<Boolean>()
            // groupBy keeps keys in first-seen order, so paths /a/x.mp4, /b/y.mp4, /a/z.mp4 give
            // folders /a then /b, each with one false selection flag.
            videoPathList.groupBy { File(it).parent }.keys.forEach {
                folderSelectedList.add(false)
                videoFolderList.add(it)
            }
            // The page load and adapter update run on the main thread; the nested launch is a
            // child of the scan, so it too ends with the view.
            launch(Dispatchers.Main) {
                getPlaylistTenRecord()
                videoFolderAdapterDropDown.setValue(
                    videoFolderList,
                    videoPathList.groupBy { File(it).parent },
                    folderSelectedList
                )
            }
        }
    }

    /**
     * Folder tab: btnFolder gets colorPrimary with white text, the playlist button white with
     * black text, and the flipper shows child 1, the folder list.
     */
    private fun showVideoFolderVideo() {
        requireView().findViewById<Button>(R.id.btnPlaylist)
            .setBackgroundTintList(ColorStateList.valueOf(Color.WHITE))
        requireView().findViewById<Button>(R.id.btnFolder).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        requireView().findViewById<Button>(R.id.btnFolder).setTextColor(Color.WHITE)
        requireView().findViewById<Button>(R.id.btnPlaylist).setTextColor(Color.BLACK)
        val videoViewFlipper = requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo)
        videoViewFlipper.displayedChild = 1
    }

    /**
     * Mirror of showVideoFolderVideo: the playlist button is highlighted and child 0, the
     * playlist, is shown.
     */
    private fun showVideoPlaylist() {
        requireView().findViewById<Button>(R.id.btnPlaylist).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        requireView().findViewById<Button>(R.id.btnFolder)
            .setBackgroundTintList(ColorStateList.valueOf(Color.WHITE))
        requireView().findViewById<Button>(R.id.btnFolder).setTextColor(Color.BLACK)
        requireView().findViewById<Button>(R.id.btnPlaylist).setTextColor(Color.WHITE)
        val videoViewFlipper = requireView().findViewById<ViewFlipper>(R.id.viewFlipperVideo)
        videoViewFlipper.displayedChild = 0
    }

    /**
     * Loads the next page when the last item comes into view during a user drag.
     */
    private val videoPlaylistScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                // findFirstVisibleItemPosition returns -1 when no item is laid out, so this is
                // true whenever a position is known.
                val isNotAtBeginning = firstVisibleItemPosition >= 0
                // Requires at least 10 adapter items, ads included, so nothing loads before the
                // first page is in.
                val isTotalMoreThanVisible = totalItemCount >= 10
                // Example: 6 items visible from position 14 of 20 gives 6 + 14 = 20 >= 20, so the
                // next page loads if a drag set the flag and the last page has not been reached.
                if (!isPlaylistLoading && !isPlaylistLastPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount && isNotAtBeginning && isTotalMoreThanVisible && isPlaylistScrolling) {
                    getPlaylistTenRecord()
                    isPlaylistScrolling = false
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The compared value is 1, the same as RecyclerView's dragging state, so only a
                // finger drag arms the next load, not a fling settling.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isPlaylistScrolling = true
                }
            }
        }

    /**
     * Shared by both adapters and the more-options dialog; the empty overrides are events this
     * screen ignores.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            // The player opens inside the callback given to showInterstitialAd rather than right
            // away.
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val pref = SharedPrefHelper(requireContext())
                // The caller's position and queue are stored in SharedPrefHelper before the player
                // dialog is shown; the dialog itself gets no arguments.
                pref.position = position
                pref.queue = videoPathList
                val videoPlayerDialog = VideoPlayerDialog()
                videoPlayerDialog.show(
                    childFragmentManager,
                    videoPlayerDialog.javaClass.simpleName
                )
            }
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            // Only the path is passed on; the position is dropped.
            showMoreOptionDialog(videoPath)
        }

        override fun onSelectionChange() {
        }

        override fun onShare(videoPath: String) {
            // FileProvider.getUriForFile needs this authority to match a provider declared for the
            // app and the file to lie under one of its configured paths, or it throws
            // IllegalArgumentException.
            val authority = "com.alnoren.primebrowser.fileprovider"
            val videoFile = File(videoPath)
            val videoUri = FileProvider.getUriForFile(requireContext(), authority, videoFile)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "video")
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
            shareIntent.type = "video/*"
            // A chooser lets the user pick the receiving app, which reads the file through the
            // content URI in EXTRA_STREAM.
            startActivity(Intent.createChooser(shareIntent, "Share With"))
        }

        override fun onDelete(videoPath: String) {
            // Nothing changes until the user confirms: lists, adapters and MediaStore are all
            // updated inside okClick.
            val confirmDeleteDialog = ConfirmDeleteDialog()
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            confirmDeleteDialog.arguments = bundle
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // Only a loaded path is in currentVideoPathList; -1 means it sits on an
                    // unloaded page, so the playlist is left alone.
                    val videoIndex = currentVideoPathList.indexOf(videoPath)
                    if (videoIndex != -1) {
                        currentVideoPathList.removeAt(videoIndex)
                        // The first path past the loaded pages moves up into them, so the pages
                        // rebuilt below still start where playlistPage expects.
                        videoPathList.getOrNull(playlistPage * 10)?.let { currentVideoPathList.add(it) }
                        videoPlaylistAdapter.submitList(withAds(currentVideoPathList))
                    }
                    // Removing here, after the refill above read index playlistPage*10, is what
                    // makes that refill pick the right path: with playlistPage 2, old path 20 is
                    // now loaded and the rebuilt page 2 starts at old path 21.
                    val index = videoPathList.indexOf(videoPath)
                    videoPathList.removeAt(index)
                    videoPathListChunked = videoPathList.chunked(10)
                    // Folders are rebuilt from the remaining paths, so a folder whose last video
                    // went disappears.
                    videoFolderList.clear()
                    videoPathList.groupBy { File(it).parent }.keys
                        .forEach {
                            videoFolderList.add(it)
                        }
                    videoFolderAdapterDropDown.setValue(
                        videoFolderList,
                        videoPathList.groupBy { File(it).parent })
                    // The MediaStore row is matched by its DATA column against the full path in
                    // the external files table.
                    val contentResolver = confirmDeleteDialog.requireContext().contentResolver
                    val selection = "${MediaStore.Files.FileColumns.DATA}=?"
                    val contentUri = MediaStore.Files.getContentUri("external")
                    contentResolver.delete(contentUri, selection, arrayOf(videoPath))
                }
            })
            confirmDeleteDialog.show(
                childFragmentManager,
                confirmDeleteDialog.javaClass.simpleName
            )
        }

        override fun onMoveToPrivateFolder(videoPath: String) {

            val file = File(videoPath)
            // The private copy drops the extension: /videos/clip.mp4 becomes clip inside
            // PRIVATE_LOCATION.
            val privateFile = File(Constants.PRIVATE_LOCATION, file.nameWithoutExtension)
            // A taken name there, which the move would replace, or a failed move (another volume,
            // no private folder) leaves the video where it is, so the lists, MediaStore and the
            // private records stay as they are.
            if (privateFile.exists() || !File(videoPath).renameTo(privateFile)) {
                Toast.makeText(requireContext(), R.string.file_not_moved_to_private_folder, Toast.LENGTH_SHORT).show()
                return
            }

            // The path is removed here, before the playlist refill below, which is why that refill
            // reads one index earlier than in onDelete.
            val index = videoPathList.indexOf(videoPath)
            videoPathList.removeAt(index)
            videoPathListChunked = videoPathList.chunked(10)

            val videoIndex = currentVideoPathList.indexOf(videoPath)
            if (videoIndex != -1) {
                currentVideoPathList.removeAt(videoIndex)
                // As in onDelete, but videoPathList has already lost the path, so the first path
                // past the loaded pages sits one place earlier.
                videoPathList.getOrNull(playlistPage * 10 - 1)?.let { currentVideoPathList.add(it) }
                videoPlaylistAdapter.submitList(withAds(currentVideoPathList))
            }

            // Folders are regrouped from the remaining paths, as in onDelete.
            videoFolderList.clear()
            videoPathList.groupBy { File(it).parent }.keys
                .forEach {
                    videoFolderList.add(it)
                }
            videoFolderAdapterDropDown.setValue(
                videoFolderList,
                videoPathList.groupBy { File(it).parent })
            // The MediaStore row for the old path is removed, since the file no longer exists
            // there.
            val contentResolver = requireContext().contentResolver
            val selection = "${MediaStore.Files.FileColumns.DATA}=?"
            val contentUri = MediaStore.Files.getContentUri("external")
            contentResolver.delete(contentUri, selection, arrayOf(videoPath))

            // Records the private path and the original path through the view model.
            val privateFolder = PrivateFolder(null, privateFile.path, file.path, true)
            privateFolderViewModel.insert(privateFolder)
            // The snackbar anchors on the playlist RecyclerView even when the folder tab is shown.
            val baseLayout: View = requireView().findViewById(R.id.recyclerVideoPlaylist)
            Snackbar.make(baseLayout, "Video moved to private folder", Snackbar.LENGTH_SHORT)
                .show()
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onLongPress() {
        }

        override fun onDownload(videoPath: String) {
        }

        override fun onRename(videoPath: String) {
            // newName is used as the base name and the old extension is added back, so renaming
            // /v/a.mp4 to b gives /v/b.mp4.
            val renameDialog = RenameDialog().apply {
                onRenameOk = (object : RenameDialog.OnRenameOk {
                    override fun onNewName(newName: String) {
                        // Looked up before renaming, while currentVideoPathList still holds the
                        // old path.
                        val videoIndex = currentVideoPathList.indexOf(videoPath)
                        val oldPath = File(videoPath)
                        val newPath = File(oldPath.parent, "${newName}.${oldPath.extension}")
                        // renameTo would replace a file that already has the new name, so an
                        // existing target is refused first.
                        val isRenamed = !newPath.exists() && oldPath.renameTo(newPath)
                        if (isRenamed) {
                            Toast.makeText(
                                requireContext(),
                                R.string.video_rename_success,
                                Toast.LENGTH_SHORT
                            )
                                .show()

                            //current playlist adapter
                            if (videoIndex != -1) {
                                // Replaced at the same index, so the playlist order and page
                                // counts stay as they were.
                                currentVideoPathList.removeAt(videoIndex)
                                currentVideoPathList.add(videoIndex, newPath.path)
                                videoPlaylistAdapter.submitList(withAds(currentVideoPathList))
                            }

                            //full video list
                            val indexAll = videoPathList.indexOf(videoPath)
                            videoPathList.removeAt(indexAll)
                            videoPathList.add(indexAll, newPath.path)
                            videoPathListChunked = videoPathList.chunked(10)
                            videoFolderList.clear()
                            videoPathList.groupBy { File(it).parent }.keys
                                .forEach {
                                    videoFolderList.add(it)
                                }
                            videoFolderAdapterDropDown.setValue(
                                videoFolderList,
                                videoPathList.groupBy { File(it).parent })

                            val contentResolver = requireContext().contentResolver
                            val selection = "${MediaStore.Files.FileColumns.DATA}=?"
                            val contentUri = MediaStore.Files.getContentUri("external")
                            // MediaStore drops the old path and scanFile indexes the new one; no
                            // completion callback is used.
                            contentResolver.delete(contentUri, selection, arrayOf(oldPath.absolutePath))
                            MediaScannerConnection.scanFile(
                                requireContext(),
                                arrayOf(newPath.absolutePath), arrayOf("video/*"), null
                            )
                        } else {
                            // Either a taken name or a failed renameTo ends here with the same
                            // already-exists message.
                            Toast.makeText(
                                requireContext(),
                                R.string.file_alread_exits,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                })
            }
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            renameDialog.arguments = bundle
            renameDialog.show(childFragmentManager, renameDialog.javaClass.simpleName)
        }
    }


    /**
     * Passes the path and turns on the private-folder entry; the dialog reports choices back
     * through the same myFilesActionListener.
     */
    internal fun showMoreOptionDialog(videoPath: String) {
        val videoMoreOptionDialog = VideoMoreOptionDialog()
        val bundle = Bundle()
        bundle.putString("path", videoPath)
        bundle.putBoolean("show_private_folder_menu", true)
        videoMoreOptionDialog.setArguments(bundle)
        videoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        videoMoreOptionDialog.show(
            childFragmentManager,
            videoMoreOptionDialog.javaClass.simpleName
        )
    }

    /**
     * Appends the next 10-path page to currentVideoPathList. When every page is loaded it sets
     * isPlaylistLastPage instead of loading anything.
     */
    fun getPlaylistTenRecord() {
        // The non-null assertion depends on callers: getVideos calls this after building the
        // chunks, and the scroll listener does so only once 10 items exist.
        if (playlistPage >= videoPathListChunked!!.size) {
            isPlaylistLastPage = true
            return
        }
        // currentVideoPathList only grows here; loading page 1 after page 0 makes it paths 0 to
        // 19.
        currentVideoPathList.addAll(videoPathListChunked!![playlistPage])
        // The whole list is resubmitted with ads each time, not just the new page.
        videoPlaylistAdapter.submitList(withAds(currentVideoPathList))
        playlistPage++
    }

    /**
     * The playlist's display list, for each load and after a change: the loaded paths with an ad
     * placeholder every nativeAdCount paths.
     */
    private fun withAds(paths: List<String>): List<String> {
        val list = ArrayList<String>()
        paths.forEachIndexed { index, path ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0)
                list.add(Constants.HERE_IS_AD)
            list.add(path)
        }
        return list
    }

}

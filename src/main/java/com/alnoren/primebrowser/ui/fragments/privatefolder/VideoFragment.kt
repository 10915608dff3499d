/*
 * Shows the user's hidden videos in a list with ad placeholder rows mixed in, and lets them play,
 * delete or unlock one video or a multi-selection. Rows come from viewModel.privateVideos into
 * privateVideoList, which the adapter renders and which each action searches by storeTo to find
 * the database row. The listener object handles per-row taps. The hosting PrivateFolderActivity
 * drives selection mode through the public methods and gets the selected count back through
 * setSelection. initControls must run before subscribeObserver, because the observer writes into
 * the adapter's list and notifies it.
 */
package com.alnoren.primebrowser.ui.fragments.privatefolder

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.privatefolder.PrivateVideoAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeletePrivateFileDialog
import com.alnoren.primebrowser.dialogs.ConfirmUnlockDialog
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.ui.activities.PrivateFolderActivity
import com.alnoren.primebrowser.ui.activities.VideoPlayerActivity
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoFragment : Fragment(R.layout.fragment_private_video) {
    private lateinit var sharedPrefHelper: SharedPrefHelper

    private lateinit var privateVideoAdapter: PrivateVideoAdapter

    /**
     * The observer refills this instance in place with clear and add and never reassigns it, and
     * this same instance is passed to the adapter in initControls.
     */
    private var privateVideoList = mutableListOf<PrivateFolder>()
    /**
     * The factory lambda runs lazily on first access of viewModel, so requireContext is only
     * called once the fragment is attached.
     */
    private val viewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }

    /**
     * Receives row events from the adapter, each keyed by a video path that is matched against
     * storeTo, the hidden copy's path.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onClick(
            videoPath: String,
            videoPathList: List<String>,
            position: Int
        ) {
            // The player is launched only from the interstitial callback, so playback waits for
            // the ad step to finish.
            AdManger.getInstance().showInterstitialAd(requireContext()){
                (activity as PrivateFolderActivity).finishOnStop = false
                // The queue and start index reach the player through SharedPrefHelper, not the
                // intent; only last_position travels as an extra, always 0.
                SharedPrefHelper(requireContext()).apply {
                    this.position = position
                    queue = videoPathList
                }
                val intent = Intent(requireContext(), VideoPlayerActivity::class.java)
                intent.putExtra("last_position", 0)
                startActivity(intent)
            }

        }

        override fun onShare(videoPath: String) {
        }

        // After confirmation the file at videoPath is deleted whether or not a row matches, and
        // the database row is removed only when one is found.
        override fun onDelete(videoPath: String) {
            val confirmDeleteDialog = ConfirmDeletePrivateFileDialog()
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    val folder = privateVideoList.firstOrNull {
                        it.storeTo == videoPath
                    }

                    File(videoPath).delete()

                    if (folder != null) {
                        viewModel.delete(folder)
                    }
                }
            })
            confirmDeleteDialog.show(childFragmentManager, confirmDeleteDialog.javaClass.simpleName)
        }

        override fun onRename(videoPath: String) {
        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        override fun onDownload(videoPath: String) {

        }

        // getFrom is where the video lived before it was hidden and storeTo is its hidden copy;
        // unlocking moves it back.
        override fun onUnlock(videoPath: String) {
            val confirmUnlockDialog = ConfirmUnlockDialog()
            confirmUnlockDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    val folder = privateVideoList.firstOrNull {
                        it.storeTo == videoPath
                    }

                    if (folder != null) {
                        val file = File(folder.getFrom);
                        val secretFile = File(folder.storeTo)
                        val parentFolder = file.getParentFile()!!
                        // The original folder may be gone by now, so it is recreated before the
                        // move.
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs()
                        }


                        // Moves the hidden copy back to its original path. If that fails, for
                        // example onto another volume, the row stays and the user is told.
                        if (!secretFile.renameTo(file)) {
                            Toast.makeText(requireContext(), R.string.file_not_unlocked, Toast.LENGTH_SHORT)
                                .show()
                            return
                        }
                        // Registers the restored file with the media store as video/mp4 so gallery
                        // apps can list it; the scan callback does nothing.
                        MediaScannerConnection.scanFile(
                            confirmUnlockDialog.requireContext(),
                            arrayOf(file.absolutePath),
                            arrayOf("video/mp4"),
                        ) { _, _ ->
                        }

                        // The row is removed only after a successful rename, because a failed move
                        // returns early.
                        viewModel.delete(folder)
                    }
                }
            })
            confirmUnlockDialog.show(childFragmentManager, confirmUnlockDialog.javaClass.simpleName)
        }

        override fun onMoreClick(position: Int, videoPath: String) {
        }

        // Unlike startSelection, the adapter's selected set is not cleared here, so the count sent
        // to the host is whatever that set already holds.
        override fun onLongPress() {
            privateVideoAdapter.apply {
                setAllSelected(false)
                setSelectionMode(true)
                notifyDataSetChanged()
            }
            (requireActivity() as PrivateFolderActivity).startSelectionFromFragment()

            (requireActivity() as PrivateFolderActivity).setSelection(
                privateVideoAdapter.getSelectedPrivateFolder().size
            )
        }

        override fun onSelectionChange() {
            (requireActivity() as PrivateFolderActivity).setSelection(
                privateVideoAdapter.getSelectedPrivateFolder().size
            )
        }
    }

    /**
     * Order matters: the adapter must exist before the observer can fire and notify it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        subscribeObserver()
        setListener()
        fillData()
    }

    /**
     * Leaving the screen always exits selection mode, so on return the plain list and the host's
     * normal toolbar are shown.
     */
    override fun onPause() {
        super.onPause()
        showSimpleView()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        privateVideoAdapter =
            PrivateVideoAdapter(
                requireContext(),
                privateVideoList,
                myFilesActionListener
            )

        requireView().findViewById<RecyclerView>(R.id.recyclerPrivateVideos).apply {
            adapter = privateVideoAdapter
        }
    }

    private fun subscribeObserver() {
        viewModel.privateVideos.observe(viewLifecycleOwner) {
            privateVideoList.clear()
            // Index 0 never gets an ad, so the list never starts with one. With nativeAdCount 3
            // and videos v0 to v6, ads go in before indices 3 and 6, giving v0 v1 v2 ad v3 v4 v5
            // ad v6. nativeAdCount must not be 0, since the modulo would then throw.
            it.forEachIndexed { index, privateFolder ->
                // Insert a native ad placeholder after every nativeAdCount videos
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                    privateVideoList.add(
                        PrivateFolder(
                            null,
                            null,
                            null,
                            true,
                            true
                        )
                    )
                }
                privateVideoList.add(privateFolder)
            }
            // The whole list is rebuilt on each emission, so a full dataset refresh is used
            // instead of per-row notifications.
            privateVideoAdapter.notifyDataSetChanged()
        }
    }

    private fun setListener() {
    }

    private fun fillData() {
    }

    /**
     * Called by the host to enter selection mode with nothing selected, so the count it receives
     * is 0.
     */
    fun startSelection() {
        privateVideoAdapter.apply {
            setAllSelected(false)
            setSelectionMode(true)
            getSelectedPrivateFolder().clear()
            notifyDataSetChanged()
        }
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateVideoAdapter.getSelectedPrivateFolder().size
        )
    }

    /**
     * Resets every selection setting on the adapter and returns the host to its plain view;
     * onPause, unlock and delete all end here.
     */
    fun showSimpleView() {
        privateVideoAdapter.apply {
            setAllSelected(false)
            setSelectionMode(false)
            setLongPressPosition(-1)
            getSelectedPrivateFolder().clear()
            notifyDataSetChanged()
        }
        (requireActivity() as PrivateFolderActivity).showSimpleFromFragment()
    }

    /**
     * The count sent to the host excludes ads: 7 videos shown with 2 ad rows makes 9 rows, but the
     * count is 7.
     */
    fun selectAll() {
        privateVideoAdapter.apply {
            setAllSelected(true)
            setSelectionMode(true)
            setLongPressPosition(-1)
            getSelectedPrivateFolder().clear()
            // Ad placeholder rows are not files, so they are left out.
            getSelectedPrivateFolder().addAll(privateVideoList.filter { !it.isAd })
            notifyDataSetChanged()
        }
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateVideoAdapter.getSelectedPrivateFolder().size
        )
    }

    /**
     * Unlike showSimpleView, this stays in selection mode and only empties the selection, so the
     * count goes to 0.
     */
    fun unSelectAll() {
        privateVideoAdapter.apply {
            setAllSelected(false)
            setSelectionMode(true)
            setLongPressPosition(-1)
            getSelectedPrivateFolder().clear()
            notifyDataSetChanged()
        }
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateVideoAdapter.getSelectedPrivateFolder().size
        )
    }

    /**
     * With nothing selected, selection mode is closed and a toast is shown instead of the confirm
     * dialog.
     */
    fun unlock() {
        if (privateVideoAdapter.getSelectedPrivateFolder().isEmpty()) {
            showSimpleView()
            Toast.makeText(requireContext(), R.string.no_files_select_to_unlock, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val confirmUnlockDialog = ConfirmUnlockDialog()
        confirmUnlockDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Unlocking video")
                loadingDialog.arguments = bundle
                // Shown on this fragment's child manager, because the confirm dialog closes as
                // soon as okClick returns, while the copies go on.
                loadingDialog.show(
                    childFragmentManager,
                    loadingDialog.javaClass.simpleName
                )

                // The loop runs in the view's lifecycle scope, so leaving the view cancels it
                // between files; rows for files already moved are removed and the rest stay
                // hidden.
                viewLifecycleOwner.lifecycleScope.launch {
                    // A copy of the selection, since leaving the screen clears it meanwhile.
                    privateVideoAdapter.getSelectedPrivateFolder().toList().forEach {
                        // Each selected entry is looked up again in the current list, and entries
                        // no longer present are skipped.
                        val folder = privateVideoList.firstOrNull { entry ->
                            entry.storeTo == it.storeTo
                        }

                        if (folder != null) {
                            val file = File(folder.getFrom);
                            val secretFile = File(folder.storeTo)
                            val parentFolder = file.getParentFile()!!

                            if (!parentFolder.exists()) {
                                parentFolder.mkdirs()
                            }

                            // Unlike the single unlock, this copies bytes and then deletes the
                            // hidden file. The copy streams on an IO thread, so the screen stays
                            // live and no whole video is held in memory.
                            withContext(Dispatchers.IO) { secretFile.copyTo(file, true) }
                            // copyTo throws on failure, so this line is reached only when the copy
                            // finished; overwrite true replaces any file already at the original
                            // path.
                            secretFile.delete()

                            viewModel.delete(folder)
                            MediaScannerConnection.scanFile(
                                requireContext(),
                                arrayOf(file.absolutePath),
                                arrayOf("video/mp4"),
                            ) { _, _ ->
                            }
                        }
                    }

                    // Reached only after every selected file has been processed.
                    loadingDialog.dismissAllowingStateLoss()
                    showSimpleView()
                }
            }
        })
        confirmUnlockDialog.show(childFragmentManager, confirmUnlockDialog.javaClass.simpleName)
    }

    /**
     * With nothing selected, selection mode is closed and a toast is shown.
     */
    fun delete() {
        if (privateVideoAdapter.getSelectedPrivateFolder().isEmpty()) {
            showSimpleView()
            Toast.makeText(requireContext(), R.string.no_file_select_delete, Toast.LENGTH_SHORT)
                .show()
            return
        }
        val confirmDeleteDialog = ConfirmDeletePrivateFileDialog()
        confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Deleting video")
                loadingDialog.arguments = bundle
                // The loading dialog goes on the confirm dialog's child manager, and all the
                // deletes below run synchronously on the main thread inside okClick.
                loadingDialog.show(
                    confirmDeleteDialog.childFragmentManager,
                    loadingDialog.javaClass.simpleName
                )

                // Every selected entry must still be in privateVideoList, since the non-null
                // assertion throws otherwise.
                privateVideoAdapter.getSelectedPrivateFolder().forEach {
                    val folder = privateVideoList.firstOrNull { entry ->
                        entry.storeTo == it.storeTo
                    }!!
                    File(folder.storeTo).delete()

                    viewModel.delete(folder)
                }

                // Dismissed in the same call that showed it, because the deletions above have
                // already finished by then.
                loadingDialog.dismissAllowingStateLoss()
                showSimpleView()
            }
        })
        confirmDeleteDialog.show(childFragmentManager, confirmDeleteDialog.javaClass.simpleName)
    }
}

/*
 * Shows the images kept in the private folder in a RecyclerView, with ad placeholder rows mixed
 * in, and lets the user view, delete or unlock them. Items can be handled one at a time through
 * the adapter's callbacks, or in bulk through a selection mode that the hosting
 * PrivateFolderActivity drives. Rows come from the view model's privateImages LiveData and are
 * copied into privateImageList, which the adapter is given. Removals go through viewModel.delete,
 * and the list is rebuilt only when privateImages emits again. The public selection methods touch
 * the adapter, so they need onViewCreated to have run first.
 */
package com.alnoren.primebrowser.ui.fragments.privatefolder

import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.privatefolder.PrivateImageAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeletePrivateFileDialog
import com.alnoren.primebrowser.dialogs.ConfirmUnlockDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.ui.activities.PrivateFolderActivity
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageFragment : Fragment(R.layout.fragment_private_images) {
    /**
     * The viewModels delegate scopes this view model to this fragment, so it is not shared with
     * the activity or with sibling fragments.
     */
    private val viewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }
    private lateinit var privateImageAdapter: PrivateImageAdapter
    private lateinit var sharedPrefHelper: SharedPrefHelper

    /**
     * This same list object is passed to the adapter in initControls and afterwards only changed
     * in place with clear and add, followed by notifyDataSetChanged.
     */
    private var privateImageList = mutableListOf<PrivateFolder>()

    /**
     * initControls must run before subscribeObserver, because the observer uses the lateinit
     * privateImageAdapter and sharedPrefHelper.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        subscribeObserver()
        setListener()
        fillData()
    }

    /**
     * Every pause leaves selection mode, drops the selection and tells the activity to return to
     * its normal bar.
     */
    override fun onPause() {
        super.onPause()
        showSimpleView()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        privateImageAdapter = PrivateImageAdapter(requireContext(), privateImageList, myFilesActionListener)
        val recyclerPrivateImages = requireView().findViewById<RecyclerView>(R.id.recyclerPrivateImages)
        recyclerPrivateImages.adapter = privateImageAdapter
    }

    private fun setListener() {

    }

    private fun subscribeObserver() {
        // Observing with viewLifecycleOwner ties the observer to the view, so a recreated view
        // does not stack a second observer.
        viewModel.privateImages.observe(viewLifecycleOwner, Observer {
            privateImageList.clear()
            it.forEachIndexed { index, privateFolder ->
                // Insert an ad placeholder before every nativeAdCount-th item
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0)
                    // For example, with nativeAdCount 4 and 10 images, placeholders go before
                    // indices 4 and 8, giving 12 entries. nativeAdCount must be non-zero because
                    // it is a divisor. The placeholder's paths are null, so lookups by storeTo
                    // never match it.
                    privateImageList.add(PrivateFolder(null, null, null, false, true))
                privateImageList.add(privateFolder)
            }
            privateImageAdapter.notifyDataSetChanged()
        })
    }

    private val myFilesActionListener = object : MyFilesActionListener {
        // The image dialog is built inside the callback given to showInterstitialAd. The bundle
        // keys must match what ImageDialog reads, and the path list is stored as an Array, which
        // is Serializable.
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val imageDialog = ImageDialog()
                val bundle = Bundle()
                bundle.putSerializable("image_path_list", videoPathList.toTypedArray())
                bundle.putSerializable("image_selected_position", position)
                imageDialog.arguments = bundle
                imageDialog.show(childFragmentManager, imageDialog.javaClass.simpleName)
            }
        }

        // Unlike startSelection, this does not clear selectedPrivateFolder, so the count sent to
        // the activity is whatever the adapter already holds.
        override fun onLongPress() {
            privateImageAdapter.setAllSelected(false)
            privateImageAdapter.setSelectionMode(true)
            privateImageAdapter.notifyDataSetChanged()
            (requireActivity() as PrivateFolderActivity).startSelectionFromFragment()
            (requireActivity() as PrivateFolderActivity).setSelection(privateImageAdapter.selectedPrivateFolder.size)
        }

        override fun onDelete(videoPath: String) {
            val dialog = ConfirmDeletePrivateFileDialog()
            dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // The lookup matches on storeTo. If no entry matches, the file is still
                    // deleted but no row is removed.
                    val privateFolder = privateImageList.find { it.storeTo == videoPath }
                    val imageFile = File(videoPath)
                    imageFile.delete()
                    privateFolder?.let {
                        viewModel.delete(it)
                    }
                }
            })
            dialog.show(childFragmentManager, dialog.javaClass.simpleName)
        }

        override fun onMoreClick(position: Int, videoPath: String) {
        }

        override fun onDownload(videoPath: String) {

        }

        override fun onShare(videoPath: String) {

        }

        override fun onRename(videoPath: String) {

        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        // Keeps the activity's selected count in step after each toggle in the adapter.
        override fun onSelectionChange() {
            (requireActivity() as PrivateFolderActivity).setSelection(privateImageAdapter.selectedPrivateFolder.size)
        }

        override fun onUnlock(videoPath: String) {
            val dialog = ConfirmUnlockDialog()
            dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    val privateFolder = privateImageList.find { it.storeTo == videoPath }
                    privateFolder?.let {
                        val unlockImageFile = File(it.getFrom)
                        val imageFile = File(it.storeTo)
                        // The parent folder is created first because renameTo cannot move a file
                        // into a directory that does not exist.
                        if (!unlockImageFile.parentFile!!.exists())
                            unlockImageFile.parentFile!!.mkdirs()
                        // If the move fails, for example onto another volume, the row stays and
                        // the user is told.
                        if (!imageFile.renameTo(unlockImageFile)) {
                            Toast.makeText(requireContext(), R.string.file_not_unlocked, Toast.LENGTH_SHORT)
                                .show()
                            // Because let is inline, this return exits okClick itself, so the scan
                            // and the row delete are skipped.
                            return
                        }
                        MediaScannerConnection.scanFile(
                            dialog.requireContext(), arrayOf(unlockImageFile.absolutePath),
                            arrayOf("video/mp4")
                        ) { _, _ -> }
                        // The row is removed only after the file has moved back to getFrom.
                        viewModel.delete(it)
                    }
                }
            })
            dialog.show(childFragmentManager, dialog.javaClass.simpleName)
        }
    }

    private fun fillData() {

    }

    /**
     * Called by the activity to enter selection mode with nothing selected, so the count reported
     * is 0.
     */
    fun startSelection() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.selectedPrivateFolder.clear()
        privateImageAdapter.notifyDataSetChanged()

        (requireActivity() as PrivateFolderActivity).setSelection(privateImageAdapter.selectedPrivateFolder.size)
    }

    /**
     * Resets every selection flag, including the long-press position, and switches the activity
     * back to its normal view. It runs from onPause and after bulk unlock and delete, and it needs
     * an attached activity because of requireActivity.
     */
    fun showSimpleView() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(false)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.selectedPrivateFolder.clear()
        privateImageAdapter.notifyDataSetChanged()

        (requireActivity() as PrivateFolderActivity).showSimpleFromFragment()
    }

    /**
     * For example, 10 images shown with 2 placeholders gives 10 selected entries and a reported
     * count of 10.
     */
    fun selectAll() {
        privateImageAdapter.setAllSelected(true)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.selectedPrivateFolder.clear()
        // Ad placeholder entries are not files, so they are left out.
        privateImageAdapter.selectedPrivateFolder.addAll(privateImageList.filter { !it.isAd })
        privateImageAdapter.notifyDataSetChanged()

        (requireActivity() as PrivateFolderActivity).setSelection(privateImageAdapter.selectedPrivateFolder.size)
    }

    /**
     * Stays in selection mode, unlike showSimpleView, with the selection emptied and a count of 0.
     */
    fun unSelectAll() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.selectedPrivateFolder.clear()
        privateImageAdapter.notifyDataSetChanged()

        (requireActivity() as PrivateFolderActivity).setSelection(privateImageAdapter.selectedPrivateFolder.size)
    }

    /**
     * With an empty selection, no confirm dialog opens: the screen leaves selection mode and a
     * toast is shown.
     */
    fun unlock() {
        if (privateImageAdapter.selectedPrivateFolder.isEmpty()) {
            showSimpleView()
            Toast.makeText(requireContext(), R.string.no_files_select_to_unlock, Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = ConfirmUnlockDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Unlocking video")
                loadingDialog.arguments = bundle
                // Shown on this fragment's own child manager, because the confirm dialog closes
                // as soon as okClick returns, and dismissed once every entry is processed.
                loadingDialog.show(childFragmentManager, loadingDialog.javaClass.simpleName)
                // The coroutine is cancelled if the view is destroyed. In that case the loading
                // dialog dismissal and showSimpleView at the end are not reached.
                viewLifecycleOwner.lifecycleScope.launch {
                    // A copy of the selection, since leaving the screen clears it meanwhile.
                    privateImageAdapter.selectedPrivateFolder.toList().forEach { aPrivateFolder ->
                        val privateFolder = privateImageList.find { it.storeTo == aPrivateFolder.storeTo }
                        // A selected entry that is no longer in privateImageList is skipped
                        // without error.
                        privateFolder?.let {
                            val unlockImageFile = File(it.getFrom)
                            val imageFile = File(it.storeTo)
                            if (!unlockImageFile.parentFile!!.exists())
                                unlockImageFile.parentFile!!.mkdirs()
                            // Overwrites whatever is at getFrom. The copy streams on an IO thread,
                            // so the screen stays live.
                            withContext(Dispatchers.IO) { imageFile.copyTo(unlockImageFile, true) }

                            // The stored copy is deleted only after the copy returns. If it
                            // throws, both the stored file and its row stay.
                            imageFile.delete()
                            // Each entry is removed only after its own copy succeeded, so an
                            // exception partway leaves the earlier entries unlocked and the later
                            // ones untouched.
                            viewModel.delete(it)
                            MediaScannerConnection.scanFile(
                                requireContext(), arrayOf(unlockImageFile.absolutePath),
                                arrayOf("video/mp4")
                            ) { _, _ -> }
                        }
                    }
                    // dismissAllowingStateLoss lets the dismissal go through even after the state
                    // has been saved.
                    loadingDialog.dismissAllowingStateLoss()
                    showSimpleView()
                }
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }

    /**
     * Unlike unlock, the whole deletion runs synchronously inside okClick on the calling thread.
     */
    fun delete() {
        if (privateImageAdapter.selectedPrivateFolder.isEmpty()) {
            showSimpleView()
            Toast.makeText(requireContext(), R.string.no_file_select_delete, Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = ConfirmDeletePrivateFileDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Deleting video")
                loadingDialog.arguments = bundle
                // The loading dialog is hosted by the confirm dialog's child manager and dismissed
                // within the same okClick call.
                loadingDialog.show(dialog.childFragmentManager, loadingDialog.javaClass.simpleName)
                // Every selected entry must still be in privateImageList, since the !! lookup
                // throws for one that is missing. Each entry's file is deleted before its row.
                privateImageAdapter.selectedPrivateFolder.forEach { aPrivateFolder ->
                    val privateFolder = privateImageList.find { it.storeTo == aPrivateFolder.storeTo }!!
                    val imageFile = File(privateFolder.storeTo)
                    imageFile.delete()
                    viewModel.delete(privateFolder)
                }
                loadingDialog.dismissAllowingStateLoss()
                // Leaves selection mode and clears the selection once every selected entry has
                // been processed.
                showSimpleView()
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }
}

/*
 * Lists downloaded files in a RecyclerView with native ad placeholders mixed in, and opens,
 * shares, deletes or moves them into the private folder. On every resume it builds a
 * DownloadsAdapter over downloadsList and subscribes to the downloads LiveData. Each update from
 * that LiveData rebuilds the list. Taps and long presses come back from the adapter through
 * myFilesActionListener, and per-item actions come back through DownloadsMoreOptionDialog
 * callbacks. MyFilesActivity drives multi-selection through the public selection and delete
 * methods, and this fragment reports the selection count back to it. Removals edit downloadsList,
 * refresh the adapter, drop the MediaStore row for the file path and delete the database record
 * through the view model.
 */
package com.alnoren.primebrowser.ui.fragments.myfiles

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.DownloadsAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.dialogs.AudioPlayingDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeletePrivateFileDialog
import com.alnoren.primebrowser.dialogs.DownloadsMoreOptionDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.LoadingDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.ui.activities.MyFilesActivity
import com.alnoren.primebrowser.viewmodels.DownloadsViewModel
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar
import java.io.File

class DownloadsFragment : Fragment(R.layout.fragments_downloads), View.OnClickListener {


    /**
     * Created lazily on first access, with a factory from RepoProvider, so requireContext() only
     * runs once the fragment is attached.
     */
    internal val viewModel: DownloadsViewModel by viewModels {
        RepoProvider.provideDownloadsViewModelFactory(requireContext())
    }
    internal val privateFolderViewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }
    /**
     * Set in initControls. It must not be touched before the first onResume, or lateinit access
     * throws.
     */
    internal lateinit var downloadsAdapter: DownloadsAdapter
    /**
     * Rows in the order the adapter shows them, ads included. Adapter positions index this list
     * directly.
     */
    internal var downloadsList: MutableList<Downloads> = ArrayList()
    private lateinit var sharedPrefHelper: SharedPrefHelper


    /**
     * The order of these calls matters. The adapter and sharedPrefHelper must exist before the
     * observer can fire, because onChanged uses both. Since onResume runs on every return to the
     * screen, the adapter is rebuilt and the observer re-registered each time.
     */
    override fun onResume() {
        super.onResume()
        initControls()
        subscribeObserver()
        setListener()
        fillData()
    }


    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        // Hands the adapter downloadsList and the listener. Later edits to downloadsList are
        // always followed by notifyDataSetChanged so the adapter redraws.
        downloadsAdapter = DownloadsAdapter(requireContext(), downloadsList,myFilesActionListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerDownloads).adapter = downloadsAdapter
    }


    private fun subscribeObserver() {
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.downloadsList.observe(viewLifecycleOwner, object : Observer<List<Downloads>> {
            override fun onChanged(downloads: List<Downloads>?) {
                // The list is cleared and rebuilt from scratch on each emission, then the adapter
                // is notified once at the end.
                downloadsList.clear()
                for ((i, download) in downloads!!.withIndex()) {
                    // File.length() returns 0 for a missing file, so downloads whose file is gone
                    // are filtered out below along with empty ones.
                    val fileSize = File(download.downloadLocation!!).length()
                    // nativeAdCount must be above zero, because the modulo below throws on 0.
                    val adInterval = sharedPrefHelper.adSetting.data.nativeAdCount
                    // Insert a native ad placeholder every adInterval items
                    if (i % adInterval == 0 && i != 0) {
                        val ad = Downloads(
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            true
                        )
                        downloadsList.add(ad)
                    }
                    // Skip empty or missing files
                    if (fileSize > 0) {
                        downloadsList.add(download)
                    }
                }
                downloadsAdapter.notifyDataSetChanged()
            }

        })
    }


    /**
     * Built at construction time, so it already exists when initControls passes it to the adapter.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        // Switches the adapter into selection mode, tells MyFilesActivity to show its selection
        // UI, and reports the current count.
        override fun onLongPress() {
            downloadsAdapter.isAllSelected = false
            downloadsAdapter.isSelectionMode = true
            downloadsAdapter.notifyDataSetChanged()
            (requireActivity() as MyFilesActivity).startSelectionFromFragment()
            (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
        }

        // Only position is used. It indexes downloadsList, ads included.
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            showClickedMedia(position)
        }

        override fun onSelectionChange() {
            (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position)
        }

        override fun onShare(videoPath: String) {
        }

        override fun onRename(videoPath: String) {

        }

        override fun onDelete(videoPath: String) {

        }

        override fun onMoveToPrivateFolder(videoPath: String) {
        }

        override fun onUnlock(videoPath: String) {

        }

        override fun onDownload(videoPath: String) {
        }

    }

    /**
     * The chosen Downloads goes to the dialog as a Serializable in its arguments. The callbacks
     * below act on the object the dialog passes back.
     */
    private fun showMoreOptionDialog(position: Int) {
        val dialog = DownloadsMoreOptionDialog()
        val bundle = Bundle()
        bundle.putSerializable("download_details", downloadsList[position])
        dialog.arguments = bundle

        dialog.onMoreOptionToFragment = (object : DownloadsMoreOptionDialog.MoreOptionToFragment {
            override fun onShare(downloads: Downloads) {
                val fileToShare = File(downloads.downloadLocation!!)
                // The authority must match the FileProvider declared by the app. Otherwise
                // getUriForFile throws IllegalArgumentException.
                val uri: Uri = FileProvider.getUriForFile(
                    dialog.requireContext(),
                    "com.alnoren.primebrowser" + ".fileprovider",
                    fileToShare
                )

                val intent = Intent()
                intent.action = Intent.ACTION_SEND

                intent.putExtra(Intent.EXTRA_SUBJECT, "video");
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "video/*"
                dialog.startActivity(Intent.createChooser(intent, "Share With"))
            }

            override fun onGotoWeb(downloads: Downloads) {

                // The tab opens only in the callback run by showInterstitialAd. It carries
                // downloadFrom as its address, and this activity is then finished.
                AdManger.getInstance().showInterstitialAd(dialog.requireContext()) {
                    val newTab = Tabs(
                        null,
                        "Homepage",
                        null,
                        downloads.downloadFrom,
                        false
                    )
                    MainActivity.mainActivity.openInNewTab(newTab)
                    requireActivity().finish()
                }
            }

            override fun onMoveToPrivateFolder(downloads: Downloads) {

                val file = File(downloads.downloadLocation!!)
                // The target name drops the extension. For example, /x/clip.mp4 becomes
                // PRIVATE_LOCATION/clip, and the original path and the mp4 flag are kept in the
                // PrivateFolder record.
                val fileTo = File(Constants.PRIVATE_LOCATION, file.nameWithoutExtension)
                // A taken name there, which the move would replace, or a failed move (another
                // volume, no private folder) leaves the download where it is, so its row,
                // MediaStore and the private records stay as they are.
                if (fileTo.exists() || !file.renameTo(fileTo)) {
                    Toast.makeText(dialog.requireContext(), R.string.file_not_moved_to_private_folder, Toast.LENGTH_SHORT).show()
                    return
                }

                // Matched by downloadLocation, not by reference, and the first match wins.
                val listedDownload = downloadsList.firstOrNull {
                    it.downloadLocation == downloads.downloadLocation
                }

                val pos = downloadsList.indexOf(listedDownload)
                downloadsList.removeAt(pos)
                downloadsAdapter.notifyDataSetChanged()
                val resolver = dialog.requireContext().contentResolver
                // Removes the media index row whose DATA column equals the old path, so gallery
                // apps stop listing the moved file.
                resolver.delete(
                    MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", arrayOf(listedDownload!!.downloadLocation)
                )
                // Fields: the new path, the original path, and whether the original extension was
                // exactly "mp4". The record is inserted before the download row is deleted.
                val privateFolder =
                    PrivateFolder(null, fileTo.path, file.path, file.extension == "mp4")
                privateFolderViewModel.insert(privateFolder)
                Snackbar.make(dialog.requireView(), R.string.file_moved_to_private_folder, Snackbar.LENGTH_SHORT).show()
                viewModel.delete(listedDownload)
            }

            // Drops the list entry, the MediaStore row and the database record. This callback does
            // not delete the file itself.
            override fun onDelete(downloads: Downloads) {
                val listedDownload = downloadsList.firstOrNull {
                    it.downloadLocation == downloads.downloadLocation
                }

                val pos = downloadsList.indexOf(listedDownload)
                downloadsList.removeAt(pos)
                downloadsAdapter.notifyDataSetChanged()
                val resolver = dialog.requireContext().contentResolver
                resolver.delete(
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(downloads.downloadLocation)
                )
                // The database delete runs only when the entry was found in downloadsList.
                if (listedDownload != null) {
                    viewModel.delete(listedDownload)
                }

            }

        })
        // Shown through childFragmentManager, so the dialog is tied to this fragment.
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }

    /**
     * The type is picked by a substring test on the whole path, not by the extension, and the
     * order of the tests decides. A path such as /d/png_pack.mp4 takes the video branch because
     * "mp4" is tested first.
     */
    private fun showClickedMedia(position: Int) {
        val downloadsClicked = downloadsList[position]
        if (downloadsClicked.downloadLocation!!.contains("mp4")) {
            // Collects every mp4 path in display order to form the player queue. Ad rows are
            // excluded by the null check.
            val videoList = ArrayList<String>()
            for (download in downloadsList) {
                if (download.downloadLocation != null && download.downloadLocation!!.contains("mp4")) {
                    if (download.downloadLocation != null) {
                        videoList.add(download.downloadLocation!!)
                    }
                }
            }
            val sharedPrefHelper = SharedPrefHelper(requireContext())
            // This equals videoList.indexOf(clicked path), the first occurrence. For [a.mp4,
            // b.jpg, c.mp4] and a tap on c.mp4, the queue is [a.mp4, c.mp4] and the position is 1.
            sharedPrefHelper.position = videoList.indexOf(videoList.firstOrNull { it == downloadsClicked.downloadLocation })
            // Queue and position are written to preferences before the dialog is shown.
            sharedPrefHelper.queue = videoList

            // Each viewer below opens only inside the interstitial callback.
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val dialog = VideoPlayerDialog()
                dialog.show(childFragmentManager, dialog.javaClass.simpleName)
            }
        } else if (downloadsClicked.downloadLocation!!.contains("jpg")
            || downloadsClicked.downloadLocation!!.contains("jpeg")
            || downloadsClicked.downloadLocation!!.contains("png")
            || downloadsClicked.downloadLocation!!.contains("gif")
        ) {
            val imageList = ArrayList<String>()
            for (download in downloadsList) {
                if (download.downloadLocation?.contains("jpg") == true
                    || download.downloadLocation?.contains("jpeg") == true
                    || download.downloadLocation?.contains("png") == true
                    || download.downloadLocation?.contains("gif") == true
                ) {
                    if (download.downloadLocation != null) {
                        imageList.add(download.downloadLocation!!)
                    }
                }
            }
            // The index of the tapped image within imageList, passed to ImageDialog with the full
            // array so the viewer can page from there.
            val selectedImagePos = imageList.indexOf(imageList.firstOrNull { it == downloadsClicked.downloadLocation })
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val dialog = ImageDialog()
                val bundle = Bundle()
                bundle.putSerializable("image_path_list", imageList.toTypedArray())
                bundle.putSerializable("image_selected_position", selectedImagePos)
                dialog.arguments = bundle
                dialog.show(childFragmentManager, dialog.javaClass.simpleName)
            }
        } else if (downloadsClicked.downloadLocation!!.contains("mp3")) {

            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val dialog = AudioPlayingDialog()
                val bundle = Bundle()
                // Only the one path is passed; no playlist is built for audio.
                bundle.putString("audio_path", downloadsClicked.downloadLocation)
                dialog.arguments = bundle
                dialog.show(childFragmentManager, dialog.javaClass.simpleName)
            }
        } else if (downloadsClicked.downloadLocation!!.contains("apk")) {
            val intent = Intent(Intent.ACTION_VIEW)
            val fileApk = File(downloadsClicked.downloadLocation)

            val data: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                data = FileProvider.getUriForFile(requireContext(), "com.alnoren.primebrowser.fileprovider", fileApk)
                intent.setDataAndType(data, "application/vnd.android.package-archive");
            } else {
                data = Uri.fromFile(fileApk);
                intent.setDataAndType(data, "application/vnd.android.package-archive");
            }
            // NEW_TASK lets the package installer start as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent);
        } else {
            val myFile = File(downloadsClicked.downloadLocation!!)
            val mime = MimeTypeMap.getSingleton()
            // The MIME type comes from the file extension and is null when MimeTypeMap has no
            // entry for it.
            val type = mime.getMimeTypeFromExtension(myFile.extension)
            val uriToOpenFile =
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.alnoren.primebrowser" + ".fileprovider",
                    myFile
                )
            val intent = Intent(Intent.ACTION_VIEW, uriToOpenFile)
            intent.type = type
            startActivity(Intent.createChooser(intent, "Open file with"))
        }
    }


    /**
     * Enters selection mode with an empty selection and reports 0 to the activity.
     */
    fun startSelection() {
        downloadsAdapter.isAllSelected = false
        downloadsAdapter.isSelectionMode = true
        downloadsAdapter.selectedDownloadList.clear()
        downloadsAdapter.notifyDataSetChanged()
        (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
    }

    /**
     * Leaves selection mode entirely. longPressPosition -1 clears the long-press highlight, and
     * the activity is told to restore its normal toolbar.
     */
    fun showSimpleView() {
        downloadsAdapter.isAllSelected = false
        downloadsAdapter.isSelectionMode = false
        downloadsAdapter.longPressPosition = -1
        downloadsAdapter.selectedDownloadList.clear()
        downloadsAdapter.notifyDataSetChanged()
        (requireActivity() as MyFilesActivity).showSimpleFromFragment()
    }

    /**
     * Stays in selection mode with isAllSelected on. The count sent to the activity excludes ads,
     * so it can be lower than downloadsList.size.
     */
    fun selectAll() {
        downloadsAdapter.isAllSelected = true
        downloadsAdapter.isSelectionMode = true
        downloadsAdapter.longPressPosition = -1
        downloadsAdapter.selectedDownloadList.clear()
        // The selection becomes every download of downloadsList; ad placeholders are left out.
        downloadsAdapter.selectedDownloadList.addAll(downloadsList.filter { !it.isAd })
        downloadsAdapter.notifyDataSetChanged()
        (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
    }

    /**
     * Like selectAll but with nothing selected. Selection mode stays on, unlike showSimpleView.
     */
    fun unSelectAll() {
        downloadsAdapter.isAllSelected = false
        downloadsAdapter.isSelectionMode = true
        downloadsAdapter.longPressPosition = -1
        downloadsAdapter.selectedDownloadList.clear()
        downloadsAdapter.notifyDataSetChanged()
        (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
    }

    /**
     * With nothing selected there is nothing to confirm. The view returns to normal mode and a
     * toast explains why.
     */
    fun delete() {
        if (downloadsAdapter.selectedDownloadList.isEmpty()) {
            showSimpleView()
            Toast.makeText(requireContext(), R.string.no_file_select_delete, Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = ConfirmDeletePrivateFileDialog()
        // The handler type comes from ConfirmDeleteDialog.OnDeleteOk, which
        // ConfirmDeletePrivateFileDialog accepts in setOnDeleteOk.
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val loadingBundle = Bundle()
                loadingBundle.putString("loading_message", "Deleting video")
                loadingDialog.arguments = loadingBundle
                // Shown in the confirm dialog's child manager. It is dismissed at the end of
                // okClick, after every deletion in the loop has run on this thread.
                loadingDialog.show(dialog.childFragmentManager, loadingDialog.javaClass.simpleName)

                downloadsAdapter.selectedDownloadList.forEach {
                    // Each selected item is matched back to downloadsList by path. Selected items
                    // no longer in the list are skipped.
                    val listedDownload = downloadsList.firstOrNull { download ->
                        download.downloadLocation == it.downloadLocation
                    }
                    val pos = downloadsList.indexOf(listedDownload)
                    if (listedDownload != null) {
                        val file = File(listedDownload.downloadLocation!!)
                        // The return value of delete is not checked. The list entry, MediaStore
                        // row and database record are removed whether or not the file was deleted.
                        file.delete()
                        downloadsList.removeAt(pos)
                        downloadsAdapter.notifyDataSetChanged()
                        val resolver = dialog.requireContext().contentResolver
                        resolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(it.downloadLocation)
                        )
                        viewModel.delete(listedDownload)
                    }
                }
                // dismissAllowingStateLoss avoids an IllegalStateException if state has already
                // been saved. showSimpleView then clears the selection and leaves selection mode.
                loadingDialog.dismissAllowingStateLoss()
                showSimpleView()
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }

    private fun setListener() {}
    private fun fillData() {}
    override fun onClick(v: View?) {}

}

/*
 * Lists audio files and handles the file actions raised on them. On view creation it builds the
 * preferences helper and adapter, then a coroutine gathers paths from MusicHelper, keeps non-empty
 * files, interleaves ad placeholders and submits the list on the main thread. musicPathList is the
 * shared state: loading fills it, and the rename and delete callbacks edit it in place and
 * resubmit it. One listener object serves both the adapter and the more-options dialog.
 */
package com.alnoren.primebrowser.ui.fragments.myfiles

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.adapters.myfiles.MusicAdapter
import com.alnoren.primebrowser.dialogs.AudioPlayingDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.RenameDialog
import com.alnoren.primebrowser.dialogs.VideoMoreOptionDialog
import com.alnoren.primebrowser.helpers.MusicHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MusicFragment : Fragment(R.layout.fragment_music) {

    lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * Holds file paths mixed with Constants.HERE_IS_AD markers, so indices into it count the
     * markers too.
     */
    var musicPathList: MutableList<String> = arrayListOf()
    lateinit var musicAdapter: MusicAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initControls must run first: getMusic and fillData use the lateinit sharedPrefHelper and
        // musicAdapter it sets.
        initControls()
        setListener()
        getMusic()
        fillData()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        musicAdapter = MusicAdapter(requireContext(), myFilesActionListener)
    }

    private fun getMusic() {
        // Dispatchers.Default keeps the media query and file-length checks off the main thread.
        // Both launches belong to the view, so leaving the screen cancels them.
        val musicHelper = MusicHelper(requireContext())
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Cleared first so a rerun, e.g. after the view is recreated, does not append to old
            // entries.
            musicPathList.clear()
            // index counts source paths, including ones later dropped for being empty; with
            // nativeAdCount 5, a marker goes in before source entries 5, 10 and so on, and never
            // before entry 0.
            musicHelper.getMusic().forEachIndexed { index, path ->
                // Insert an ad placeholder after every nativeAdCount entries
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0)
                    musicPathList.add(Constants.HERE_IS_AD)

                // File.length() is 0 for empty and for missing files, so both are left out.
                if (File(path).length() > 0)
                    musicPathList.add(path)
            }
            // The nested launch inherits the view scope, and the adapter is only touched on the
            // main thread.
            launch(Dispatchers.Main) {
                musicAdapter.submitList(musicPathList)
            }
        }
    }

    private fun fillData() {
        // The adapter is attached right away; rows appear once the loading coroutine submits the
        // list.
        requireView().findViewById<RecyclerView>(R.id.recyclerMusic).adapter = musicAdapter
    }

    private fun showMoreOptionDialog(path: String) {
        val videoMoreOptionDialog = VideoMoreOptionDialog();
        val bundle = Bundle()
        bundle.putString("path", path)
        // The video options dialog is reused here with its private-folder entry turned off; its
        // actions come back through myFilesActionListener.
        bundle.putBoolean("show_private_folder_menu", false)
        videoMoreOptionDialog.arguments = bundle
        videoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        videoMoreOptionDialog.show(childFragmentManager, videoMoreOptionDialog::class.java.simpleName)
    }

    private fun setListener() {
    }


    /**
     * A property initializer, so it exists from construction and is already set when initControls
     * hands it to MusicAdapter.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onShare(videoPath: String) {
            // Shares the file as a content URI from the FileProvider registered under this
            // authority, not as a raw file path.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.alnoren.primebrowser.fileprovider", File(videoPath)
            )
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_SUBJECT, "audios")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "audio/*"
            startActivity(Intent.createChooser(intent, "Share With"))
        }

        override fun onRename(videoPath: String) {
            val renameDialog = RenameDialog()
            renameDialog.onRenameOk = (object : RenameDialog.OnRenameOk {
                override fun onNewName(newName: String) {
                    // Taken before renaming so the new path replaces the old one at the same spot;
                    // e.g. in [a, AD, b], renaming b updates index 2.
                    val oldPositionIndex = musicPathList.indexOf(videoPath)

                    val oldFile = File(videoPath)
                    // The typed name keeps the old extension and folder: renaming /music/song.mp3
                    // to tune gives /music/tune.mp3.
                    val newFile = File(oldFile.parent, newName + "." + oldFile.extension)
                    // renameTo would replace a file that already has the new name, so an existing
                    // target is refused first.
                    if (!newFile.exists() && oldFile.renameTo(newFile)) {
                        Toast.makeText(renameDialog.requireContext(), R.string.music_rename_success, Toast.LENGTH_SHORT).show()
                        musicPathList.removeAt(oldPositionIndex)
                        musicPathList.add(oldPositionIndex, newFile.path)
                        musicAdapter.submitList(musicPathList)
                        // Drops the MediaStore row for the old path, then scanFile below indexes
                        // the file under its new path.
                        renameDialog.requireContext().contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?", arrayOf(oldFile.absolutePath)
                        )
                        MediaScannerConnection.scanFile(
                            renameDialog.requireContext(),
                            arrayOf(newFile.absolutePath),
                            arrayOf("audio/*"), null
                        )
                    } else {
                        // An existing target or any failed renameTo shows this message.
                        Toast.makeText(renameDialog.requireContext(), R.string.file_alread_exits,Toast.LENGTH_SHORT).show()
                    }
                }

            })
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            renameDialog.arguments = bundle
            renameDialog.show(childFragmentManager, renameDialog::class.java.simpleName)
        }

        override fun onDelete(videoPath: String) {
            val confirmDeleteDialog = ConfirmDeleteDialog()
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            confirmDeleteDialog.arguments = bundle
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // Removes the path from the list and its MediaStore row by DATA match; no
                    // File.delete call is made here.
                    val oldPositionIndex = musicPathList.indexOf(videoPath)
                    musicPathList.removeAt(oldPositionIndex)
                    musicAdapter.submitList(musicPathList)
                    confirmDeleteDialog.requireContext().contentResolver.delete(
                        MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?", arrayOf(videoPath)
                    )
                }

            })
            confirmDeleteDialog.show(
                childFragmentManager,
                confirmDeleteDialog::class.java.simpleName
            )
        }

        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            // The player dialog opens from the callback given to showInterstitialAd, so it shows
            // when the ad step calls back.
            AdManger.getInstance().showInterstitialAd(requireContext()){
                val audioPlayingDialog = AudioPlayingDialog()
                val bundle = Bundle()
                bundle.putString("audio_path", videoPath)
                audioPlayingDialog.arguments = bundle
                audioPlayingDialog.show(childFragmentManager, audioPlayingDialog.javaClass.simpleName)
            }

        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(videoPath)
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onDownload(videoPath: String) {
        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        override fun onSelectionChange() {

        }

        override fun onLongPress() {

        }

    }
}

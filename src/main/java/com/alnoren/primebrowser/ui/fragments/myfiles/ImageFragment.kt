/*
 * Shows the device's images in a paged grid with ad placeholders and, on a second flipper page,
 * grouped by parent folder, and handles the actions on each image. onViewCreated sets up the views
 * and buttons. getImages then loads every path in the background, splits the paths into chunks of
 * 15 and fills the folder adapter, and the first chunk goes into the grid on the main thread. The
 * scroll listener adds one chunk at a time as the user drags near the end. Move, rename and delete
 * each edit the loaded list, the full list, the chunks and the folder grouping together, then
 * update MediaStore.
 */
package com.alnoren.primebrowser.ui.fragments.myfiles

import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaScannerConnection
import android.content.Intent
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.ImageAdapter
import com.alnoren.primebrowser.adapters.myfiles.ImageFolderAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.RenameDialog
import com.alnoren.primebrowser.dialogs.VideoMoreOptionDialog
import com.alnoren.primebrowser.helpers.ImageHelper
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment built on fragment_image that is its own click listener for the two tab buttons. Image
 * actions arrive through myFilesActionListener, which both adapters and the more-options dialog
 * share.
 */
class ImageFragment : Fragment(R.layout.fragment_image), View.OnClickListener {

    /**
     * Number of 15-path chunks already added to currentImageList, which is also the index of the
     * next chunk to load; imagePage * 15 is the index in imagePathList of the first path not yet
     * shown.
     */
    private var imagePage = 0

    /**
     * Set when a touch drag begins and cleared after a page loads, so each page needs a fresh drag
     * instead of loading on every onScrolled call.
     */
    private var isImageScrolling = false
    private var isImageLoading = false
    /**
     * Set once getNextImagePage finds no chunk left, after which the scroll listener stops paging.
     */
    private var isImageLastPage = false

    /**
     * Every image path from ImageHelper, in its order; the chunks and the folder grouping are
     * rebuilt from it after each change.
     */
    private var imagePathList = mutableListOf<String>()
    /**
     * Distinct parent folders of imagePathList in order of first appearance, since groupBy keeps
     * its keys in that order.
     */
    private var imageFolderList = mutableListOf<String>()
    /**
     * Paths of the loaded pages only, without ad placeholders; the grid's list is built from it by
     * inserting ads.
     */
    private var currentImageList = mutableListOf<String>()

    // Chunked Data
    private var imagePathListChunked: List<List<String>>? = null

    private lateinit var recyclerImage: RecyclerView
    private lateinit var recylerFolderImage: RecyclerView

    private lateinit var imageAdapter: ImageAdapter
    private lateinit var imageFolderAdapterDropDown: ImageFolderAdapter

    /**
     * Created through the repository factory on first access; here it only stores the record
     * written after a move to the private folder.
     */
    private val privateFolderViewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }

    private lateinit var sharedPrefHelper: SharedPrefHelper

    /**
     * Order matters: initControls finds the views and sets the adapters before setListener and
     * getImages use them, and fillData attaches the scroll listener that loads every page after
     * the first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        setListener()
        getImages()
        fillData()
    }

    /**
     * Matches the clicked view by identity against the two buttons, looked up again on each click;
     * any other view does nothing.
     */
    override fun onClick(view: View?) = when (view) {
        requireView().findViewById<Button>(R.id.btnPhoto) -> {
            showImages()
        }
        requireView().findViewById<Button>(R.id.btnAlbum) -> {
            showImageFolders()
        }
        else -> {
        }
    }

    /**
     * Creates both adapters with the shared action listener. The folder adapter starts empty and
     * receives its data from getImages through setValue.
     */
    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        imageAdapter = ImageAdapter(requireContext(), myFilesActionListener)

        imageFolderAdapterDropDown = ImageFolderAdapter(
            requireContext(),
            mutableListOf(),
            mapOf(),
            mutableListOf(),
            myFilesActionListener
        )

        recyclerImage = requireView().findViewById(R.id.recycler_image)
        recylerFolderImage = requireView().findViewById(R.id.recyler_folder_image)

        recyclerImage.adapter = imageAdapter
        recylerFolderImage.adapter = imageFolderAdapterDropDown
    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnPhoto).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAlbum).setOnClickListener(this)
    }

    /**
     * Resets paging and the lists, then loads paths off the main thread. Adapters are only touched
     * inside the Main launch. Both launches belong to the view, so leaving the screen cancels them.
     */
    private fun getImages() {
        imagePage = 0
        imageFolderList.clear()
        imagePathList.clear()
        currentImageList.clear()
        val imageHelper = ImageHelper(requireContext())
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // The list is replaced, then split into pages of 15: for 40 paths the chunks hold 15,
            // 15 and 10.
            imagePathList = imageHelper.getImages().toMutableList()
            imagePathListChunked = imagePathList.chunked(15)
            val expandList = mutableListOf<Boolean>()
            // Groups the paths by parent folder. Each key gets one false entry in expandList, so
            // expandList and imageFolderList line up index for index.
            val imageFolderListMap = imagePathList.groupBy {
                File(it).parent
            }

            imageFolderListMap.forEach {
                expandList.add(false)
                imageFolderList.add(it.key)
            }
            // Nested inside the outer launch, so it runs only after the chunks and folder list
            // exist, which getNextImagePage depends on.
            launch(Dispatchers.Main) {
                getNextImagePage()
                imageFolderAdapterDropDown.setValue(
                    imageFolderList,
                    imagePathList.groupBy { File(it).parent },
                    expandList
                )
            }
        }
    }

    /**
     * Opens on the photo tab; the scroll listener handles all paging after the first page that
     * getImages loads.
     */
    private fun fillData() {
        showImages()
        requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage).displayedChild = 0
        recyclerImage.addOnScrollListener(imageScrollListener)
    }

    /**
     * Highlights the album button with the primary color, turns the photo button white and flips
     * to child 1, the folder list.
     */
    private fun showImageFolders() {
        requireView().findViewById<Button>(R.id.btnPhoto).backgroundTintList =
            ColorStateList.valueOf(Color.WHITE)
        requireView().findViewById<Button>(R.id.btnAlbum).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorPrimary
                )
            )
        requireView().findViewById<Button>(R.id.btnAlbum).setTextColor(Color.WHITE)
        requireView().findViewById<Button>(R.id.btnPhoto).setTextColor(Color.BLACK)
        requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage).displayedChild = 1
    }

    /**
     * The reverse of showImageFolders: the photo button is highlighted and the flipper shows child
     * 0, the image grid.
     */
    private fun showImages() {
        requireView().findViewById<Button>(R.id.btnPhoto).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorPrimary
                )
            )
        requireView().findViewById<Button>(R.id.btnAlbum).backgroundTintList =
            ColorStateList.valueOf(Color.WHITE)
        requireView().findViewById<Button>(R.id.btnAlbum).setTextColor(Color.BLACK)
        requireView().findViewById<Button>(R.id.btnPhoto).setTextColor(Color.WHITE)
        requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage).displayedChild = 0
    }

    /**
     * Adds the next chunk, then rebuilds the whole grid list from currentImageList, so ad
     * positions are counted over all loaded images and not per page. For 40 paths, calls one to
     * three add 15, 15 and 10 images, and the fourth only sets isImageLastPage.
     */
    private fun getNextImagePage() {
        if (imagePage >= imagePathListChunked!!.size) {
            isImageLastPage = true
            return
        }

        currentImageList.addAll(imagePathListChunked!![imagePage])

        // Insert an ad placeholder every nativeAdCount images; placeholders span the full row
        val listWithAds = mutableListOf<String>()
        currentImageList.forEachIndexed { index, it ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                listWithAds.add(Constants.HERE_IS_AD)
            }
            listWithAds.add(it)
        }

        val glm = recyclerImage.layoutManager as GridLayoutManager
        // The lookup reads this listWithAds, so it is replaced on every rebuild together with the
        // submitted list; an ad takes 3 spans and each image takes 1.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (listWithAds[position] == Constants.HERE_IS_AD) 3 else 1
        }
        imageAdapter.submitList(listWithAds)

        // Advanced only after a chunk was added, so imagePage * 15 remains the first unloaded
        // index.
        imagePage++
    }

    /**
     * Loads the next page when a drag has started and the end of the list has come into view.
     */
    private val imageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val isNotLoadingAndNotLastPage = !isImageLoading && !isImageLastPage
            // True once the visible window reaches the end: with the first visible item at 20, 12
            // visible children and 32 items in total, 20 + 12 = 32 and a page loads.
            val isAtLastItem = firstVisibleItemPosition + visibleItemCount >= totalItemCount
            // findFirstVisibleItemPosition gives -1 when nothing is laid out, and this check
            // excludes that case.
            val isNotAtBeginning = firstVisibleItemPosition >= 0
            // Paging needs at least 10 entries in the grid.
            val isTotalMoreThanVisible = totalItemCount >= 10
            val shouldPaging = isNotLoadingAndNotLastPage
                    && isAtLastItem
                    && isNotAtBeginning
                    && isTotalMoreThanVisible
                    && isImageScrolling
            if (shouldPaging) {
                getNextImagePage()
                // Clearing the flag right away means one drag loads at most one page, even though
                // onScrolled fires many times during it.
                isImageScrolling = false
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // This constant has the value 1, the same value RecyclerView reports for
            // SCROLL_STATE_DRAGGING, so only a finger drag arms paging and a fling or settle does
            // not.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isImageScrolling = true
            }
        }
    }

    /**
     * Shared by both adapters and the more-options dialog; the videoPath parameters carry image
     * paths here. Download, unlock, long press and selection change do nothing in this fragment.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onMoveToPrivateFolder(videoPath: String) {
            val file = File(videoPath)
            // The target inside Constants.PRIVATE_LOCATION is named after the file's name without
            // its extension.
            val moveToPrivateLocation = File(Constants.PRIVATE_LOCATION, file.nameWithoutExtension)
            // A taken name there, which the move would replace, or a failed move (another volume,
            // no private folder) leaves the image where it is, so the lists, MediaStore and the
            // private records stay as they are.
            if (moveToPrivateLocation.exists() || !file.renameTo(moveToPrivateLocation)) {
                Toast.makeText(requireContext(), R.string.file_not_moved_to_private_folder, Toast.LENGTH_SHORT).show()
                return
            }

            // Only an image that is already loaded changes the grid; one not yet paged in is only
            // removed from the full list below.
            val indexOfCurrentImage = currentImageList.indexOf(videoPath)
            if (indexOfCurrentImage != -1) {
                currentImageList.removeAt(indexOfCurrentImage)
                // The first path past the loaded pages moves up into them, so the pages rebuilt
                // below still start where imagePage expects and no image is skipped.
                imagePathList.getOrNull(imagePage * 15)?.let { currentImageList.add(it) }


                // The same ad insertion and span lookup as getNextImagePage, applied to the
                // shortened loaded list.
                val listWithAds = mutableListOf<String>()
                currentImageList.forEachIndexed { index, it ->
                    if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                        listWithAds.add(Constants.HERE_IS_AD)
                    }
                    listWithAds.add(it)
                }
                val glm = recyclerImage.layoutManager as GridLayoutManager
                glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (listWithAds[position] == Constants.HERE_IS_AD) 3 else 1
                }
                imageAdapter.submitList(listWithAds)
            }

            // The path leaves imagePathList only after the refill above, whose index refers to the
            // list before removal. With imagePage 2, index 30 is the first unshown path. After one
            // shown path is removed, the rebuilt chunks 0 and 1 cover exactly the 30 loaded paths
            // and chunk 2 starts with the next one.
            val indexOfImage = imagePathList.indexOf(videoPath)
            imagePathList.removeAt(indexOfImage)
            imagePathListChunked = imagePathList.chunked(15)
            imageFolderList.clear()
            // Folder keys are rebuilt from the remaining paths, so a folder whose last image was
            // moved out no longer appears.
            val imageMap = imagePathList.groupBy { File(it).parent }
            imageMap.forEach {
                imageFolderList.add(it.key)
            }
            imageFolderAdapterDropDown.setValue(imageFolderList, imagePathList.groupBy { File(it).parent })

            // Removes the MediaStore row whose DATA column equals the old path, so media queries
            // stop returning the moved file at its old location.
            requireContext().contentResolver
                .delete(
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.Images.Media.DATA + "=?",
                    arrayOf(videoPath)
                )

            // Stores the new private path, then the original path, with false as the last field.
            val privateFolderEntity =
                PrivateFolder(
                    null,
                    moveToPrivateLocation.path,
                    file.path,
                    false
                )
            privateFolderViewModel.insert(privateFolderEntity)

            Snackbar.make(recyclerImage, R.string.image_moved_to_private_folder, Snackbar.LENGTH_SHORT).show()
        }

        // Shares through a content URI from FileProvider; getUriForFile throws if the authority
        // string does not match a provider declared for the app.
        override fun onShare(videoPath: String) {
            val contentUri = FileProvider.getUriForFile(
                requireContext(),
                "com.alnoren.primebrowser.fileprovider",
                File(videoPath)
            )
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "image")
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "image/*"
            startActivity(Intent.createChooser(shareIntent, "Share With"))
        }

        override fun onDownload(videoPath: String) {
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onLongPress() {
        }

        override fun onSelectionChange() {
        }

        // The callback is set before the dialog is shown, and the dialog receives the current path
        // through the path argument.
        override fun onRename(videoPath: String) {
            val renameDialog = RenameDialog()
            renameDialog.onRenameOk = (object : RenameDialog.OnRenameOk {
                override fun onNewName(newName: String) {
                    // The index is taken before the rename so the loaded entry can be replaced at
                    // the same position.
                    val currentIndex = currentImageList.indexOf(videoPath)
                    val file = File(videoPath)
                    // The extension is kept and only the base name changes: renaming photo.jpg to
                    // trip gives trip.jpg in the same folder.
                    val newFile = File(file.parent, "$newName.${file.extension}")
                    // renameTo would replace a file that already has the new name, so an existing
                    // target is refused first. A refused or failed rename only shows the "already
                    // exists" message and changes nothing.
                    if (!newFile.exists() && file.renameTo(newFile)) {
                        Toast.makeText(
                            renameDialog.requireContext(),
                            R.string.image_rename_succes,
                            Toast.LENGTH_SHORT
                        ).show()
                        if (currentIndex != -1) {
                            currentImageList.removeAt(currentIndex)
                            currentImageList.add(currentIndex, newFile.path)
                            // The grid's list holds the ad placeholders too, and the span lookup
                            // reads that same list, so the path is swapped in it in place.
                            imageAdapter.currentList[imageAdapter.currentList.indexOf(videoPath)] = newFile.path
                            // A full refresh is needed because the list was edited in place
                            // instead of being submitted again.
                            imageAdapter.notifyDataSetChanged()
                        }
                        // The full list is updated even when the image was not loaded yet, and the
                        // path keeps its position, so the chunk boundaries do not shift.
                        val indexInFullList = imagePathList.indexOf(videoPath)
                        imagePathList.removeAt(indexInFullList)
                        imagePathList.add(indexInFullList, newFile.path)
                        imagePathListChunked = imagePathList.chunked(15)
                        imageFolderList.clear()
                        val imageFolderListMap = imagePathList.groupBy { File(it).parent }
                        imageFolderListMap.forEach {
                            imageFolderList.add(it.key)
                        }
                        imageFolderAdapterDropDown.setValue(
                            imageFolderList,
                            imagePathList.groupBy { File(it).parent }
                        )

                        // The row for the old path is removed and the new file is scanned, so
                        // MediaStore lists the image under its new name; the dialog's context is
                        // used because the callback runs from it.
                        renameDialog.requireContext().contentResolver
                            .delete(
                                MediaStore.Files.getContentUri("external"),
                                MediaStore.Images.Media.DATA + "=?",
                                arrayOf(file.absolutePath)
                            )
                        MediaScannerConnection.scanFile(
                            renameDialog.requireContext(),
                            arrayOf(
                                newFile.absolutePath
                            ), arrayOf("image/*"), null
                        )
                    } else {
                        Toast.makeText(
                            renameDialog.requireContext(),
                            R.string.file_alread_exits,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
            val renameFragmentArgs = Bundle()
            renameFragmentArgs.putString("path", videoPath)
            renameDialog.arguments = renameFragmentArgs
            renameDialog.show(childFragmentManager, renameDialog.javaClass.simpleName)
        }

        // The dialog receives the path. okClick runs only on confirmation and updates the lists
        // and MediaStore the same way as a move.
        override fun onDelete(videoPath: String) {
            val confirmDeleteDialog = ConfirmDeleteDialog()
            val confirmDeleteArgs = Bundle()
            confirmDeleteArgs.putString("path", videoPath)
            confirmDeleteDialog.arguments = confirmDeleteArgs
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    val indexOfCurrentImage = currentImageList.indexOf(videoPath)
                    if (indexOfCurrentImage != -1) {
                        currentImageList.removeAt(indexOfCurrentImage)
                        // As in onMoveToPrivateFolder: the next unloaded path fills the gap.
                        imagePathList.getOrNull(imagePage * 15)?.let { currentImageList.add(it) }

                        val listWithAds = mutableListOf<String>()
                        currentImageList.forEachIndexed { index, it ->
                            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                                listWithAds.add(Constants.HERE_IS_AD)
                            }
                            listWithAds.add(it)
                        }
                        // Here as? is used, so if the layout manager is not a grid the span lookup
                        // is skipped but the list is still submitted.
                        val glm = recyclerImage.layoutManager as? GridLayoutManager
                        glm?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int =
                                if (listWithAds[position] == Constants.HERE_IS_AD) 3 else 1
                        }
                        imageAdapter.submitList(listWithAds)
                    }
                    // As in the move, the full list loses the path only after the refill has read
                    // its old index.
                    val indexOfImageInPathList = imagePathList.indexOf(videoPath)
                    imagePathList.removeAt(indexOfImageInPathList)
                    imagePathListChunked = imagePathList.chunked(15)
                    imageFolderList.clear()
                    val map = imagePathList.groupBy {
                        File(it).parent
                    }
                    map.forEach {
                        imageFolderList.add(it.key)
                    }
                    imageFolderAdapterDropDown.setValue(imageFolderList, imagePathList.groupBy { File(it).parent })
                    // Removes the MediaStore row for the path through the dialog's context.
                    confirmDeleteDialog.requireContext().contentResolver
                        .delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.Images.Media.DATA + "=?",
                            arrayOf(videoPath)
                        )
                }

            })
            confirmDeleteDialog.show(childFragmentManager, confirmDeleteDialog.javaClass.simpleName)
        }

        // The viewer opens inside the ad callback, so it appears after the interstitial. It
        // receives the list and position that the adapter passed in, not this fragment's own
        // lists.
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {

            AdManger.getInstance().showInterstitialAd(requireContext()) {

                val imageDialog = ImageDialog()
                val args = Bundle()
                args.putSerializable("image_path_list", videoPathList.toTypedArray())
                args.putSerializable("image_selected_position", position)
                imageDialog.arguments = args
                imageDialog.show(childFragmentManager, imageDialog.javaClass.simpleName)

            }


        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showImageMoreOptionDialog(videoPath)
        }

    }

    /**
     * Passes this fragment's listener so the chosen option reaches the handlers above; the flag
     * asks the dialog to show the private-folder entry.
     */
    private fun showImageMoreOptionDialog(path: String) {
        val videoMoreOptionDialog = VideoMoreOptionDialog()
        val args = Bundle()
        args.putString("path", path)
        args.putBoolean("show_private_folder_menu", true)
        videoMoreOptionDialog.arguments = args
        videoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        videoMoreOptionDialog.show(childFragmentManager, videoMoreOptionDialog.javaClass.simpleName)
    }

    companion object
}

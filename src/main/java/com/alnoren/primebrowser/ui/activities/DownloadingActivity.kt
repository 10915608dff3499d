/*
 * Lists finished downloads from DownloadsViewModel and lets the user open, share, delete, move to
 * the private folder or reopen the source page of each one. The LiveData observer rebuilds
 * downloadsList, the same list instance the DownloadsAdapter was given, so every change to it is
 * followed by notifyDataSetChanged. Row taps reach the MyFilesActionListener object as positions
 * into downloadsList, which also holds ad placeholder rows. The back button closes the screen, and
 * the bottom bar passes target activities to AdManger before closing it. onCreate must build the
 * view models and adapter before subscribeObserver, because the observer uses both.
 */
package com.alnoren.primebrowser.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.DownloadsAdapter
import com.alnoren.primebrowser.ads.AdManger
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.dialogs.AudioPlayingDialog
import com.alnoren.primebrowser.dialogs.DownloadsMoreOptionDialog
import com.alnoren.primebrowser.dialogs.ImageDialog
import com.alnoren.primebrowser.dialogs.VideoPlayerDialog
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.util.Utils
import com.alnoren.primebrowser.viewmodels.DownloadsViewModel
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_downloading.*

import java.io.File

class DownloadingActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var downloadsAdapter: DownloadsAdapter
    private lateinit var privateFolderViewModel: PrivateFolderViewModel
    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var viewModel: DownloadsViewModel
    /**
     * Handed by reference to DownloadsAdapter and never reassigned, so the adapter sees every
     * clear and add. It holds the downloads whose files have content, plus placeholder rows
     * created in subscribeObserver.
     */
    private var downloadsList = mutableListOf<Downloads>()
    /**
     * Only onClick and onMoreClick act. Both use the adapter position as an index into
     * downloadsList, ad rows included.
     */
    private val myFilesActionListenerForDownloaded = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            showClickedMedia(position)
        }

        override fun onRename(videoPath: String) {

        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position)
        }

        override fun onSelectionChange() {}

        override fun onLongPress() {}

        override fun onDelete(videoPath: String) {

        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        override fun onUnlock(videoPath: String) {

        }

        override fun onShare(videoPath: String) {

        }

        override fun onDownload(videoPath: String) {

        }
    }

    companion object {
        /**
         * This is a lateinit static, so reading it before any assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var downloadingActivity: DownloadingActivity
        var isFromHome = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloading)

        // The factories come from RepoProvider. ViewModelProvider returns the same instances to
        // this activity across configuration changes.
        viewModel =
            ViewModelProvider(this, RepoProvider.provideDownloadsViewModelFactory(this))[DownloadsViewModel::class.java]
        privateFolderViewModel =
            ViewModelProvider(this, RepoProvider.providePrivateFolderViewModelFactory(this))[PrivateFolderViewModel::class.java]

        // initControls must run before subscribeObserver: the observer uses sharedPrefHelper and
        // downloadsAdapter, which initControls creates.
        initControls()
        setListener()
        fillData()
        subscribeObserver()
    }

    /**
     * Views are matched by reference. Each bottom-bar branch gives its target Intent to AdManger
     * and then finishes this screen.
     */
    override fun onClick(view: View) {
        when (view) {
            imgBack -> this.finish()

            imgMoreMenu -> showMorePopUpMenu()

            relBottomHome -> {
                AdManger.getInstance().showInterstitialAd(
                    this,
                    Intent(this, MainActivity::class.java)
                )
                finish()
            }

            relBottomMyFiles -> {
                AdManger.getInstance().showInterstitialAd(
                    this,
                    Intent(this, MyFilesActivity::class.java)
                )
                finish()
            }

            relBottomTabs -> {
                AdManger.getInstance().showInterstitialAd(
                    this,
                    Intent(this, TabsActivity::class.java)
                )
                finish()
            }
        }
    }

    private fun initControls() {
        showDownloadingCount()
        sharedPrefHelper = SharedPrefHelper(this)
        // The adapter gets downloadsList itself, not a copy. Mutating that list and calling
        // notifyDataSetChanged is how the rows update.
        downloadsAdapter = DownloadsAdapter(this, downloadsList, myFilesActionListenerForDownloaded)
        recyclerDownloads.adapter = downloadsAdapter
    }

    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgMoreMenu.setOnClickListener(this)

        relBottomHome.setOnClickListener(this)
        relBottomMyFiles.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
    }

    private fun fillData() {

    }

    private fun subscribeObserver() {
        viewModel.downloadsList.observe(this, {

            // Each emission rebuilds the list from scratch, so nothing from an earlier emission is
            // kept.
            downloadsList.clear()

            // The header and its count use the raw emitted size. That size counts entries later
            // hidden for empty files, and it excludes ad rows.
            if (it.isEmpty()) {
                relDownloaded.beGone()
            } else {
                relDownloaded.beVisible()
                lblDownloadedNumber.text = "${it.size}"
            }

            showDownloadingCount()

            // With nativeAdCount 3 and seven items, the list becomes 0,1,2,ad,3,4,5,ad,6. A
            // placeholder is added at its index even if the item there is then dropped.
            it.forEachIndexed { index, downloads ->

                // Insert a native ad slot after every nativeAdCount items
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                    downloadsList.add(Downloads(null, null, null, null, null, null, true))
                }

                // File.length() returns 0 for a missing file as well as an empty one, so both
                // kinds of download are hidden.
                if (File(downloads.downloadLocation).length()>0){
                    downloadsList.add(downloads)
                }
            }

            downloadsAdapter.notifyDataSetChanged()
        })
    }

    private fun showMorePopUpMenu() {
        val menu = PopupMenu(this, imgMoreMenu)
        menu.menuInflater.inflate(R.menu.downloading_toolbar_menu, menu.menu)
        // Returning true marks every menu click as handled, including ids no branch matches.
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_pause_all -> pauseAll()

                    R.id.action_resume_all -> resumeAll()

                    R.id.action_delete_all -> deleteAll()
                }

                return true
            }
        })
        menu.show()
    }

    private fun getNotificationManager(): NotificationManager {
        return this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun pauseAll() {
        Utils.pauseAll()
    }

    private fun resumeAll() {
        // This reads the unfiltered LiveData value, not downloadsList. Entries hidden for having
        // empty files are therefore also passed to Utils.resumeDownload, and a null value resumes
        // nothing.
        viewModel.downloadsList.value.orEmpty().forEach { Utils.resumeDownload(it, this) }
    }

    /**
     * All running downloads are cancelled first. Then each non-ad row currently shown has its
     * file, its MediaStore row (matched on the DATA path) and its database row removed. Entries
     * hidden by the length filter are not touched.
     */
    private fun deleteAll() {
        Utils.runningDownloads.values.forEach { it.cancel() }
        downloadsList.filter { !it.isAd }.forEach { downloads ->
            File(downloads.downloadLocation!!).delete()
            contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Video.Media.DATA + "=?", arrayOf(downloads.downloadLocation))
            viewModel.delete(downloads)
        }
        downloadsList.clear()
        downloadsAdapter.notifyDataSetChanged()
    }

    fun showDownloadingCount() {
    }

    fun showDownloadingBadge() {
    }

    /**
     * The running count lives in the view's tag. The tag's string form must parse as an Int, or
     * toInt throws. A tag of 9 gives 10, shown as "9+", and a tag of -1 gives 0, which hides the
     * label. The new Int is stored back in the tag.
     */
    fun showDownloadedBadge() {
        val count = lblDownloadedCount.tag.toString().toInt() + 1
        lblDownloadedCount.beVisible()

        if (count >= 10) {
            lblDownloadedCount.text = "9+"
        } else if (count == 0) {
            lblDownloadedCount.beGone()
        } else {
            lblDownloadedCount.text = count.toString()
        }

        lblDownloadedCount.tag = count
    }

    fun removeDownloadedBadge() {
        // The tag is reset to 0, so the next showDownloadedBadge shows 1.
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    private fun showMoreOptionDialog(position: Int) {
        val dialog = DownloadsMoreOptionDialog()
        val bundle = Bundle()

        // The row at the tapped position is passed as a Serializable under "download_details",
        // whether it is a download or a placeholder.
        bundle.putSerializable("download_details", downloadsList[position])

        dialog.arguments = bundle

        dialog.onMoreOptionToFragment = (object : DownloadsMoreOptionDialog.MoreOptionToFragment {
            override fun onMoveToPrivateFolder(downloads: Downloads) {
                val file = File(downloads.downloadLocation)

                // The destination keeps the file name but drops its extension. The PrivateFolder
                // row records both the new path and the original one. When that name is taken there
                // or the move fails (e.g. across storage volumes), nothing else changes.
                val dest = File(Constants.PRIVATE_LOCATION, file.nameWithoutExtension)
                if (dest.exists() || !file.renameTo(dest)) {
                    Snackbar.make(dialog.requireView(), R.string.file_not_moved_to_private_folder, Snackbar.LENGTH_SHORT).show()
                    return
                }

                // The entry is found again by downloadLocation rather than by position.
                val entry = downloadsList.firstOrNull { it.downloadLocation == downloads.downloadLocation }

                // The index of the match found by path is used, rather than the dialog's position,
                // to remove the row locally.
                val i = downloadsList.indexOf(entry)

                downloadsList.removeAt(i)
                downloadsAdapter.notifyDataSetChanged()

                // The MediaStore row is matched on the original path, since the file itself now
                // sits at dest.
                val mediaResolver = dialog.requireContext().contentResolver
                val uri = MediaStore.Files.getContentUri("external")
                mediaResolver.delete(
                    uri,
                    MediaStore.Video.Media.DATA + "=?",
                    arrayOf(entry!!.downloadLocation)
                )

                // The last argument is true only when the original extension is exactly "mp4",
                // compared case-sensitively.
                val privateFolder = PrivateFolder(
                    null,
                    dest.path,
                    file.path,
                    file.extension == "mp4"
                )

                privateFolderViewModel.insert(privateFolder)

                Snackbar.make(
                    dialog.requireView(),
                    R.string.file_moved_to_private_folder,
                    Snackbar.LENGTH_SHORT
                ).show()

                // The download row is deleted only after the private-folder row is queued. The
                // resulting LiveData emission rebuilds downloadsList again.
                viewModel.delete(entry)
            }

            override fun onShare(downloads: Downloads) {
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws IllegalArgumentException.
                val contentUri =
                    FileProvider.getUriForFile(
                        dialog.requireContext(),
                        "com.alnoren.primebrowser.fileprovider",
                        File(downloads.downloadLocation)
                    )

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "video")
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                shareIntent.type = "video/*"
                dialog.startActivity(Intent.createChooser(shareIntent, "Share With"))
            }

            override fun onGotoWeb(downloads: Downloads) {
                AdManger.getInstance().showInterstitialAd(dialog.requireContext()) {
                    // Builds a Tabs row from the literal "Homepage" and downloads.downloadFrom,
                    // then has the shared MainActivity instance open it.
                    val tabs = Tabs(
                        null,
                        "Homepage",
                        null,
                        downloads.downloadFrom,
                        false
                    )

                    MainActivity.mainActivity.openInNewTab(tabs)

                    // The downloads screen closes after the page opens in a new tab (the sheet is
                    // gone by now). MainActivity.mainActivity must already be initialised.
                    finish()
                }

            }

            override fun onDelete(downloads: Downloads) {
                // The entry is found by path. The local list updates at once, the MediaStore row
                // and the file are removed, and the database delete triggers a fresh rebuild
                // through the observer.
                val entry = downloadsList.firstOrNull { it.downloadLocation == downloads.downloadLocation }

                val i = downloadsList.indexOf(entry)

                downloadsList.removeAt(i)
                downloadsAdapter.notifyDataSetChanged()

                val mediaResolver = dialog.requireContext().contentResolver
                val uri = MediaStore.Files.getContentUri("external")
                mediaResolver.delete(uri, MediaStore.Video.Media.DATA + "=?", arrayOf(downloads.downloadLocation))
                File(downloads.downloadLocation!!).delete()

                entry?.let { viewModel.delete(it) }
            }
        })
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    /**
     * The handler is picked by substring match on the whole path, not the extension, checked in
     * this order: mp4, images, mp3, apk, then anything else. A path like "/mp4clips/a.png"
     * therefore goes to the video player.
     */
    private fun showClickedMedia(position: Int) {
        val downloads = downloadsList[position]

        if (downloads.downloadLocation!!.contains("mp4")) {
            // The queue is every path in downloadsList containing "mp4". Ad rows drop out because
            // their downloadLocation is null.
            val videoPathsList = downloadsList.filter { it.downloadLocation?.contains("mp4") == true && it.downloadLocation!=null }.map { it.downloadLocation!! }

            val sharedPrefHelper = SharedPrefHelper(this)

            // The position and queue are stored in SharedPrefHelper rather than in dialog
            // arguments. For [a.mp4, ad, b.png, c.mp4], tapping c.mp4 stores position 1 and queue
            // [a.mp4, c.mp4].
            sharedPrefHelper.position = videoPathsList.indexOf(videoPathsList.firstOrNull { it == downloads.downloadLocation })
            sharedPrefHelper.queue = videoPathsList

            AdManger.getInstance()
                .showInterstitialAd(this) {
                    val playerDialog = VideoPlayerDialog()

                    playerDialog.show(supportFragmentManager, playerDialog.javaClass.simpleName)
                }
        } else if (downloads.downloadLocation!!.contains("jpeg") || downloads.downloadLocation!!.contains(
                "png"
            )
            || downloads.downloadLocation!!.contains("gif") || downloads.downloadLocation!!.contains(
                "jpg"
            )
        ) {
            // Collects every image-like path in list order, so the viewer can page through all of
            // them.
            val pathsList: MutableList<String> = ArrayList()

            for (file in downloadsList) {
                if (file.downloadLocation?.contains("jpg") == true
                    || file.downloadLocation?.contains("jpeg") == true
                    || file.downloadLocation?.contains("png") == true
                    || file.downloadLocation?.contains("gif") == true
                ) {
                    if (file.downloadLocation != null) pathsList.add(file.downloadLocation!!)
                }
            }

            val imgPath = pathsList.firstOrNull { it == downloads.downloadLocation }
            // Gives the tapped image's index within pathsList. For [a.jpg, ad, b.mp4, c.png],
            // tapping c.png yields 1.
            val index = pathsList.indexOf(imgPath)

            AdManger.getInstance()
                .showInterstitialAd(this) {
                    val imageDialog = ImageDialog()
                    val bundle = Bundle()

                    bundle.putSerializable("image_path_list", pathsList.toTypedArray())
                    bundle.putSerializable("image_selected_position", index)

                    imageDialog.arguments = bundle

                    imageDialog.show(supportFragmentManager, imageDialog.javaClass.simpleName)
                }
        } else if (downloads.downloadLocation!!.contains("mp3")) {
            AdManger.getInstance()
                .showInterstitialAd(this) {
                    val audioPlayerDialog = AudioPlayingDialog()
                    val bundle = Bundle()

                    // Only the single tapped path is passed, so no playlist is built for audio.
                    bundle.putString("audio_path", downloads.downloadLocation)

                    audioPlayerDialog.arguments = bundle
                    audioPlayerDialog.show(
                        supportFragmentManager,
                        audioPlayerDialog.javaClass.simpleName
                    )
                }
        } else if (downloads.downloadLocation!!.contains("apk")) {
            val promptInstall = Intent(Intent.ACTION_VIEW)

            val file = File(downloads.downloadLocation)
            var downloadedApk: Uri? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                promptInstall.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                downloadedApk = FileProvider.getUriForFile(
                    this,
                    "com.alnoren.primebrowser.fileprovider",
                    file
                )
                promptInstall.setDataAndType(
                    downloadedApk,
                    "application/vnd.android.package-archive"
                )
            } else {
                downloadedApk = Uri.fromFile(file)
                promptInstall.setDataAndType(downloadedApk, "application/vnd.android.package-archive")
            }

            // FLAG_ACTIVITY_NEW_TASK is added on both branches, so the installer starts in its own
            // task.
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this@DownloadingActivity.startActivity(promptInstall)
        } else {
            val file = File(downloads.downloadLocation)

            val mime = MimeTypeMap.getSingleton()
            val ext: String = file.extension
            // The MIME type comes from the extension alone and is null for extensions MimeTypeMap
            // does not know. The intent then carries a null type.
            val type: String? = mime.getMimeTypeFromExtension(ext)

            val contentUri =
                FileProvider.getUriForFile(
                    this,
                    "com.alnoren.primebrowser.fileprovider",
                    file
                )
            val intent = Intent(Intent.ACTION_VIEW, contentUri)
            intent.setDataAndType(contentUri, type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A content URI with a read grant is used here on every API level, and a chooser lets
            // the user pick the app that opens it.
            startActivity(Intent.createChooser(intent, "Open file with"))
        }
    }
}

/*
 * A bottom sheet that shows one pending download, lets the user pick a resolution and rename the
 * file, and then starts the download. The DownloadDetails arrive in the arguments under
 * "download_details". onViewCreated reads them, wires the click listeners and fills the thumbnail,
 * network label, name field and resolution list. A tap on the start row goes through
 * prepareForDownload, which checks the storage permission and the Wi-Fi-only setting, then through
 * startDownload, which may show an ad from MainActivity before running the download. Picks in the
 * resolution list write into downloadDetails, and the download later reads from it.
 */
package com.alnoren.primebrowser.dialogs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.ResolutionAdapter
import com.alnoren.primebrowser.db.DownloadsRepo
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.util.Path
import com.alnoren.primebrowser.util.Utils
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File

/**
 * The sheet is its own click listener, so the close icon and the start row both arrive in onClick
 * below.
 */
class DownloadChooserDialog : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set in initControls. fillData and prepareForDownload read the Wi-Fi-only setting through it,
     * so initControls must run before fillData.
     */
    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * Assigned from the arguments in onViewCreated. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var downloadDetails: DownloadDetails
    /**
     * Built in fillData. The item-click listener only fires from rows this adapter has bound, so
     * it is set by the time a click arrives.
     */
    private lateinit var resolutionAdapter: ResolutionAdapter
    private lateinit var downloadsRepo: DownloadsRepo

    /**
     * Writes the index to both the details and the adapter. The details copy is what the download
     * reads through selectedUrl. The adapter copy only drives the highlight.
     */
    private val onRecyclerItemClick: OnItemClickListener = object : OnItemClickListener {
        override fun onClick(position: Int) {
            downloadDetails.selectedResolution = position
            resolutionAdapter.selectedResolution = position
            // Rebinding every row lets the previously highlighted row drop its highlight as well
            // as the new row gaining it.
            resolutionAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, so the root's layout params are dropped; the sheet's size is
        // set on the window in onActivityCreated instead.
        return inflater.inflate(R.layout.dialog_download_chooser, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing or null argument makes this cast to a non-null type throw. Details and repo
        // are set before the three calls below because fillData reads both downloadDetails and
        // sharedPrefHelper.
        downloadDetails = arguments?.getSerializable("download_details") as DownloadDetails
        downloadsRepo = RepoProvider.provideDownloadsRepo(requireContext())
        initControls()
        setListener()
        fillData()
    }

    /**
     * commitAllowingStateLoss lets the sheet be added even after the host's state was saved. Any
     * exception raised while adding is dropped, and the sheet is then simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ignored: java.lang.Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no dialog or no window, the styling below is skipped and the sheet keeps its
        // default look.
        val window = dialog?.window
        if (window != null) {
            // The transparent background lets the layout's own shape show. The sheet spans the full
            // width with wrapped height.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The clicked view is matched against views looked up by id; a click from any other view does
     * nothing.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<View>(R.id.imgClose)) {
            dismissAllowingStateLoss()
        } else if (view == requireView().findViewById<View>(R.id.relStartDownload)) {
            prepareForDownload()
        }
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
    }

    private fun setListener() {
        requireView().findViewById<View>(R.id.imgClose).setOnClickListener(this)
        requireView().findViewById<View>(R.id.relStartDownload).setOnClickListener(this)
    }

    private fun fillData() {
        setThumbImage()
        // The label shows the same setting that prepareForDownload enforces.
        if (sharedPrefHelper.setting.isDownloadOverWifi) {
            requireView().findViewById<TextView>(R.id.lblDownloadOver).setText(R.string.wifi_only)
        } else {
            requireView().findViewById<TextView>(R.id.lblDownloadOver).setText(R.string.any_network)
        }
        val file = File(downloadDetails.storagePath)
        // Prefills the bare name, so "/d/clip.mp4" shows "clip". startDownload adds the ".mp4"
        // back on.
        requireView().findViewById<EditText>(R.id.txtDownloadFileName).setText(file.nameWithoutExtension)
        // storagePath!! throws if the path is null. The adapter gets the current
        // selectedResolution so its first highlight matches the details.
        resolutionAdapter = ResolutionAdapter(requireContext(), downloadDetails.resolutionList, onRecyclerItemClick, downloadDetails.storagePath!!, downloadDetails.selectedResolution)
        requireView().findViewById<RecyclerView>(R.id.recyclerResolutionList).adapter = resolutionAdapter
    }

    private fun setThumbImage() {
        // Branches match substrings of the whole path, in order, and the first match wins. For
        // example, "/apk/clip.mp4" takes the APK icon, because "apk" is tested before "mp4".
        if (downloadDetails.storagePath!!.contains("apk") || downloadDetails.storagePath!!.contentEquals("xapk")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_apk).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("doc")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_doc).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("mp3")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_music).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("pdf")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_pdf).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("zip")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_zip).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("gif") || downloadDetails.storagePath!!.contains("png") || downloadDetails.storagePath!!.contains("jpg")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The chosen resolution entry itself is handed to Glide, and file_image shows if
            // loading fails. selectedResolution must be a valid index into resolutionList or this
            // throws.
            Glide.with(requireContext()).load(downloadDetails.resolutionList[downloadDetails.selectedResolution]).error(R.drawable.file_image).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        } else if (downloadDetails.storagePath!!.contains("mp4")) {
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_CROP
            // Video uses thumbUrl when present, or else the selected entry's networkPath. Unlike
            // the other branches it crops to fill and leaves the background transparent.
            // file_video shows while loading and on failure.
            Glide.with(requireContext()).load(if (downloadDetails.thumbUrl == null) downloadDetails.resolutionList[downloadDetails.selectedResolution].networkPath else downloadDetails.thumbUrl).placeholder(R.drawable.file_video).error(R.drawable.file_video).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.TRANSPARENT))
        } else {
            // Any path matching none of the substrings gets the generic video icon.
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(requireContext()).load(R.drawable.file_video).into(requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb))
            requireView().findViewById<RoundedImageView>(R.id.imgDownloadThumb).setBackground(ColorDrawable(Color.parseColor("#20000000")))
        }
    }

    private fun prepareForDownload() {
        // Without the permission this only asks for it, with request code 101, and returns.
        // Nothing in this class resumes the download, so the start row must be tapped again after
        // the user grants it.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
        } else if (sharedPrefHelper.setting.isDownloadOverWifi) {
            // In Wi-Fi-only mode with no Wi-Fi, a toast is shown and the sheet stays open.
            if (checkWifiIsConnected()) {
                startDownload()
            } else {
                Toast.makeText(requireContext(), R.string.wi_fi_not_connected, Toast.LENGTH_SHORT).show()
            }
        } else {
            startDownload()
        }
    }

    private fun startDownload() {
        // Wrapped in a lambda so the same steps can run directly or be passed as both ad
        // callbacks.
        val download = {
            val storagePath = downloadDetails.storagePath
            if (storagePath != null) {
                val path = Path(storagePath)
                val file = File(storagePath)
                // The name typed in the sheet keeps the storage path's extension; an empty field
                // falls back to the storage path's name, or a random name when none can be taken.
                val typedName = requireView().findViewById<EditText>(R.id.txtDownloadFileName).text.toString()
                // The typed name keeps the original extension. With path "/d/clip.mp4" and typed
                // "holiday", file.name "clip.mp4" minus the prefix "clip" leaves ".mp4", giving
                // "holiday.mp4". A blank field uses path.filenameOrRandom.
                val fileName = if (typedName.isBlank()) path.filenameOrRandom else typedName + file.name.removePrefix(file.nameWithoutExtension)
                Log.e("download", "url:" + downloadDetails.selectedUrl + " filename:" + fileName)
                // The file is saved under "/PrimeBrowser/".
                Utils.startDownload(downloadDetails.selectedUrl, "/PrimeBrowser/", requireActivity(), fileName, downloadDetails.downloadFrom)
                Toast.makeText(requireContext(), R.string.download_start, Toast.LENGTH_SHORT).show()
                // Dismissing this way avoids an exception if the fragment's state was already
                // saved when the lambda runs.
                dismissAllowingStateLoss()
            }
        }
        val activity = requireActivity()
        val isMainActivity = activity is MainActivity
        Log.e("app-log", "isMainActivity: $isMainActivity")
        // On MainActivity the download is passed as both the second and third arguments of showAd,
        // so it runs from whichever callback fires. requireView inside it needs the sheet's view
        // to still exist at that moment.
        if (isMainActivity) {
            (activity as MainActivity).videoAd.showAd(activity, { download() }, { download() })
        } else {
            download()
        }
    }

    private fun checkWifiIsConnected(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 23 and up read the transport of the active network. Older versions read the type of
        // activeNetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // No active network gives no capabilities, which counts as not connected.
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            return if (networkInfo != null) {
                // Both a Wi-Fi type and a connected state are required. A Wi-Fi network that is
                // still connecting counts as false.
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * Picks a folder by substrings of the storage path. A path with "mp3" gets the audio constant,
     * and "png", "jpg" or "gif" gets the image constant. A null path, a path with "mp4", and
     * anything else get the downloadLocation setting. Since "mp4" is tested first, "a.mp3.mp4"
     * also gets downloadLocation.
     */
    private fun getStoragePath(): String {
        val storagePath = downloadDetails.storagePath
        return if (storagePath == null) {
            sharedPrefHelper.setting.downloadLocation
        } else if (storagePath.contains("mp4") || storagePath.contentEquals("mkv")) {
            sharedPrefHelper.setting.downloadLocation
        } else if (storagePath.contains("mp3")) {
            Constants.AUDIO_DOWNLOAD_LOCATION
        } else if (storagePath.contains("png") || storagePath.contains("jpg") || storagePath.contains("gif")) {
            Constants.IMAGE_DOWNLOAD_LOCATION
        } else {
            sharedPrefHelper.setting.downloadLocation
        }
    }
}

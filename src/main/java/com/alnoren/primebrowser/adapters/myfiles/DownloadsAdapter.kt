/*
 * Shows downloaded files mixed with native ad rows in a RecyclerView and keeps a multi-select
 * state that the listener's owner drives. Each Downloads entry's isAd flag picks the row type: ad
 * rows load an ad into their layout, and file rows show the name, the on-disk size and a thumbnail
 * chosen from the path. The owner sets isSelectionMode and reads selectedDownloadList, while rows
 * add and remove entries and report each change through MyFilesActionListener. Clicks report
 * adapterPosition rather than the entry, so the receiver must index into this same list.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.content.Context
import android.graphics.Color
import android.graphics.Color.parseColor
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView.ScaleType.CENTER_CROP
import android.widget.ImageView.ScaleType.CENTER_INSIDE
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_downloads.view.*

import java.io.File

class DownloadsAdapter(
    private val mContext: Context,
    private val downloadsList: List<Downloads>,
    private val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Nothing in this class sets this flag, and rows read it only while binding, so rows already
     * on screen keep their old buttons until they are rebound.
     */
    var isSelectionMode = false
    var isAllSelected = false
    /**
     * Holds the adapter position of the row whose long press started selection, and stays -1 until
     * then; nothing here resets it.
     */
    var longPressPosition = -1
    /**
     * Membership is tested with contains and remove, so it depends on Downloads equality; add does
     * not check for an existing entry.
     */
    var selectedDownloadList = mutableListOf<Downloads>()
    private val nativeAd = NativeAd(mContext)
    /**
     * The two view type codes are content = 1 and ad = 0. onCreateViewHolder and onBindViewHolder
     * test only against the ad code, so any other value builds a file row.
     */
    private var contentViewHolder = 1
    private var adViewHolder = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return if (viewType == adViewHolder) {
            val view =
                inflater.inflate(R.layout.item_native_ad, parent, false)
            DownloadsAdViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_downloads, null, false)
            DownloadsViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Recomputed from the isAd flag at this position, so it matches the type the holder was
        // created for, provided the list has not changed since.
        val viewType = getItemViewType(position)
        if (viewType == adViewHolder) {
            (holder as DownloadsAdViewHolder).bind()
        } else {
            (holder as DownloadsViewHolder).bind(downloadsList[position])
        }
    }

    /**
     * Ad entries count as items, so a position indexes downloadsList directly with no offset for
     * ads.
     */
    override fun getItemCount() = downloadsList.size
    override fun getItemViewType(position: Int) = if (downloadsList[position].isAd) {
        adViewHolder
    } else {
        contentViewHolder
    }

    inner class DownloadsAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // The cast requires the root of item_native_ad to be a RelativeLayout; otherwise
            // binding throws ClassCastException.
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }

    inner class DownloadsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Assigned first in bind, before setImage reads it.
         */
        private lateinit var downloads: Downloads

        fun bind(downloads: Downloads) {
            this.downloads = downloads
            setImage()
            // Name and size come from the file itself on every bind; File.length returns 0 for a
            // missing file, so a deleted download shows a zero size.
            val file = File(downloads.downloadLocation)
            view.lblDownloadTitle.text = file.name
            view.lblDownloadSize.text = file.length().getReadableSize()
            view.imgDownloadMore.setOnClickListener {
                myFilesActionListener.onMoreClick(adapterPosition, "")
            }
            if (isSelectionMode) {
                view.imgDownloadMore.beGone()
                view.checkboxSelect.beVisible()
            } else {
                view.imgDownloadMore.beVisible()
                view.checkboxSelect.beGone()
            }
            // Holders are recycled, so the check state is reset on every bind from the selection
            // itself, which the long press, select all and each tap keep up to date.
            view.checkboxSelect.isChecked = selectedDownloadList.contains(downloads)
            // Outside selection mode a tap opens the item by position with empty arguments. Inside
            // it, the row toggles its checkbox by hand and updates the selection to match.
            view.setOnClickListener {
                if (!isSelectionMode) {
                    myFilesActionListener.onClick("", mutableListOf(), adapterPosition)
                } else {
                    view.checkboxSelect.isChecked = !view.checkboxSelect.isChecked
                    if (view.checkboxSelect.isChecked) {
                        selectedDownloadList.add(downloads)
                    } else {
                        selectedDownloadList.remove(downloads)
                    }
                    myFilesActionListener.onSelectionChange()
                }
            }
            // A long press outside selection mode records this row and selects it, and the
            // listener can then switch modes. Returning true consumes the event in both modes, so
            // no click follows it.
            view.setOnLongClickListener {
                if (!isSelectionMode) {
                    longPressPosition = adapterPosition
                    selectedDownloadList.add(downloads)
                    myFilesActionListener.onLongPress()
                }
                true
            }
            // The checkbox has already toggled itself when this runs, so it reads the new state.
            // The row click above, by contrast, flips the state first.
            view.checkboxSelect.setOnClickListener {
                if (view.checkboxSelect.isChecked) {
                    selectedDownloadList.add(downloads)
                } else {
                    selectedDownloadList.remove(downloads)
                }
                myFilesActionListener.onSelectionChange()
            }
        }

        // Picks the thumbnail from substrings of the download path
        private fun setImage() {
            // The first substring found anywhere in the full path wins, in the order apk, doc,
            // mp3, pdf, zip, images, mp4. For example, "/d/song.mp3.zip" matches mp3 before zip
            // and shows the music icon.
            if (downloads.downloadLocation!!.contains("apk") || downloads.downloadLocation == "xapk") {
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_apk).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            } else if (downloads.downloadLocation!!.contains("doc")) {
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_doc).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            } else if (downloads.downloadLocation!!.contains("mp3")) {
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_music).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            } else if (downloads.downloadLocation!!.contains("pdf")) {
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_pdf).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            } else if (downloads.downloadLocation!!.contains("zip")) {
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_zip).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            } else if (downloads.downloadLocation!!.contains("gif") || downloads.downloadLocation!!.contains(
                    "png"
                ) || downloads.downloadLocation!!.contains("jpg")
            ) {
                // Image files are loaded as their own thumbnails and fall back to file_image if
                // decoding fails. The background is cleared because the cropped image fills the
                // view.
                view.imgDownload.scaleType = CENTER_CROP
                Glide
                    .with(mContext)
                    .load(downloads.downloadLocation)
                    .error(R.drawable.file_image)
                    .into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(Color.TRANSPARENT)
            } else if (downloads.downloadLocation!!.contains("mp4")) {
                // Glide decodes a frame from the local video file, and file_video is shown while
                // it loads and if decoding fails.
                view.imgDownload.scaleType = CENTER_CROP
                Glide.with(mContext)
                    .load(File(downloads.downloadLocation))
                    .placeholder(R.drawable.file_video)
                    .error(R.drawable.file_video)
                    .into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(Color.TRANSPARENT)
            } else {
                // Any path that matches none of the substrings above also gets the video icon, on
                // the same tinted background as the other icons.
                view.imgDownload.scaleType = CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_video).into(view.imgDownload)
                view.imgDownload.background = ColorDrawable(parseColor("#20000000"))
            }
        }
    }
}

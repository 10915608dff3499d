/*
 * Backs the My files video list with two kinds of row: native ads where an entry equals
 * Constants.HERE_IS_AD, and video rows for every other entry, which is treated as a file path.
 * Thumbnails load through the RequestManager the caller passes in. Each video bind wires a click,
 * a long click and a more-icon handler. All three receive the holder and the path; the long-click
 * and more handlers also receive the File.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.bumptech.glide.RequestManager
import kotlinx.android.synthetic.main.item_playlist_video.view.*
import java.io.File

/**
 * The flat video list of My files; "here_is_ad" entries become native ad rows.
 */
class VideoPlaylistAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener,
    private val requestManager: RequestManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val adViewHolder = 0
    private val contentViewHolder = 1

    /**
     * One NativeAd instance serves every ad row in this list.
     */
    private var nativeAd: NativeAd = NativeAd(mContext)

    /**
     * Declared as a read-only List, so the adapter itself never edits it; submitList swaps in the
     * caller's list.
     */
    var currentList: List<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            VideoPlaylistAdViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)
            )
        } else {
            VideoPlaylistViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_playlist_video, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == adViewHolder) {
            (holder as VideoPlaylistAdViewHolder).bind()
        } else {
            (holder as VideoPlaylistViewHolder).bind(currentList[position])
        }
    }

    override fun getItemCount(): Int = currentList.size

    /**
     * onBindViewHolder calls this same function to choose its cast, so the cast matches the holder
     * that onCreateViewHolder built for that type.
     */
    override fun getItemViewType(position: Int): Int =
        when {
            currentList[position] == Constants.HERE_IS_AD -> adViewHolder
            else -> contentViewHolder
        }

    /**
     * The whole list is replaced and every row is redrawn.
     */
    fun submitList(newList: List<String>) {
        currentList = newList
        notifyDataSetChanged()
    }

    inner class VideoPlaylistViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val adapter: VideoPlaylistAdapter = this@VideoPlaylistAdapter

        fun bind(videoPath: String) {
            val videoFile = File(videoPath)
            // asBitmap makes Glide decode one still frame of the video file, and centerCrop fills
            // the thumbnail view and trims what overflows.
            requestManager.asBitmap().load(videoFile).centerCrop().into(view.imgVideo)
            view.lblVideoTitle.text = videoFile.name
            view.lblVideoSize.text = videoFile.length().getReadableSize()
            view.setOnClickListener(VideoPlaylistClickListener(this, videoPath))
            // The same File object goes to the long-click and more handlers, while the open
            // handler gets only the path.
            view.setOnLongClickListener(VideoPlaylistLongClickListener(videoFile, this, videoPath))
            view.imgVideoMore.setOnClickListener(VideoPlaylistMoreClickListener(videoFile, this, videoPath))
        }
    }

    inner class VideoPlaylistAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // The item_native_ad root must be a RelativeLayout for this cast.
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }
}

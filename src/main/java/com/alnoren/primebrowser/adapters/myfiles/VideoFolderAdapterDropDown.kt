/*
 * Shows a list of video folders, each row holding a nested list of its videos that opens and
 * closes on tap. A folder's paths come from the path-to-videos map and are cut into chunks of 10.
 * The chunks loaded so far are joined with ad markers and passed to the row's child adapter. The
 * parent adapter keeps two pieces of per-position state that binding reads: the expandList flag
 * for open or closed, and the videoExpandedMap chunk counter. A tap on a row resets its counter,
 * flips its flag and rebinds it, while the show-more label appends one more chunk per tap.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import java.util.LinkedHashMap

class VideoFolderAdapterDropDown(
    private val mContext: Context,
    private var videoFolderList: List<String>,
    private var videoFolderWithVideo: Map<String, List<String>>,
    private var expandList: MutableList<Boolean>,
    var videoPlaylistActionListener: MyFilesActionListener
) : RecyclerView.Adapter<VideoFolderAdapterDropDown.ParentViewHolder>() {

    // region Variables
    private val sharedPrefHelper = SharedPrefHelper(mContext)
    private val handler = Handler()
    /**
     * View type the child adapter returns for video rows; it differs from adViewHolder so the two
     * row kinds get their own holders.
     */
    private var contentViewHolder = 1
    /**
     * View type for entries equal to Constants.HERE_IS_AD, which bind a native ad instead of a
     * video.
     */
    private var adViewHolder = 0
    /**
     * Used only so a tap on the last folder can scroll the parent list; it stays null until the
     * adapter is attached.
     */
    private var mParentRecyclerView: RecyclerView? = null
    /**
     * One NativeAd instance serves every ad row of every child list.
     */
    private var nativeAd = NativeAd(mContext)

    // key: parent index
    // value: how many chunks of 10 videos are already loaded for that parent
    private val videoExpandedMap = LinkedHashMap<Int, Int>()

    // endregion

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mParentRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val view =
            LayoutInflater.from(mContext)
                .inflate(R.layout.item_video_folder, parent, false)
        val parentViewHolder = ParentViewHolder(view)

        // Set once per holder, but the position is read at tap time, so a recycled holder acts on
        // the folder it shows at that moment.
        parentViewHolder.view.setOnClickListener {
            val position = parentViewHolder.adapterPosition
            // Resetting to 0 makes the rebind start again from the first chunk, whether the row is
            // opening or closing.
            videoExpandedMap[position] = 0
            handleExpansion(position)
            handleLastPositionScroll(position)
        }
        return parentViewHolder
    }

    override fun getItemCount(): Int {
        return videoFolderList.size
    }

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        setUpChildRecyclerView(holder, position)
    }

    /**
     * notifyItemChanged rebinds only this row, and setUpChildRecyclerView then sets the child list
     * visibility, the arrow and the show-more label from the flipped flag.
     */
    private fun handleExpansion(position: Int) {
        reverseExpandableState(position)
        notifyItemChanged(position)

    }


    /**
     * Flips the flag by removing it and inserting the negated value at the same index, so the list
     * keeps its size and order; expandList must be mutable and have an entry at position.
     */
    private fun reverseExpandableState(position: Int) {
        val isExpandable = !expandList[position]
        expandList.removeAt(position)
        expandList.add(position, isExpandable)
    }

    /**
     * When the bottom folder opens, its child list appears below the visible area, so the parent
     * list scrolls to that row.
     */
    private fun handleLastPositionScroll(position: Int) {
        if (position == videoFolderList.lastIndex) {
            if (mParentRecyclerView != null) {
                mParentRecyclerView!!.smoothScrollToPosition(position)
            }
        }

    }

    fun setValue(
        videoFolderList: List<String>,
        videoFolderWithVideo: Map<String, List<String>>,
        expandList: MutableList<Boolean>
    ) {
        this.videoFolderList = videoFolderList
        this.videoFolderWithVideo = videoFolderWithVideo
        this.expandList = expandList
        // Chunk counters belonged to the old folders at those positions; each folder starts over.
        videoExpandedMap.clear()
        // Rebinds every row, and binding then fills each counter again starting from 0.
        notifyDataSetChanged()
    }

    /**
     * Keeps the current expandList. That list must have at least as many entries as the new folder
     * list, or binding will index past its end. The chunk counters start over, as in the other
     * setValue.
     */
    fun setValue(
        videoFolderList: List<String>,
        videoFolderWithVideo: Map<String, List<String>>
    ) {
        this.videoFolderList = videoFolderList
        this.videoFolderWithVideo = videoFolderWithVideo
        videoExpandedMap.clear()
        notifyDataSetChanged()
    }


    /**
     * Runs on every bind, so it builds a new child adapter and new listeners for the holder each
     * time, replacing those of the folder the holder showed before.
     */
    private fun setUpChildRecyclerView(holder: ParentViewHolder, position: Int) {
        val file = File(videoFolderList[position])
        val videoList = getVideoList(file)

        // Example: 25 videos give chunks of 10, 10 and 5, so once the row is bound its counter
        // ranges from 1 to 3.
        val videoListDataChunked = videoList.chunked(10)
        val currentVideoList = mutableListOf<String>()

        // A folder seen for the first time starts at 0, like a row that was just tapped.
        if (videoExpandedMap[position] == null) {
            videoExpandedMap[position] = 0
        }

        // Starts empty; the list with ad markers is handed over by submitList below. The factory
        // picks the row layout from the view type that getItemViewType returns.
        var childListAdapter =
            ChildListAdapter(emptyList()) { parent, viewType ->
                val holder: RecyclerView.ViewHolder
                if (viewType == adViewHolder) {
                    val view =
                        LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, null, false)
                    holder = ChildAdViewHolder(view)
                } else {
                    val view =
                        LayoutInflater.from(mContext)
                            .inflate(R.layout.item_playlist_video, parent, false)
                    holder = ChildViewHolder(view)
                }
                holder
            }

        val childRecyclerView = holder.view.findViewById<RecyclerView>(R.id.recyclerFolderVideo)
        childRecyclerView.adapter = childListAdapter

        val lblFolderName = holder.view.findViewById<TextView>(R.id.lblFolderName)
        lblFolderName.text = file.name

        val lblFolderContains = holder.view.findViewById<TextView>(R.id.lblFolderContains)
        lblFolderContains.text = "(${videoList.size})"

        // Applies the open or closed state from expandList to the child list and the arrow icon.
        clickEvent(holder.view, position)

        // A counter of 0 and a counter of 1 both show only the first chunk; a higher counter shows
        // that many chunks, starting from the first.
        if (videoExpandedMap[position] == 0) {
            currentVideoList.addAll(videoListDataChunked[0])
        } else {
            for (i in 0 until videoExpandedMap[position]!!) {
                currentVideoList.addAll(videoListDataChunked[i])
            }
        }

        val listWithAds = mutableListOf<String>()
        // An ad marker goes before every video whose index is a nonzero multiple of nativeAdCount.
        // With a count of 3 and five videos, the list is v0, v1, v2, ad, v3, v4.
        currentVideoList.forEachIndexed { index, video ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                listWithAds.add(Constants.HERE_IS_AD)
            }
            listWithAds.add(video)
        }

        childListAdapter.submitList(listWithAds)
        // The first bind moves the counter from 0 to 1. A later rebind shows the counted chunks
        // again and leaves the counter as it is, so it never runs ahead of the shown chunks.
        if (videoExpandedMap[position] == 0) {
            videoExpandedMap[position] = videoExpandedMap[position]!! + 1
        }

        val lblShowMore = holder.view.findViewById<TextView>(R.id.lblShowMore)
        // The label shows only on an open row that still has chunks not yet loaded; with 25 videos
        // it hides once the counter reaches 3.
        if (expandList[position]) {
            if (videoExpandedMap[position] == videoListDataChunked.size) {
                lblShowMore.beGone()
            } else {
                lblShowMore.beVisible()
            }
        } else {
            lblShowMore.beGone()
        }


        // This listener captures currentVideoList, so each tap appends to what the row already
        // shows instead of rebuilding the list from the counter.
        lblShowMore.setOnClickListener {
            if (videoExpandedMap[position]!! == videoListDataChunked.size) {
                lblShowMore.beGone()
            } else {
                lblShowMore.beVisible()

                // The counter equals the number of chunks shown, so it is also the index of the
                // next chunk; with a counter of 1, this adds videos 10 to 19.
                currentVideoList.addAll(videoListDataChunked[videoExpandedMap[position]!!])

                val listWithAds = mutableListOf<String>()
                currentVideoList.forEachIndexed { index, video ->
                    if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                        listWithAds.add(Constants.HERE_IS_AD)
                    }
                    listWithAds.add(video)
                }
                childListAdapter.submitList(listWithAds)
                // Keeps the counter in step with the shown chunks, so a later rebind redraws the
                // same number of chunks.
                videoExpandedMap[position] = videoExpandedMap[position]!! + 1
            }
        }
    }

    /**
     * Looks up the folder's own path in the map and returns a copy of its video list, or an empty
     * list when no key matches.
     */
    private fun getVideoList(parentFile: File): List<String> {
        var videoList: List<String> = emptyList()
        // Each key is compared with File.path, the form File gives the folder string.
        val list = videoFolderWithVideo.filter { it.key == parentFile.path }
        list.values.forEach {
            videoList = it.toMutableList()
        }
        return videoList
    }


    /**
     * Only sets visibility and the arrow icon; the tap handling itself is set up in
     * onCreateViewHolder.
     */
    private fun clickEvent(view: View, position: Int) {
        if (expandList[position]) {
            val rvChild = view.findViewById<RecyclerView>(R.id.recyclerFolderVideo)
            rvChild.visibility = View.VISIBLE
            val arrow = view.findViewById<ImageView>(R.id.imgExpandIcon)
            arrow.setImageResource(R.drawable.ic_up_arrow)
        } else {
            val rvChild = view.findViewById<RecyclerView>(R.id.recyclerFolderVideo)
            rvChild.visibility = View.GONE
            val arrow = view.findViewById<ImageView>(R.id.imgExpandIcon)
            arrow.setImageResource(R.drawable.ic_down_arrow)
        }
    }

    /**
     * Holds the mixed list of video paths and ad markers for one folder. The parent passes in row
     * creation, so both layouts are inflated from the parent's context.
     */
    inner class ChildListAdapter(
        var videoList: List<String>,
        private val onChildRowCreated: (ViewGroup, Int) -> RecyclerView.ViewHolder
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return onChildRowCreated.invoke(parent, viewType)
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == adViewHolder) {
                // The ad holder's root view is passed to NativeAd as a RelativeLayout container.
                nativeAd.loadPrimaryAd((holder as ChildAdViewHolder).view as RelativeLayout)
            } else {
                val view = (holder as ChildViewHolder).view

                val file = File(videoList[position])

                Glide.with(mContext).asBitmap().load(file).centerCrop()
                    .into(view.findViewById<RoundedImageView>(R.id.imgVideo))

                val videoTitle = view.findViewById<TextView>(R.id.lblVideoTitle)
                videoTitle.text = file.name

                val videoSize = view.findViewById<TextView>(R.id.lblVideoSize)
                videoSize.text = file.length().getReadableSize()

                // Here position counts ad markers too, so it indexes the mixed list rather than
                // the plain video list.
                view.findViewById<ImageView>(R.id.imgVideoMore).setOnClickListener {
                    videoPlaylistActionListener.onMoreClick(position, file.path)
                }

                view.setOnClickListener {
                    // The playlist passed on holds only real video paths, so ad markers are
                    // removed and the index is taken in that list. With v0, v1, v2, ad, v3,
                    // tapping v3 sends index 3.
                    val videoPaths = mutableListOf<String>()
                    videoPaths.addAll(videoList)
                    videoPaths.removeAll(videoPaths.filter { it == Constants.HERE_IS_AD }.toSet())

                    val videoPath = file.path

                    videoPlaylistActionListener.onClick(
                        videoPath,
                        videoPaths,
                        videoPaths.indexOf(videoPath)
                    )
                }
                // Returning true marks the long press as handled, so no normal click follows it.
                view.setOnLongClickListener {
                    videoPlaylistActionListener.onMoreClick(position, file.path)
                    true
                }
            }
        }

        /**
         * A row is an ad only when its entry equals the marker string; every other entry is
         * treated as a file path.
         */
        override fun getItemViewType(position: Int): Int {
            return if (videoList[position] == Constants.HERE_IS_AD) {
                adViewHolder
            } else {
                contentViewHolder
            }

        }

        /**
         * Replaces the whole list and redraws all child rows without computing a diff.
         */
        fun submitList(list: List<String>) {
            this.videoList = list
            notifyDataSetChanged()
        }
    }

    /**
     * Binding looks up children by id on this row view each time.
     */
    inner class ParentViewHolder(var view: View) :
        RecyclerView.ViewHolder(view)

    private inner class ChildViewHolder(var view: View) :
        RecyclerView.ViewHolder(view)

    private inner class ChildAdViewHolder(var view: View) :
        RecyclerView.ViewHolder(view)

}

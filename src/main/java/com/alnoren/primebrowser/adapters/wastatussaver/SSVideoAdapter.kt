/*
 * Lists video files given as path strings, each row showing a Glide thumbnail, the file name and a
 * readable size, and passes taps on to MyFilesActionListener. submitList swaps in a whole new list
 * and redraws every row. Selection lives in the adapter's public fields: a long press outside
 * selection mode stores the position, adds the path to selectedVideo and calls onLongPress.
 * isSelectionMode is only read here, so whoever holds the adapter switches modes and redraws rows.
 * In selection mode, taps on a row or its checkbox toggle paths in selectedVideo and report
 * onSelectionChange.
 */
package com.alnoren.primebrowser.adapters.wastatussaver

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_ss_video.view.*

import java.io.File

class SSVideoAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<SSVideoAdapter.SSVideoViewHolder>() {

    /**
     * Replaced, never changed in place, by submitList; it stays empty until the first call, so
     * getItemCount is zero until then.
     */
    private var currentList: List<String> = mutableListOf()
    /**
     * Holds paths, not positions, so a selection still applies after a new list arrives; adding a
     * path twice stores two copies, and remove drops only one.
     */
    var selectedVideo: MutableList<String> = mutableListOf()
    /**
     * Stays -1 until a long press, then holds the adapter position of the pressed row.
     */
    var longPressPosition: Int = -1
    var isSelectionMode: Boolean = false
    var isAllSelected: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SSVideoViewHolder {
        return SSVideoViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_ss_video, null, false)
        )
    }

    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun onBindViewHolder(holder: SSVideoViewHolder, position: Int) {
        val videoPath = currentList[position]
        holder.bind(videoPath)
    }

    fun submitList(newList: List<String>) {
        currentList = newList
        // Every row is redrawn because there is no diffing, and this also reapplies the mode and
        // checkbox state.
        notifyDataSetChanged()
    }

    inner class SSVideoViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(videoPath: String) {
            val file = File(videoPath)

            // file_video shows while the thumbnail loads and also when loading fails.
            Glide.with(mContext).load(file)
                .placeholder(R.drawable.file_video)
                .error(R.drawable.file_video)
                .into(view.imgVideo)

            view.lblVideoTitle.text = file.name
            // length() gives bytes, or zero if the file is missing.
            view.lblVideoSize.text = file.length().getReadableSize()

            //On more click
            view.imgVideoMore.setOnClickListener {
                // adapterPosition is read at click time, so it gives the row's current place; it
                // can be RecyclerView.NO_POSITION (-1) during a removal.
                myFilesActionListener.onMoreClick(adapterPosition, videoPath)
            }

            // Only one of the two controls shows, so the more menu can't be opened while
            // selecting.
            if (isSelectionMode) {
                view.imgVideoMore.beGone()
                view.checkboxSelect.beVisible()
            } else {
                view.imgVideoMore.beVisible()
                view.checkboxSelect.beGone()
            }
            // Holders are recycled, so the checkbox follows selectedVideo on every bind; the long
            // press and select-all fill that list too.
            view.checkboxSelect.isChecked = selectedVideo.contains(videoPath)

            view.setOnClickListener {
                //Open normal mode
                if (!isSelectionMode) {
                    myFilesActionListener.onClick(
                        file.path, arrayListOf(), adapterPosition
                    )
                } else {
                    // Setting isChecked from code doesn't run the checkbox's click listener, so
                    // this branch updates selectedVideo itself.
                    view.checkboxSelect.isChecked = !view.checkboxSelect.isChecked
                    if (view.checkboxSelect.isChecked) {
                        selectedVideo.add(videoPath)
                    } else {
                        selectedVideo.remove(videoPath)
                    }
                    myFilesActionListener.onSelectionChange()
                }

            }

            // In selection mode the press is ignored, but returning true still consumes it, so no
            // click follows.
            view.setOnLongClickListener {
                if (!isSelectionMode) {
                    longPressPosition = adapterPosition
                    selectedVideo.add(videoPath)
                    myFilesActionListener.onLongPress()
                }
                true
            }

            // A click on the checkbox has already toggled it, so the new state is read here rather
            // than flipped again.
            view.checkboxSelect.setOnClickListener {
                if (view.checkboxSelect.isChecked) {
                    selectedVideo.add(videoPath)
                } else {
                    selectedVideo.remove(videoPath)
                }
                myFilesActionListener.onSelectionChange()
            }
        }
    }
}

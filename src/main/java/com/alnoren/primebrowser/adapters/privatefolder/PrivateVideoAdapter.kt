/*
 * Shows hidden videos with a thumbnail, name and size, plus native ad rows for entries flagged
 * isAd, reading straight from the caller's privateFolderList. Selection state lives in this
 * adapter. isSelectionMode picks a checkbox or a more icon for each row, and selectedPrivateFolder
 * holds the chosen entries. getSelectedPrivateFolder returns that same live list, so changes made
 * through it show on the next bind. The setters only record values, so the caller must trigger a
 * redraw. showPrivateVideoPopupMenu offers unlock and delete for the entry last bound.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_private_video.view.*
import java.io.File

/**
 * Lists the hidden videos; entries flagged isAd become native ad rows. privateFolderList is the
 * caller's own list, refilled in place by the caller.
 */
class PrivateVideoAdapter(
    private val mContext: Context,
    val privateFolderList: MutableList<PrivateFolder>,
    val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Plain fields, so the get/set functions below do not clash with generated accessors.
    @JvmField
    var isSelectionMode = false
    /**
     * -1 until a long press is recorded through setLongPressPosition; nothing in this adapter
     * reads it.
     */
    @JvmField
    var longPressPosition = -1
    @JvmField
    val selectedPrivateFolder = mutableListOf<PrivateFolder>()
    @JvmField
    var isAllSelected = false
    private val nativeAd = NativeAd(mContext)
    private val contentViewHolder = 1
    private val adViewHolder = 0

    /**
     * Returns the live list, not a copy; clearing it and rebinding unchecks every row.
     */
    fun getSelectedPrivateFolder(): MutableList<PrivateFolder> = selectedPrivateFolder

    fun setSelectionMode(selectionMode: Boolean) {
        isSelectionMode = selectionMode
    }

    fun setLongPressPosition(position: Int) {
        longPressPosition = position
    }

    /**
     * Only stored; checkboxes follow selectedPrivateFolder, so rows show as checked only once that
     * list is filled.
     */
    fun setAllSelected(allSelected: Boolean) {
        isAllSelected = allSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        return if (viewType == adViewHolder) {
            PrivateVideoAdViewHolder(inflater.inflate(R.layout.item_native_ad, parent, false))
        } else {
            PrivateVideoViewHolder(inflater.inflate(R.layout.item_private_video, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == adViewHolder) {
            (holder as PrivateVideoAdViewHolder).bind()
        } else {
            (holder as PrivateVideoViewHolder).bind(privateFolderList[position])
        }
    }

    override fun getItemCount() = privateFolderList.size

    /**
     * The isAd flag on each entry, not a marker path, picks the row type; onBindViewHolder calls
     * this again to choose its cast.
     */
    override fun getItemViewType(position: Int) =
        if (privateFolderList[position].isAd) adViewHolder else contentViewHolder

    inner class PrivateVideoAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // The root of item_native_ad must be a RelativeLayout for this cast.
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }

    inner class PrivateVideoViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val adapter: PrivateVideoAdapter = this@PrivateVideoAdapter
        private lateinit var privateFolder: PrivateFolder

        fun bind(privateFolder: PrivateFolder) {
            // Kept for showPrivateVideoPopupMenu, which reads it later; that call throws if no
            // bind has run yet, because the field is lateinit.
            this.privateFolder = privateFolder
            val videoFile = File(privateFolder.storeTo ?: "")
            // asBitmap makes Glide decode a still frame from the video file to use as the
            // thumbnail.
            Glide.with(mContext).asBitmap().load(videoFile).centerCrop().into(view.imgVideo)
            view.lblVideoTitle.text = videoFile.name
            // The length is read on every bind and is 0 for a file that does not exist;
            // getReadableSize formats whatever it gets.
            view.lblVideoSize.text = videoFile.length().getReadableSize()
            // Both views are set in each branch, so a holder reused after a mode change never
            // shows both controls or neither.
            if (isSelectionMode) {
                view.imgVideoMore.beGone()
                view.checkboxSelect.beVisible()
            } else {
                view.imgVideoMore.beVisible()
                view.checkboxSelect.beGone()
            }
            // Holders are recycled, so the check state is set again on every bind.
            view.checkboxSelect.isChecked = selectedPrivateFolder.contains(privateFolder)
            // New handlers on each bind carry this holder and the current entry, so a recycled row
            // acts on what it now shows.
            view.setOnClickListener(PrivateVideoOpenClickListener(view, videoFile, this, privateFolder))
            view.setOnLongClickListener(PrivateVideoLongClickListener(this, privateFolder))
            view.checkboxSelect.setOnClickListener(PrivateVideoSelectClickListener(view, this, privateFolder))
            view.imgVideoMore.setOnClickListener(PrivateVideoMenuClickListener(this, privateFolder))
        }

        /**
         * Unlock and Delete both hand the hidden copy's path (storeTo) to the listener.
         */
        fun showPrivateVideoPopupMenu() {
            val popupMenu = PopupMenu(mContext, view.imgVideoMore)
            popupMenu.menuInflater.inflate(R.menu.private_file_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_unlock -> myFilesActionListener.onUnlock(privateFolder.storeTo ?: "")
                    R.id.action_delete -> myFilesActionListener.onDelete(privateFolder.storeTo ?: "")
                }
                // Every menu click counts as handled.
                return@setOnMenuItemClickListener true
            }
            popupMenu.show()
        }
    }
}

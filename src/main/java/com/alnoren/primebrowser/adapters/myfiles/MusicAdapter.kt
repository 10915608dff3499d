/*
 * Lists audio file paths for My files and mixes in native ad rows wherever an entry equals
 * Constants.HERE_IS_AD. getItemViewType reads currentList to pick the view type, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder casts the holder back using
 * the same test, so each view type always pairs with its holder class. Row taps and the more icon
 * go to MusicClickListener and MusicMoreClickListener, which receive the holder and the path.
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
import kotlinx.android.synthetic.main.item_music.view.*
import java.io.File

class MusicAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the view type ids: getItemViewType returns one of the two and onCreateViewHolder
     * branches on it.
     */
    private val adViewHolder = 0
    private val contentViewHolder = 1

    /**
     * One NativeAd instance serves every ad row in this list.
     */
    private var nativeAd: NativeAd = NativeAd(mContext)

    /**
     * Starts empty, so nothing shows before the first submitList; later changes made to the
     * caller's list object show after the next notify.
     */
    var currentList: MutableList<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            MusicAdViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)
            )
        } else {
            MusicViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == adViewHolder) {
            (holder as MusicAdViewHolder).bind()
        } else {
            (holder as MusicViewHolder).bind(currentList[position])
        }
    }

    override fun getItemCount(): Int = currentList.size

    override fun getItemViewType(position: Int): Int =
        when {
            // An entry equal to "here_is_ad" marks an ad slot; every other entry is an audio path.
            currentList[position] == Constants.HERE_IS_AD -> adViewHolder
            else -> contentViewHolder
        }

    /**
     * Keeps the caller's list object itself and redraws every row, so resubmitting the same,
     * changed list also shows the change.
     */
    fun submitList(newList: MutableList<String>) {
        currentList = newList
        notifyDataSetChanged()
    }

    inner class MusicViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gives code that holds this holder, such as the click listeners built in bind, a way to
         * reach the outer adapter and its myFilesActionListener.
         */
        val adapter: MusicAdapter = this@MusicAdapter

        /**
         * Name and size are read from the file at bind time; a missing file reports length 0, and
         * getReadableSize formats that value.
         */
        fun bind(musicPath: String) {
            val file = File(musicPath)
            view.lblMusicTitle.text = file.name
            view.lblMusicSize.text = file.length().getReadableSize()
            view.setOnClickListener(MusicClickListener(this, musicPath))
            view.imgMusicMore.setOnClickListener(MusicMoreClickListener(this, musicPath))
        }
    }

    inner class MusicAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // The item_native_ad root must be a RelativeLayout for this cast.
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }
}

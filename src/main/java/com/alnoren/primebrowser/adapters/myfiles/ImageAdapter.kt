/*
 * Shows image files by path in a RecyclerView and renders each entry equal to Constants.HERE_IS_AD
 * as a native ad row instead. A new list set through submitList redraws everything. A tap gives
 * the listener the paths with ad markers removed, plus the tapped path's index in that filtered
 * list. A long press gives the raw adapter position and the path.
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
import com.alnoren.primebrowser.application.GlideApp
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.item_images.view.*
import java.io.File

class ImageAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val adViewHolder = 0
    private val contentViewHolder = 1


    /**
     * One ad loader serves every ad row, and each bind of an ad row calls it again.
     */
    private var nativeAd: NativeAd = NativeAd(mContext)

    /**
     * Replace this list through submitList so the view is told to redraw; it may mix paths and ad
     * markers.
     */
    var currentList: MutableList<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            ImageAdViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)
            )
        } else {
            ImageViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_images, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == adViewHolder) {
            (holder as ImageAdViewHolder).bind()
        } else {
            (holder as ImageViewHolder).bind(currentList[position])
        }
    }

    override fun getItemCount(): Int = currentList.size

    /**
     * The type comes from exact equality with the ad marker, and any other string counts as an
     * image path.
     */
    override fun getItemViewType(position: Int): Int =
        when {
            currentList[position] == Constants.HERE_IS_AD -> adViewHolder
            else -> contentViewHolder
        }

    fun submitList(newList: MutableList<String>) {
        currentList = newList
        notifyDataSetChanged()
    }

    inner class ImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private var imagePath: String? = null
        fun bind(imagePath: String) {
            this.imagePath = imagePath
            val imageFile = File(imagePath)
            // DiskCacheStrategy.ALL caches both the original file data and the centre-cropped
            // result.
            GlideApp.with(mContext)
                .load(imageFile)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view.imgPhotos)

            view.imgPhotos.setOnLongClickListener {
                myFilesActionListener.onMoreClick(adapterPosition, imagePath)
                false
            }

            view.imgPhotos.setOnClickListener {
                // ad placeholders are left out of the list handed to the viewer
                val list = mutableListOf<String>()
                list.addAll(currentList)
                // For example, [a, AD, b] becomes [a, b], and tapping b passes index 1; with
                // duplicate paths, indexOf picks the first one.
                list.removeAll(list.filter { it == Constants.HERE_IS_AD })
                myFilesActionListener.onClick(imagePath, list, list.indexOf(imagePath))
            }
        }
    }

    inner class ImageAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            fun bind() {
                // The ad layout's root must be a RelativeLayout, or this cast fails.
                nativeAd.loadPrimaryAd(view as RelativeLayout)
            }
    }
}

/*
 * Shows image folders as rows that expand into a grid of that folder's images, shown in pages of
 * 20 with native ad slots mixed in. A click on a row flips that row's entry in expandList, resets
 * its page count in imageExpandedMap and rebinds it. Binding builds a new ChildListAdapter from
 * the folder's paths in imageFolderWithImage and shows as many pages as the count says; a "show
 * more" label adds the next page. Both lists and the count map are keyed by row position, so
 * setValue clears the counts whenever the folders change. Taps and long presses on images go to
 * MyFilesActionListener.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.ads.NativeAd
import com.alnoren.primebrowser.extenstions.beGone
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.MyFilesActionListener
import com.alnoren.primebrowser.objects.Constants
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

/**
 * imageFolderList holds folder paths that are looked up as keys in imageFolderWithImage;
 * expandList needs one entry per folder index, because both binding and clicks index into it.
 */
class ImageFolderAdapter(
    private val mContext: Context,
    private var imageFolderList: List<String>,
    private var imageFolderWithImage: Map<String, List<String>>,
    private var expandList: MutableList<Boolean>,
    private var myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<ImageFolderAdapter.ParentViewHolder>() {

    /**
     * View type numbers for the child grids: getItemViewType returns adViewHolder or
     * contentViewHolder, and the holder factory compares against adViewHolder.
     */
    private var adViewHolder = 0
    private var mParentRecyclerView: RecyclerView? = null
    private var handler: Handler = Handler()
    private var contentViewHolder = 1
    private val sharedPrefHelper = SharedPrefHelper(mContext)
    private val nativeAd: NativeAd = NativeAd(mContext)
    /**
     * Row position to the number of 20-image pages already shown; a missing entry or 0 means only
     * the first page will be shown on the next bind.
     */
    private val imageExpandedMap: MutableMap<Int,Int> = mutableMapOf()

    override fun getItemCount(): Int {
        return imageFolderList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val rootView =
            LayoutInflater.from(mContext).inflate(R.layout.item_image_folder, parent, false)
        val parentViewHolder = ParentViewHolder(rootView)
        // The position is read at click time, not when the holder is created, so it follows the
        // row the holder is bound to now.
        parentViewHolder.view.setOnClickListener {
            val position = parentViewHolder.adapterPosition
            // Resetting to 0 means the row shows only its first page again, whether this click
            // expands or collapses it.
            imageExpandedMap[position] = 0

            handleExpansion(position)
            handleLastPositionScroll(position)
        }
        return parentViewHolder
    }

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        setUpChildRecyclerView(holder, position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mParentRecyclerView = recyclerView
    }

    /**
     * Replaces the folders and their expand states together, so expandList must have an entry for
     * each new folder index.
     */
    fun setValue(
        imageFolderList: List<String>,
        imageFolderWithImage: Map<String, List<String>>,
        expandList: MutableList<Boolean>
    ) {
        this.imageFolderList = imageFolderList
        this.imageFolderWithImage = imageFolderWithImage
        this.expandList = expandList
        // Page counts belonged to the old folders at those positions; each folder starts over.
        imageExpandedMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Keeps the current expandList, which must still line up index for index with the new folder
     * list. The page counts start over, as in the other setValue.
     */
    fun setValue(
        imageFolderList: List<String>,
        imageFolderWithImage: Map<String, List<String>>,

    ) {
        this.imageFolderList = imageFolderList
        this.imageFolderWithImage = imageFolderWithImage
        imageExpandedMap.clear()
        notifyDataSetChanged()
    }

    private fun handleExpansion(parentPosition: Int) {
        reverseExpandableState(parentPosition)
        notifyItemChanged(parentPosition)
    }

    /**
     * Removing the entry and inserting the flipped value at the same index keeps the list size and
     * every other index unchanged.
     */
    private fun reverseExpandableState(parentPosition: Int) {
        val state = !expandList[parentPosition]
        expandList.removeAt(parentPosition)
        expandList.add(parentPosition, state)
    }

    /**
     * Only the last row is scrolled, so its grid is brought into view once the row is rebound.
     */
    private fun handleLastPositionScroll(parentPosition: Int) {
        if (parentPosition == imageFolderList.lastIndex) {
            mParentRecyclerView?.smoothScrollToPosition(parentPosition)
        }
    }

    /**
     * Each bind creates a new child adapter, and new click closures that share this call's
     * currentList and paginatedList.
     */
    private fun setUpChildRecyclerView(parentViewHolder: ParentViewHolder, parentPosition: Int) {
        val file = File(imageFolderList[parentPosition])
        val childImageList = getImageList(file)
        // For example, 45 paths give pages of 20, 20 and 5.
        val paginatedList = childImageList.chunked(20)
        val currentList = mutableListOf<String>()
        if (imageExpandedMap[parentPosition] == null) {
            imageExpandedMap[parentPosition] = 0
        }

        // Starts empty; submitList below replaces it with the list that includes the ads.
        val list = mutableListOf<String>()

        // Ad marker entries get the native ad layout; every other entry gets the image cell
        // layout.
        val childListAdapter =
            ChildListAdapter(list) { parent, viewType ->
                if (viewType == adViewHolder) {
                    val adRootView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_native_ad, parent, false)
                    return@ChildListAdapter ChildAdViewHolder(adRootView)
                } else {
                    val rootView: View =
                        LayoutInflater.from(mContext).inflate(R.layout.item_images, parent, false)
                    return@ChildListAdapter ChildViewHolder(
                        rootView
                    )
                }
            }
        parentViewHolder.view.findViewById<RecyclerView>(R.id.recyclerFolderImages).adapter =
            childListAdapter
        parentViewHolder.view.findViewById<TextView>(R.id.lblFolderName).text =
            file.name
        // Shows the folder's total image count, not the number of images shown so far.
        parentViewHolder.view.findViewById<TextView>(R.id.lblFolderContains).text =
            "(${childImageList.size})"

        // A count of 0 only happens right after a header click, a setValue or on first bind, and
        // shows just the first page; otherwise the first N pages are shown again.
        if (imageExpandedMap[parentPosition] == 0) {
            currentList.addAll(paginatedList[0])
        } else {
            // A count of N adds pages 0 to N-1, so a rebind restores what "show more" had added.
            for (index in 0 until imageExpandedMap[parentPosition]!!) {
                currentList.addAll(paginatedList[index])

            }
        }

        // An ad marker goes before each item whose index is a nonzero multiple of nativeAdCount.
        // With nativeAdCount 6 and 20 images, markers go before indices 6, 12 and 18, which gives
        // 23 entries.
        val dataWithNativeAd = mutableListOf<String>()
        for ((index,value) in currentList.withIndex()) {
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index!=0) {
                dataWithNativeAd.add(Constants.HERE_IS_AD)
            }
            dataWithNativeAd.add(value)
        }
        val gridLayoutManager = parentViewHolder.view.findViewById<RecyclerView>(R.id.recyclerFolderImages).layoutManager as GridLayoutManager

        // Ad entries take 3 spans and images take 1. The lookup indexes dataWithNativeAd, so it
        // must match the list passed to submitList.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (dataWithNativeAd[position] == Constants.HERE_IS_AD) {
                    3
                } else {
                    1
                }
            }
        }

        childListAdapter.submitList(dataWithNativeAd)
        // Counts the first page once it is shown, so the next "show more" click reads the
        // following page index. For 45 images in pages of 20, 20 and 5, the first bind shows 20
        // items and leaves the count at 1. A later rebind shows the counted pages again and
        // leaves the count as it is.
        if (imageExpandedMap[parentPosition] == 0){
            imageExpandedMap[parentPosition] = imageExpandedMap[parentPosition]!!+1
        }


        // The label shows only when the row is expanded and some pages are still uncounted. For 45
        // images the count is 1 of 3 pages, so the label shows; for 15 images there is 1 page, so
        // it is hidden.
        if (expandList[parentPosition] && imageExpandedMap[parentPosition]!=paginatedList.size) {
            parentViewHolder.view.findViewById<TextView>(R.id.lblShowMore).beVisible()
        } else {
            parentViewHolder.view.findViewById<TextView>(R.id.lblShowMore).beGone()
        }

        parentViewHolder.view.findViewById<TextView>(R.id.lblShowMore).setOnClickListener {
            // The label is hidden only on the click after the last page has been added. For 45
            // images, clicks add page 1 (count 2), then page 2 (count 3), then the next click
            // hides the label.
            if (imageExpandedMap[parentPosition]!! == paginatedList.size){
                parentViewHolder.view.findViewById<TextView>(R.id.lblShowMore).beGone()
            }else{
                // currentList still holds the pages shown at bind time, so adding the page at
                // index count extends the list instead of replacing it.
                currentList.addAll(paginatedList[imageExpandedMap[parentPosition]!!])

                // The ad markers are rebuilt over the whole longer list, with the same spacing
                // rule as at bind time.
                val expandedDataWithNativeAd = mutableListOf<String>()
                for ((index,value) in currentList.withIndex()) {
                    if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index!=0) {
                        expandedDataWithNativeAd.add(Constants.HERE_IS_AD)
                    }
                    expandedDataWithNativeAd.add(value)
                }

                // The lookup is replaced so it indexes the new list; the old lookup would read the
                // shorter list.
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (expandedDataWithNativeAd[position] == Constants.HERE_IS_AD) {
                            3
                        } else {
                            1
                        }
                    }
                }

                childListAdapter.submitList(expandedDataWithNativeAd)
                imageExpandedMap[parentPosition] = imageExpandedMap[parentPosition]!! + 1
            }
        }
        // Applies the row's expand state to the grid's visibility and the arrow icon.
        clickEvent(parentViewHolder.view, parentPosition)
    }

    /**
     * Finds the map entry whose key equals the folder's path and returns a copy of its paths, or
     * an empty list if no key matches. Map keys are unique, so at most one entry matches.
     */
    private fun getImageList(parentFile: File): List<String> {
        var imagePaths: List<String> = mutableListOf()
        val images = mutableMapOf<String, List<String>>()
        for (it in imageFolderWithImage) {
            if (it.key == parentFile.path) {
                images[it.key] = it.value
            }
        }

        images.values.forEach { imagePaths = it.toMutableList() }

        return imagePaths
    }

    private fun clickEvent(parent: View, position: Int) {
        if (expandList[position]) {
            parent.findViewById<RecyclerView>(R.id.recyclerFolderImages).visibility = View.VISIBLE
            parent.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_up_arrow)
        } else {
            parent.findViewById<RecyclerView>(R.id.recyclerFolderImages).visibility = View.GONE
            parent.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_down_arrow)
        }
    }

    inner class ParentViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    private inner class ChildViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    private inner class ChildAdViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    /**
     * Inner class, so it uses the outer adapter's view type numbers, nativeAd, mContext and
     * listener; view holder creation is handed to the lambda from setUpChildRecyclerView.
     */
    inner class ChildListAdapter(
        private var imageList: List<String>,
        private val onChildRowCreated: (ViewGroup, Int) -> RecyclerView.ViewHolder
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return onChildRowCreated(parent, viewType)
        }

        /**
         * Entries equal to the ad marker are ads, and every other entry is treated as an image
         * path.
         */
        override fun getItemViewType(position: Int): Int {
            return if (imageList[position] == Constants.HERE_IS_AD) {
                adViewHolder
            } else {
                contentViewHolder
            }
        }


        override fun getItemCount(): Int {
            return imageList.size
        }


        /**
         * Replaces the whole list and redraws every cell, with no diffing.
         */
        fun submitList(newList : List<String>){
            imageList = newList
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == adViewHolder) {
                // The ad layout's root view must be a RelativeLayout for this cast to succeed.
                nativeAd.loadPrimaryAd((holder as ChildAdViewHolder).view as RelativeLayout)
            } else {
                val childViewHolder = holder as ChildViewHolder
                val imageFile = File(imageList[position])
                Glide.with(mContext).asBitmap().load(imageFile).centerCrop().into(
                    childViewHolder.view.findViewById<RoundedImageView>(R.id.imgPhotos)
                )

                childViewHolder.view.findViewById<RoundedImageView>(R.id.imgPhotos).setOnLongClickListener {
                    // Passes the position in the list that includes ads, not the image-only index.
                    // Returning false leaves the long press unconsumed.
                    myFilesActionListener.onMoreClick(position,imageFile.path)
                    return@setOnLongClickListener false
                }
                childViewHolder.view.findViewById<RoundedImageView>(R.id.imgPhotos).setOnClickListener {

                    // Ad markers are removed so the index matches the image-only list. With
                    // nativeAdCount 6, the cell at position 7 is the seventh image, and indexOf
                    // returns 6, the first match for that path.
                    val imagesPath = mutableListOf<String>()
                    imagesPath.addAll(imageList)
                    imagesPath.removeAll { s -> s == Constants.HERE_IS_AD }

                    myFilesActionListener.onClick(
                        imageFile.path,
                        imagesPath, imagesPath.indexOf(imageFile.path)
                    )

                }
            }
        }
    }
}

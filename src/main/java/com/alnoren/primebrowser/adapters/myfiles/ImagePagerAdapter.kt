/*
 * Pages through image files shown full size. Each page is inflated fresh in instantiateItem, added
 * to the pager and returned as its own key, then removed in destroyItem. Each page keeps its own
 * pinch-zoom scale, which is lost when the page is destroyed.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.content.Context
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import com.alnoren.primebrowser.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.item_image_details.view.*
import java.io.File
import kotlin.math.max
import kotlin.math.min

class ImagePagerAdapter(
    private val mContext: Context,
    private val imagePathList: MutableList<String>
) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key is the inflated root itself, so this cast and the one in destroyItem both need
        // item_image_details to have a RelativeLayout root.
        return view == `object` as RelativeLayout
    }

    override fun getCount(): Int {
        return imagePathList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(mContext)
        val view = layoutInflater.inflate(
            R.layout.item_image_details, null, false
        )

        var scaleFactor = 1f
        val scaleGestureDetector = ScaleGestureDetector(
            mContext,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector?): Boolean {
                    detector?.let {
                        scaleFactor *= it.scaleFactor
                        // Zoom builds up across gestures and is clamped to 0.1–10; a scale of 8
                        // times a 1.5 gesture gives 12, which is held at 10.
                        scaleFactor = max(0.1f, min(scaleFactor, 10.0f))
                        view.imgImage.scaleX = scaleFactor
                        view.imgImage.scaleY = scaleFactor
                    }
                    return true
                }
            }
        )

        view.imgImage.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            // Returning true claims the touch, so the detector keeps receiving the later events of
            // the gesture.
            true
        }

        // DATA caches only the unmodified file bytes.
        Glide.with(mContext)
            .asBitmap()
            .load(File(imagePathList[position]))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(view.imgImage)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }
}

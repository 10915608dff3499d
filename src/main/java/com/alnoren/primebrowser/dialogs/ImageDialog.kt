/*
 * Shows the image paths passed in the arguments in a swipeable ViewPager, starting at a chosen
 * index. The arrow icons move one page at a time, and a page-change listener turns each arrow off
 * at its end of the list. State set up in onViewCreated (the path list and start index) feeds the
 * adapter in fillData and the bounds check in onPageSelected.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.myfiles.ImagePagerAdapter

class ImageDialog : DialogFragment(), View.OnClickListener {

    /**
     * This is replaced in onViewCreated. It stays empty if "image_path_list" is missing or is not
     * an Array<String>.
     */
    private var imagePathList: MutableList<String> = ArrayList()
    private var selectedImagePosition: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_image, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imagePathList =
            (arguments?.getSerializable("image_path_list") as? Array<String>)?.toMutableList()
                ?: ArrayList()
        // Bundle.getInt returns 0 for an absent key, so the viewer then starts at the first image.
        selectedImagePosition = arguments?.getInt("image_selected_position") ?: 0
        initControls()
        setListener()
        fillData()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<ImageView>(R.id.imgNextImage) -> {
                showNextImage()
            }
            requireView().findViewById<ImageView>(R.id.imgPreviousImage) -> {
                showPreviousImage()
            }
        }
    }

    private fun setListener() {
        requireView().findViewById<ImageView>(R.id.imgNextImage).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgPreviousImage).setOnClickListener(this)
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)
            .addOnPageChangeListener(viewPagerPageChangeListener)
    }

    private fun initControls() {
    }

    private fun fillData() {
        val adapter = ImagePagerAdapter(
            requireContext(),
            imagePathList
        )
        // Keeps two pages on each side of the current one alive, so nearby swipes do not reload
        // their images.
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.offscreenPageLimit = 2
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.adapter = adapter
        // The change listener is already attached in setListener, so any selection other than 0
        // updates the arrows right away. Starting at 0 is no change, so the arrows keep their
        // layout state until the first swipe.
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)
            .setCurrentItem(selectedImagePosition, true)
    }

    private fun showNextImage() {
        // ViewPager clamps the index to the adapter range, so pressing next on the last page stays
        // put; previous does the same at 0.
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.setCurrentItem(
            requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.currentItem + 1
        )
    }

    private fun showPreviousImage() {
        requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.setCurrentItem(
            requireView().findViewById<ViewPager>(R.id.viewPagerImages)!!.currentItem - 1
        )
    }

    private val viewPagerPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            // With 5 images, position 0 disables previous and position 4 disables next. A disabled
            // ImageView delivers no clicks, so onClick is not reached.
            requireView().findViewById<ImageView>(R.id.imgPreviousImage)!!.isEnabled = position != 0
            requireView().findViewById<ImageView>(R.id.imgNextImage)!!.isEnabled =
                position != imagePathList.size - 1
        }

    }
}

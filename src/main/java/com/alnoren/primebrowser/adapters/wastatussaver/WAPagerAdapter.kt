/*
 * Provides the two ViewPager pages, a video list and an image list, and their titles, all created
 * once when the adapter is built. fragmentList and titleList share indices, so position 0 is Video
 * and 1 is Image. getCount comes from fragmentList, so a page added without a title makes
 * getPageTitle throw.
 */
package com.alnoren.primebrowser.adapters.wastatussaver

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alnoren.primebrowser.ui.fragments.wastatussaver.ImageFragment
import com.alnoren.primebrowser.ui.fragments.wastatussaver.VideoFragment

/**
 * With this behavior only the page on screen is resumed, and the other page goes no further than
 * started.
 */
class WAPagerAdapter(private val fragmentManager: FragmentManager): FragmentStatePagerAdapter(fragmentManager,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragmentList = mutableListOf<Fragment>()
    private val titleList = mutableListOf<String>()

    init {
        fragmentList.apply {
            add(VideoFragment())
            add(ImageFragment())
        }
        titleList.apply {
            add("Video")
            add("Image")
        }
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titleList[position]
    }

}

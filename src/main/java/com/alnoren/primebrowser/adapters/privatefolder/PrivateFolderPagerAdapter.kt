/*
 * Feeds a two-page pager: position 0 shows a video fragment and position 1 an image fragment, and
 * both are built once along with the adapter.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.alnoren.primebrowser.ui.fragments.privatefolder.ImageFragment
import com.alnoren.primebrowser.ui.fragments.privatefolder.VideoFragment

class PrivateFolderPagerAdapter(private val fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    private val fragmentList = mutableListOf<Fragment>(
        VideoFragment(),
        ImageFragment()
    )
    /**
     * Kept index-aligned with fragmentList, since getPageTitle looks titles up by the same
     * position.
     */
    private val titleList = mutableListOf(
        "Video",
        "Image"
    )

    override fun getItem(position: Int) = fragmentList[position]

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    override fun getCount() = fragmentList.size

}

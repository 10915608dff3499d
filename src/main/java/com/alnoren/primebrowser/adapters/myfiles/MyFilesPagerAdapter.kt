/*
 * Backs a four-tab pager of Downloads, Video, Image and Music fragments. The fragments are created
 * once in init, and getItem hands back those same instances. Titles come from a parallel list read
 * at the same position, and only the fragment on screen is resumed.
 */
package com.alnoren.primebrowser.adapters.myfiles

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.alnoren.primebrowser.ui.fragments.myfiles.DownloadsFragment
import com.alnoren.primebrowser.ui.fragments.myfiles.ImageFragment
import com.alnoren.primebrowser.ui.fragments.myfiles.MusicFragment
import com.alnoren.primebrowser.ui.fragments.myfiles.VideoFragment

class MyFilesPagerAdapter(
    private val fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Its size sets getCount, so titleList must grow with it or getPageTitle goes out of range.
     */
    private val fragmentList = mutableListOf<Fragment>()
    private val titleList = mutableListOf<String>()

    init {
        fragmentList.run {
            add(DownloadsFragment())
            add(VideoFragment())
            add(ImageFragment())
            add(MusicFragment())
        }

        // Titles match fragments by index: 0 Downloads, 1 Video, 2 Image, 3 Music.
        titleList.run {
            add("Downloads")
            add("Video")
            add("Image")
            add("Music")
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

/*
 * Supplies three intro pages, each a new IntroFragment given its index (0 to 2) through the
 * INTRO_PAGE argument; only the page on screen is resumed.
 */
package com.alnoren.primebrowser.adapters.intro

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.alnoren.primebrowser.objects.Constants
import com.alnoren.primebrowser.ui.fragments.IntroFragment

class IntroPagerAdapter(
    supportFragmentManager: FragmentManager
) : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    override fun getItem(position: Int): Fragment = IntroFragment().apply {
        arguments = Bundle().apply {
            putInt(Constants.INTRO_PAGE, position)
        }
    }

    /**
     * This count is fixed, so getItem only ever sees positions 0 to 2.
     */
    override fun getCount(): Int = 3
}

/*
 * Fades and shifts the labels and image of each intro page as the pager scrolls; only page 0,
 * identified by its view tag, slides its image.
 */
package com.alnoren.primebrowser.adapters.intro

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.riskyCode
import kotlin.math.abs

class IntroPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) = riskyCode {
        // The page's tag must hold an integer string for this parse to succeed.
        val pageFragmentNumber = Integer.parseInt(page.tag.toString())
        val pageWidth = page.width.toFloat()
        // Position is 0 for the centred page and moves toward ±1 one page away; at 0.5 on a
        // 1000-wide page, the labels fade to alpha 0.5, the description moves up 250 and page 0's
        // image shifts by -750.
        val pageWidthTimesPosition = pageWidth * position
        val parallaxEffect = pageWidthTimesPosition / 2

        page.findViewById<View>(R.id.lblPageNumber).apply {
            alpha = 1 - abs(position)
        }

        page.findViewById<View>(R.id.lblDescription).apply {
            translationY = -parallaxEffect
            alpha = 1 - abs(position)
        }

        page.findViewById<View>(R.id.imgIntroImage).apply {
            if (pageFragmentNumber == 0) {
                alpha = 1 - abs(position)
                translationX = -pageWidthTimesPosition * 1.5f
            }
        }
    }
}

/*
 * Opens the download how-to from SettingActivity, then checks that IntroActivity pages forward on
 * Next and finishes on its last page without starting anything else.
 */
package com.alnoren.primebrowser.ui.activities

import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.resetDataLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @After
    fun tearDown() = resetDataLayer()

    @Test
    fun howToDownloadFromSettingsWalksThreePagesThenFinishes() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.relHowToDownload).performClick()
        // The intent that SettingActivity started is taken from its shadow and used to build
        // IntroActivity.
        val intro = Robolectric.buildActivity(IntroActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val next = intro.findViewById<Button>(R.id.btnNext)
        // Two taps move the pager from page 0 to page 2.
        repeat(2) { next.performClick() }
        assertEquals(2, intro.findViewById<ViewPager>(R.id.viewPagerIntro).currentItem)
        // On that page Next finishes the activity instead of paging.
        next.performClick()
        assertTrue(intro.isFinishing)
        assertNull(shadowOf(intro).nextStartedActivity)
    }
}

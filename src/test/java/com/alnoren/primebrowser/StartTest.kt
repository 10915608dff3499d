/*
 * Checks the two start paths. The first test runs splash, intro and main, then relaunches straight
 * to main. The second marks the first run as done, stops the backend and expects main with the
 * default ad setting stored. tearDown starts the backend again before the reset, because
 * TestBackend is one server for the whole JVM and the second test leaves it stopped.
 */
package com.alnoren.primebrowser

import android.view.View
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.ui.activities.IntroActivity
import com.alnoren.primebrowser.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val prefs get() = SharedPrefHelper(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        TestBackend.start()
        resetDataLayer()
    }

    @Test
    fun firstStartShowsTheIntroThenMainAndTheServedAdSettingIsKept() {
        TestBackend.start()
        val intro = follow(launchApp())
        assertTrue(intro is IntroActivity)
        val next = intro.findViewById<View>(R.id.btnNext)
        repeat(2) { next.performClick() }
        // After two clicks nothing has started yet; only the third click opens MainActivity.
        assertEquals(null, shadowOf(intro).nextStartedActivity)
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertEquals(3, prefs.adSetting.data.desiredClick)

        assertTrue(follow(launchApp()) is MainActivity)
    }

    @Test
    fun withoutTheBackendTheDefaultAdSettingIsStoredAndMainIsReached() {
        prefs.isFirstRun = false
        TestBackend.stop()
        assertTrue(follow(launchApp()) is MainActivity)
        assertEquals("0", prefs.adSetting.status)
        assertEquals(5, prefs.adSetting.data.desiredClick)
    }
}

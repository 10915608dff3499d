package com.alnoren.primebrowser.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.waitFor
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashUpdateTest {
    private lateinit var fake: FakeAppUpdateManager

    @Before
    fun setUp() {
        TestBackend.start()
        fake = FakeAppUpdateManager(DownloaderIn.instance)
        DownloaderIn.instance.appUpdateManager = fake
    }

    @After
    fun tearDown() {
        IntroActivity.isFirstRun = false
        TestBackend.restore()
        resetDataLayer()
    }

    @Test
    fun immediateUpdateStartsFlowAndCancelChecksAgain() {
        fake.setUpdateAvailable(2)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("the update flow") { fake.isImmediateFlowVisible }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)

        fake.userRejectsUpdate()
        shadowOf(splash).callOnActivityResult(4363, Activity.RESULT_CANCELED, null)
        waitFor("the update flow again") { fake.isImmediateFlowVisible }
    }

    @Test
    fun noUpdateWithEmptyAdReplyStoresDefaultThenMovesOn() {
        TestBackend.write("get_ads.json", "")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val prefs = SharedPrefHelper(splash)
        waitFor("the ad setting") { prefs.adSetting.data != null }
        assertEquals("0", prefs.adSetting.status)
        assertEquals(5, prefs.adSetting.data.desiredClick)
        var next: Intent? = null
        waitFor("the next screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        assertEquals(IntroActivity::class.java.name, next!!.component?.className)
    }
}

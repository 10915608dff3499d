/*
 * Tests SplashActivity startup with a FakeAppUpdateManager installed on DownloaderIn.instance,
 * covering an immediate update, an empty ad-settings reply, a pause without stop, and a saved
 * language. setUp swaps the fake in before any splash is built, so every update check in a test
 * goes to it. tearDown clears IntroActivity.isFirstRun, restores TestBackend, resets the data
 * layer and puts back the US default locale, all of which outlive a single activity.
 */
package com.alnoren.primebrowser.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.waitFor
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        LocaleList.setDefault(LocaleList(Locale.US))
    }

    @Test
    fun immediateUpdateStartsFlowAndCancelChecksAgain() {
        // The fake reports an update as available, which makes the splash launch the immediate
        // update flow.
        fake.setUpdateAvailable(2)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        waitFor("the update flow") { fake.isImmediateFlowVisible }
        // Even after five seconds the splash starts nothing while the flow is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)
        // The flow's screen covers the splash, which stays for the flow's result.
        controller.pause().stop()
        assertFalse(splash.isFinishing)

        fake.userRejectsUpdate()
        // A cancelled result on the splash's update request code must make it check again and show
        // the flow a second time.
        shadowOf(splash).callOnActivityResult(4363, Activity.RESULT_CANCELED, null)
        waitFor("the update flow again") { fake.isImmediateFlowVisible }
    }

    @Test
    fun noUpdateWithEmptyAdReplyStoresDefaultThenMovesOn() {
        // An empty ad reply must still leave a stored ad setting: status "0" and desiredClick 5.
        TestBackend.write("get_ads.json", "")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val prefs = SharedPrefHelper(splash)
        waitFor("the ad setting") { prefs.adSetting.data != null }
        assertEquals("0", prefs.adSetting.status)
        assertEquals(5, prefs.adSetting.data.desiredClick)
        var next: Intent? = null
        // Each try advances the looper one second and pops any started intent, until the splash
        // moves on; here it goes to the intro.
        waitFor("the next screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        assertEquals(IntroActivity::class.java.name, next!!.component?.className)
    }

    @Test
    fun pauseWithoutStopStillOpensTheNextScreenOnce() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // Reads private fields by reflection so the test can see when the next-screen runnable is
        // queued.
        fun field(name: String) = SplashActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(splash)
        val handler = field("handler") as Handler
        val next = field("nextActivityRunnable") as Runnable
        waitFor("the next screen to be due") { handler.hasCallbacks(next) }
        // Pausing and resuming without a stop must neither cancel the runnable nor queue it twice.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(IntroActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        // A second start would show up here; null proves the next screen opened only once.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun savedLanguageReachesTheSplashResources() {
        val prefs = SharedPrefHelper(DownloaderIn.instance)
        // Saved before the activity exists, so create alone must give the splash German resources.
        prefs.setting = prefs.setting.apply { languageCode = "de" }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals("Abbrechen", splash.getString(android.R.string.cancel))
    }
}

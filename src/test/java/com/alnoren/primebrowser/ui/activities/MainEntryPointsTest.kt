/*
 * Checks MainActivity's start-up paths: links handed in by other apps, the rate-us dialog by open
 * count, and the promotion card driven by the backend's offer file. TestBackend serves files from
 * its data directory. Tests rewrite, delete or stop it to make the reply fail, and the card must
 * then stay hidden. Each test builds its own activities through open, so stored preferences carry
 * over between builds within one test.
 */
package com.alnoren.primebrowser.ui.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.dialogs.RateUsDialog
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.util.Resource
import com.alnoren.primebrowser.viewmodels.AppPromotionViewModel
import com.alnoren.primebrowser.views.BrowserView
import com.alnoren.primebrowser.waitFor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainEntryPointsTest {
    @Before
    fun setUp() {
        TestBackend.start()
        // The permission is granted before any activity is built, so checks made during start-up
        // find it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // Some tests stop the backend, so it is started again before being restored and before the
        // data layer is reset.
        TestBackend.start()
        TestBackend.restore()
        resetDataLayer()
    }

    /**
     * A null intent gives a plain launch, and setup runs the activity through to resumed.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun linkFromAnotherAppOpensTabOnCreateAndOnNewIntent() {
        val controller = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")))
        val browser = controller.get().findViewById<BrowserView>(R.id.webView)
        waitFor("the first link") { browser.url == "https://example.org/b" }
        // newIntent delivers the second link to the same running activity, which must open it as
        // well.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/c")))
        waitFor("the second link") { browser.url == "https://example.org/c" }
    }

    private fun rateDialog(main: MainActivity): RateUsDialog? {
        // The dialog is shown through a fragment commit, so the looper is idled before the lookup;
        // a null result means no dialog is showing.
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag("RateUsDialog") as RateUsDialog?
    }

    @Test
    fun rateUsOnOpensOneToFive() {
        val prefs = SharedPrefHelper(RuntimeEnvironment.getApplication())
        // With the count at one the dialog shows; OK opens the app's store page and the dialog
        // then closes.
        prefs.appOpenCount = 1
        val first = open().get()
        rateDialog(first)!!.requireView().findViewById<View>(R.id.btnOk).performClick()
        assertEquals(Uri.parse("market://details?id=com.alnoren.primebrowser"), shadowOf(first).nextStartedActivity.data)
        waitFor("the dismiss") { rateDialog(first) == null }

        // At five the dialog shows again, and cancel closes it without starting anything.
        prefs.appOpenCount = 5
        val fifth = open().get()
        rateDialog(fifth)!!.requireView().findViewById<View>(R.id.lblCancel).performClick()
        waitFor("the dismiss") { rateDialog(fifth) == null }
        assertNull(shadowOf(fifth).nextStartedActivity)

        // The next open after that shows no dialog.
        assertNull(rateDialog(open().get()))
    }

    @Test
    fun promotionCardShowsAppAndOpensItsUrl() {
        // A real 4×4 PNG is written to disk, so the card's image loader has a file to decode.
        val png = File.createTempFile("promo", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // A status of "1" with data marks an offer to show, and its image field holds the local
        // file's path.
        TestBackend.write("get_offer_list.json",
            """{"status":"1","data":{"image":"${png.path}","appName":"Example Notes","url":"https://example.org/app"}}""")
        val main = open().get()
        val card = main.findViewById<View>(R.id.relPromotion)
        waitFor("the card") { card.visibility == View.VISIBLE }
        assertEquals("Example Notes", main.findViewById<TextView>(R.id.lblPromotionAppName).text.toString())
        // The image loads asynchronously, so it is awaited separately from the name.
        waitFor("the image") { main.findViewById<ImageView>(R.id.imgAppPromotion).drawable != null }
        card.performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/app", view.dataString)
    }

    private fun promotionHidden() {
        val main = open().get()
        // The wait for the view model's Error result ensures the fetch has finished, so the card's
        // GONE state is checked after the failure was handled.
        ViewModelProvider(main).get(AppPromotionViewModel::class.java).appPromotionLive.awaitValue { it is Resource.Error }
        assertEquals(View.GONE, main.findViewById<View>(R.id.relPromotion).visibility)
    }

    @Test
    fun promotionHiddenWithStatusZeroOrBackendDown() {
        // A status of "0" with null data, and then no backend at all, must both leave the card
        // hidden.
        TestBackend.write("get_offer_list.json", """{"status":"0","data":null}""")
        promotionHidden()
        TestBackend.stop()
        promotionHidden()
    }

    @Test
    fun loadingDialogClosesWhenTheAdRequestFails() {
        TestBackend.stop()
        val main = open().get()
        // With the backend down a default ad setting is still stored, and the loading dialog must
        // close rather than wait on the failed request.
        waitFor("the default ad setting") { SharedPrefHelper(main).adSetting.data != null }
        waitFor("the loading dialog to close") { main.supportFragmentManager.findFragmentByTag("LoadingDialog") == null }
    }

    @Test
    fun promotionHiddenOnEmptyReplyOrMissingPage() {
        // An empty body, and then a deleted offer file, must each end in Error with the card
        // hidden.
        TestBackend.write("get_offer_list.json", "")
        promotionHidden()
        File(TestBackend.dataDir, "get_offer_list.json").delete()
        promotionHidden()
    }
}

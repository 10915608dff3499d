/*
 * Drives media detection and downloading in MainActivity against one local HttpServer. The
 * server's single handler routes by path: /files/ gives video bytes, /img/ gives the same bytes
 * typed as JPEG, /dm gives JSON holding only a title, and anything else gives an HTML page with og
 * tags. setUp grants storage permission and points the download location at a Picked folder. Tests
 * then check that detection shows the download button, that the chooser sheet fills in its
 * details, that site helpers scrape pages, and that the final file and Downloads row match what
 * was served.
 */
package com.alnoren.primebrowser.views

import android.Manifest
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.TestBackend
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.webscrappers.AparatHelper
import com.alnoren.primebrowser.helpers.webscrappers.IndiaTodayHelper
import com.alnoren.primebrowser.helpers.webscrappers.InstagramVideoHelper
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.dialogs.DownloadChooserDialog
import com.alnoren.primebrowser.extenstions.getReadableSize
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.objects.ApiCaller
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.ui.activities.MainActivity
import com.alnoren.primebrowser.util.Utils
import com.alnoren.primebrowser.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import com.alnoren.primebrowser.ui.activities.awaitSettledTabs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MediaDownloadTest {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Computed on each use from the bound port, which exists as soon as the server is created.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Served for both videos and images, so every download is compared with this one array.
     */
    private val video = ByteArray(3000) { (it % 7).toByte() }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path follows the external storage directory at the time of use.
     */
    private val picked get() = File(Environment.getExternalStorageDirectory(), "Picked")

    @Before
    fun setUp() {
        TestBackend.start()
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val (type, body) = when {
                path.startsWith("/files/") -> "video/mp4" to video
                path.startsWith("/img/") -> "image/jpeg" to video
                path == "/dm" -> "application/json" to """{"title":"Clip"}""".toByteArray()
                else -> "text/html" to ("<html><head><meta property=\"og:image\" content=\"$base/img/t.jpg\">" +
                    "<meta property=\"og:video:type\" content=\"video/mp4\"><meta property=\"og:video\" content=\"$base/files/kids.mp4\">" +
                    "<meta property=\"og:title\" content=\"Kids clip\"></head></html>").toByteArray()
            }
            ex.responseHeaders.add("Content-Type", type)
            // Only clip.mp4 gets a Content-Disposition filename, which the sheet turns into the
            // name "clip".
            if (path == "/files/clip.mp4") ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"clip.mp4\"")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Granted by default so downloads can proceed; one test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The folder picked in Settings (Download location).
        SharedPrefHelper(app).run { setting = setting.apply { downloadLocation = picked.path } }
    }

    @After
    fun tearDown() {
        server.stop(0)
        resetDataLayer()
    }

    private fun startBrowser(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        awaitSettledTabs(a)
        waitFor("the home tab") { a.findViewById<View>(R.id.scrollView).visibility == View.VISIBLE }
    }

    private fun typeAndGo(activity: MainActivity, text: String) = activity.findViewById<EditText>(R.id.txtUrl).run {
        setText(text)
        onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    /**
     * The WebView is the BrowserView's first child.
     */
    private fun page(activity: MainActivity) = activity.findViewById<BrowserView>(R.id.webView).getChildAt(0) as WebView

    /** Opens a page and lets it load a resource; the download button must show. */
    private fun detect(activity: MainActivity, pageUrl: String, resourceUrl: String) {
        typeAndGo(activity, pageUrl)
        // Robolectric's WebView fetches nothing, so the resource load is reported to the client
        // directly.
        shadowOf(page(activity)).webViewClient.onLoadResource(page(activity), resourceUrl)
        waitFor("the download button") { activity.findViewById<View>(R.id.fabDownload).visibility == View.VISIBLE }
    }

    private fun openSheet(activity: MainActivity): DownloadChooserDialog {
        activity.findViewById<View>(R.id.fabDownload).performClick()
        return sheet(activity)
    }

    /**
     * Waits until the chooser fragment exists and has a view.
     */
    private fun sheet(activity: MainActivity): DownloadChooserDialog {
        var dialog: DownloadChooserDialog? = null
        waitFor("the download sheet") {
            dialog = activity.supportFragmentManager.findFragmentByTag("DownloadChooserDialog") as DownloadChooserDialog?
            dialog?.view != null
        }
        return dialog!!
    }

    private fun nameIn(sheet: DownloadChooserDialog) = sheet.requireView().findViewById<EditText>(R.id.txtDownloadFileName).text.toString()

    /** Starts the download from the sheet and checks the served bytes in the picked folder and the Downloads row. */
    private fun downloadFrom(sheet: DownloadChooserDialog, url: String, fileName: String, page: String) {
        sheet.requireView().findViewById<View>(R.id.relStartDownload).performClick()
        // The start toast shows that all checks passed and the download began.
        waitFor("the download to start") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_start) }
        val row = RepoProvider.provideDownloadsRepo(app).getDownloads().awaitValue { it.any { d -> d.downloadUrl == url } }
            .first { it.downloadUrl == url }
        // The byte comparison below needs the transfer to have ended.
        waitFor("the download to end") { Utils.runningDownloads.isEmpty() }
        val file = File(picked, "PrimeBrowser/$fileName")
        assertEquals(file.path, row.downloadLocation)
        assertEquals(page, row.downloadFrom)
        assertArrayEquals(video, file.readBytes())
    }

    @Test
    fun mediaResourceIsDetectedByContentType() {
        val activity = startBrowser()
        detect(activity, "$base/page", "$base/files/clip.mp4")
        val sheet = openSheet(activity)
        // The detected resource becomes the selected URL, and the thumbnail comes from the page's
        // og:image.
        assertEquals("$base/files/clip.mp4", sheet.downloadDetails.selectedUrl)
        assertEquals("$base/img/t.jpg", sheet.downloadDetails.thumbUrl)
    }

    @Test
    fun downloadListenerReportsByMimetype() {
        val activity = startBrowser()
        typeAndGo(activity, "$base/page")
        // A download reported with a PDF type and a filename shows the button, and the sheet names
        // it "report" without its extension.
        shadowOf(page(activity)).downloadListener.onDownloadStart("$base/doc", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabDownload).visibility)
        assertEquals("report", nameIn(openSheet(activity)))
    }

    @Test
    fun siteHelperScrapesThePage() {
        val activity = startBrowser()
        // The path holds a host name that a site helper matches; that helper scrapes the served
        // page's og:video and og:title.
        detect(activity, "$base/worshiphousekids.com/clip", "$base/worshiphousekids.com/clip")
        val sheet = openSheet(activity)
        assertEquals("Kids clip", nameIn(sheet))
        assertEquals("$base/files/kids.mp4", sheet.downloadDetails.selectedUrl)
    }

    /** Helpers that read the page itself: Aparat names a video .mp4, Instagram's image page gives its og:image, India Today keeps every quality. */
    @Test
    fun pageHelpersKeepTheirMedia() {
        // Serves html at path, calls start with that path plus "x", and waits on an
        // AtomicReference because the callback may arrive on another thread.
        fun parse(path: String, html: String, start: (String, (DownloadDetails?) -> Unit) -> Unit): DownloadDetails {
            server.createContext(path) { ex -> html.toByteArray().let { ex.responseHeaders.add("Content-Type", "text/html"); ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            val got = AtomicReference<DownloadDetails?>()
            start("$base${path}x") { got.set(it) }
            waitFor(path) { got.get() != null }
            return got.get()!!
        }
        val aparat = parse("/aparat.com/v/", "<html><head><meta property=\"og:title\" content=\"Clip\"></head><script>var options = {\"poster\":\"p\",\"multiSRC\":[[],[{\"src\":\"s\",\"label\":\"720p\"}]],\"x\":{\"y\":{}}} ;</script></html>", AparatHelper()::startParse)
        // AparatHelper names the file from og:title plus ".mp4".
        assertEquals("Clip.mp4", File(aparat.storagePath!!).name)
        val insta = parse("/instagram.com/p/", "<html><head><meta name=\"medium\" content=\"image\"><meta property=\"og:image\" content=\"$base/img/i.jpg\"><meta property=\"og:title\" content=\"Pic\"></head></html>", InstagramVideoHelper()::startParse)
        // For a page marked as an image, InstagramVideoHelper selects its og:image.
        assertEquals("$base/img/i.jpg", insta.selectedUrl)
        val india = parse("/x.indiatoday.in/video/", "<html><div id=\"video_0\"><script>jwConfig = {\"file2\":\"v/a_1.mp4\",\"title\":\"T\",\"a\":\"lowest\",\"b\":\"low\",\"c\":\"highest\"};</script></div></html>", IndiaTodayHelper()::startParse)
        // IndiaTodayHelper builds one URL per quality entry by replacing the part after the last
        // underscore with the entry's key: "v/a_1.mp4" with keys a, b, c gives a_a, a_b and a_c.
        assertEquals(listOf("v/a_a.mp4", "v/a_b.mp4", "v/a_c.mp4"), india.resolutionList.map { it.networkPath })
    }

    @Test
    fun videoDataWithoutThumbnailReportsAnError() {
        val error = AtomicReference<String>()
        // The JSON has a title but no thumbnail, so the handler gets the error text.
        ApiCaller.getDailyData("$base/dm") { e, _, _ -> error.set(e) }
        waitFor("the handler") { error.get() != null }
        assertEquals("Could not get data", error.get())
    }

    @Test
    fun sheetShowsDetailsAndDownloads() {
        val activity = startBrowser()
        detect(activity, "$base/page", "$base/files/clip.mp4")
        val sheet = openSheet(activity)
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerResolutionList)
        // The single size row shows the 3000-byte length in readable form once the size has been
        // fetched.
        waitFor("the sizes") { rows.childCount == 1 && rows.getChildAt(0).findViewById<TextView>(R.id.lblSize).text == video.size.getReadableSize() }
        assertEquals("clip", nameIn(sheet))
        assertNotNull(sheet.requireView().findViewById<ImageView>(R.id.imgDownloadThumb).drawable)
        downloadFrom(sheet, "$base/files/clip.mp4", "clip.mp4", "$base/page")
    }

    @Test
    fun noPermissionAsksAndDoesNotDownload() {
        val activity = startBrowser()
        // Denied after startup, so only the click in the sheet meets the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detect(activity, "$base/page", "$base/files/clip.mp4")
        openSheet(activity).requireView().findViewById<View>(R.id.relStartDownload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A permission request and no toast mean the download never started.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun wifiOnlyWithoutWifiDoesNotDownload() {
        val activity = startBrowser()
        val prefs = SharedPrefHelper(app)
        // Set after startup; the sheet reads it when the download is started.
        prefs.setting = prefs.setting.apply { isDownloadOverWifi = true }
        detect(activity, "$base/page", "$base/files/clip.mp4")
        val start = openSheet(activity).requireView().findViewById<View>(R.id.relStartDownload)
        start.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.wi_fi_not_connected), ShadowToast.getTextOfLatestToast())
        // No active network at all is not connected either.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // Resets so the second assertion sees a new toast rather than the first one.
        ShadowToast.reset()
        start.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.wi_fi_not_connected), ShadowToast.getTextOfLatestToast())
        // Neither attempt left a download running.
        assertTrue(Utils.runningDownloads.isEmpty())
    }

    @Test
    fun editedNameIsTheFileName() {
        val activity = startBrowser()
        // A typed direct file URL opens the sheet without any resource detection.
        typeAndGo(activity, "$base/files/clip.mp4")
        val sheet = sheet(activity)
        // The edited name gets the ".mp4" extension, so the file becomes holiday.mp4.
        sheet.requireView().findViewById<EditText>(R.id.txtDownloadFileName).setText("holiday")
        downloadFrom(sheet, "$base/files/clip.mp4", "holiday.mp4", "$base/files/clip.mp4")
    }

    @Test
    fun draggingTheButtonDoesNotOpenTheSheet() {
        val activity = startBrowser()
        detect(activity, "$base/page", "$base/files/clip.mp4")
        val fab = activity.findViewById<View>(R.id.fabDownload)
        waitFor("the button laid out") { fab.width > 0 }
        // The finger stays over the button (it follows the finger) but travels past the touch slop.
        val far = fab.width - 2f
        // Builds one event at x and y = 2 within the button and dispatches it to the button.
        fun touch(action: Int, x: Float) = fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 2f, 0))
        touch(MotionEvent.ACTION_DOWN, 2f); touch(MotionEvent.ACTION_MOVE, far); touch(MotionEvent.ACTION_UP, far)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("DownloadChooserDialog"))
        // A tap with no travel must open the sheet.
        touch(MotionEvent.ACTION_DOWN, 2f); touch(MotionEvent.ACTION_UP, 2f)
        sheet(activity)
    }

    @Test
    fun typedFileUrlOpensTheSheet() {
        val activity = startBrowser()
        typeAndGo(activity, "$base/files/clip.mp4")
        val sheet = sheet(activity)
        assertEquals("$base/files/clip.mp4", sheet.downloadDetails.selectedUrl)
        downloadFrom(sheet, "$base/files/clip.mp4", "clip.mp4", "$base/files/clip.mp4")
    }

    @Test
    fun longPressedImageIsDownloaded() {
        val activity = startBrowser()
        typeAndGo(activity, "$base/page")
        val view = activity.findViewById<BrowserView>(R.id.webView)
        shadowOf(page(activity)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "$base/img/pic.jpg"))
        // Sending a message to the private webViewHandler triggers long-press handling for the
        // hit-test result set above.
        val handler = BrowserView::class.java.getDeclaredField("webViewHandler").apply { isAccessible = true }.get(view) as Handler
        handler.sendMessage(Message.obtain(handler))
        var actions: RecyclerView? = null
        waitFor("the long-press dialog") {
            actions = activity.supportFragmentManager.findFragmentByTag("BrowserViewLongPressDialog")?.view?.findViewById(R.id.recyclerBrowserLongPressAction)
            (actions?.childCount ?: 0) == 5
        }
        actions!!.getChildAt(4).performClick()
        val sheet = sheet(activity)
        val name = File(sheet.downloadDetails.storagePath!!).name
        // The name is generated as "Image_" plus digits plus ".jpg" rather than taken from the
        // URL.
        assertTrue(name, name.matches(Regex("Image_\\d+\\.jpg")))
        downloadFrom(sheet, "$base/img/pic.jpg", name, "$base/img/pic.jpg")
    }
}

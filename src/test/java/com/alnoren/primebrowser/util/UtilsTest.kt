/*
 * Checks Utils.startDownload end to end against a local HttpServer: the served bytes must land
 * under the saved download location, and a Downloads row must record the URL, target path, source
 * page, title and an id. The server binds port 0 so the OS picks a free port, and tearDown stops
 * it and resets the data layer.
 */
package com.alnoren.primebrowser.util

import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.awaitValue
import com.alnoren.primebrowser.resetDataLayer
import com.alnoren.primebrowser.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        server.stop(0)
        resetDataLayer()
    }

    @Test
    fun downloadWritesServedBytesAndRecordsRow() {
        // 100,000 bytes in a repeating pattern, so a truncated or reordered copy fails
        // assertArrayEquals.
        val body = ByteArray(100_000) { (it % 251).toByte() }
        server.createContext("/clip.mp4") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/clip.mp4"
        val app = RuntimeEnvironment.getApplication()

        // The sub-folder and file name give <downloadLocation>/PrimeBrowser/clip.mp4; the last
        // argument is the source page stored in the row.
        Utils.startDownload(url, "/PrimeBrowser/", app, "clip.mp4", "http://127.0.0.1/page")

        // The row can appear before the transfer ends, so the test waits for it and then,
        // separately, for runningDownloads to empty before reading the file.
        val row = RepoProvider.provideDownloadsRepo(app).getDownloads()
            .awaitValue { list -> list.any { it.downloadUrl == url } }.first { it.downloadUrl == url }
        waitFor("the download to end") { Utils.runningDownloads.isEmpty() }

        val expected = File(SharedPrefHelper(app).setting.downloadLocation, "PrimeBrowser/clip.mp4")
        assertEquals(expected.path, row.downloadLocation)
        assertEquals("http://127.0.0.1/page", row.downloadFrom)
        assertEquals("clip.mp4", row.videoTitle)
        assertNotNull(row.downloadId)
        assertArrayEquals(body, expected.readBytes())
    }
}

/*
 * Builds a single-link download entry from a post page's meta tags. startParse fetches the page on
 * a new thread with a desktop browser user agent and reads the medium meta tag. For "video" or
 * "image" it takes the og:video or og:image URL and og:title, saves the entry in video and passes
 * it to the handler. Any other medium value leads to no handler call.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class InstagramVideoHelper : DownloadHelper() {

    /**
     * Sent with the request so the server answers as it would to a desktop browser.
     */
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    var video: DownloadDetails? = null

    /**
     * For example "a/b\c" becomes "a_b_c", so the title stays a single file name under
     * storagePath.
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {
        thread {
            riskyCode {
            val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
            val medium = doc.select("meta[name=medium]").first().attr("content")

            when (medium) {
                "video" -> {
                    val videoLink = doc.select("meta[property=og:video]").first().attr("content")
                    val title = doc.select("meta[property=og:title]").first().attr("content")
                    val path = "${fileNameOf(title)}.mp4"
                    val fn = File(storagePath, path).path
                    val list = arrayListOf(
                        DownloadDetails.ResolutionList(
                            null,
                            720,
                            videoLink,
                            null
                        )
                    )
                    // The video link is also passed in the fourth position, where IndiaTodayHelper
                    // passes the page image.
                    video = DownloadDetails(fn, 0, list.toMutableList(), videoLink, url)

                    handler(video)
                }
                "image" -> {
                    val imageLink = doc.select("meta[property=og:image]").first().attr("content")
                    val title = doc.select("meta[property=og:title]").first().attr("content")
                    // Images get a .jpg name whatever format the link actually serves.
                    val path = "${fileNameOf(title)}.jpg"
                    val fn = File(storagePath, path).path
                    val list = arrayListOf(
                        DownloadDetails.ResolutionList(
                            null,
                            720,
                            imageLink,
                            null
                        )
                    )
                    video = DownloadDetails(fn, 0, list.toMutableList(), imageLink, url)

                    handler(video)

                }
            }
        }
        }
    }
}

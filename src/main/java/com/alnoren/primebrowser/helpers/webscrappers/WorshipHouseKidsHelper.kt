/*
 * Fetches a page on a background thread and builds a single-entry DownloadDetails from its
 * og:video, og:title and og:image meta tags. This happens only when og:video:type is exactly
 * video/mp4, and the result is then passed to handler. Any other or missing type means handler is
 * not called.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class WorshipHouseKidsHelper : DownloadHelper() {
    private lateinit var video: DownloadDetails
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url: String,  handler: (DownloadDetails) -> Unit) {
        thread {
            riskyCode {
                val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                // first() gives null when the tag is absent, so videoType is null and the mp4
                // check below fails.
                val videoType = doc.select("meta[property=og:video:type]")?.first()?.attr("content")
                if (videoType == "video/mp4") {
                    val videoUrl = doc.select("meta[property=og:video]").first().attr("content")
                    val title = doc.select("meta[property=og:title]").first().attr("content")
                    val image = doc.select("meta[property=og:image]").first().attr("content")
                    // The page states no size, so the single entry is labelled 720 whatever the
                    // real video is.
                    val resolution =  mutableListOf(DownloadDetails.ResolutionList(0, 720, videoUrl, null))
                    val path = File(storagePath, "${fileNameOf(title)}.mp4").path
                    video = DownloadDetails(path, 0, resolution, image, url)
                    handler(video)
                }
            }
        }
    }

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

}

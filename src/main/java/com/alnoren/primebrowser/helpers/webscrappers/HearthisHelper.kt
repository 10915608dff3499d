/*
 * Fetches a page with Jsoup on a new thread and reads its og:title, og:image and
 * twitter:player:stream meta tags. From them it builds a single-entry DownloadDetails named after
 * the title with an .mp3 extension, which goes to the handler.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.File
import kotlin.concurrent.thread

class HearthisHelper : DownloadHelper() {
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    /**
     * Written only on success, from the worker thread, just before the handler is called.
     */
    var video: DownloadDetails? = null

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        thread {
            riskyCode {
                val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val title = doc.select("meta[property=og:title]").first().attr("content")
                val image = doc.select("meta[property=og:image]").first().attr("content")
                val videoUrl = doc.select("meta[name=twitter:player:stream]").first().attr("content")
                // The stream link is the only entry, and both of its dimensions are set to 0.
                val resolutionList = mutableListOf(DownloadDetails.ResolutionList(0, 0, videoUrl, null)).toMutableList()
                val outputFile = File(storagePath, "${fileNameOf(title)}.mp3").path
                video = DownloadDetails(outputFile, 0, resolutionList, image, url)
                // Reached only when no step above threw, and it runs on the worker thread.
                handler(video)
            }
        }

    }

}

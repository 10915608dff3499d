/*
 * Loads a page with Jsoup on a new thread and takes its og:title and og:url meta tags. It rewrites
 * the URL's first host label to i to reach the media file, then passes a single-entry
 * DownloadDetails, saved as a .gif, to the handler.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.File
import kotlin.concurrent.thread

class GiphyHelper : DownloadHelper() {
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    var video: DownloadDetails? = null

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        thread {
            riskyCode {
                val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val title = doc.select("meta[property=og:title]").first().attr("content")
                val videoBaseUrl = doc.select("meta[property=og:url]").first().attr("content")
                // Replace the subdomain with "i" to get the direct media host
                val start = videoBaseUrl.indexOf("://") + 3
                val end = videoBaseUrl.indexOf(".")
                val initials = videoBaseUrl.substring(start, end)
                val videoUrl = videoBaseUrl.replace(initials, "i")
                val outputFile = File(storagePath, "${fileNameOf(title)}.gif").path
                // There is one entry with a fixed height of 720, and the media URL also serves as
                // the image in DownloadDetails.
                val resolutionList = mutableListOf(DownloadDetails.ResolutionList(720, null, videoUrl, null)).toMutableList()
                video = DownloadDetails(outputFile, 0, resolutionList, videoUrl, url)
                // The handler runs on the worker thread and is reached only when no step above
                // threw.
                handler(video)
            }
        }

    }

}

/*
 * Resolves a page URL to one downloadable MP4 by querying the bitdownloader.com download page and
 * scraping its result. startParse does the request and parsing on a new thread and returns at
 * once. It builds a single-entry DownloadDetails whose target file under storagePath is named
 * after the scraped title, stores it in video, then passes it to handler.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Connection
import org.jsoup.Jsoup

class VideoManHelper : DownloadHelper() {
    /**
     * Holds the most recent result; each successful parse overwrites it.
     */
    var video: DownloadDetails ? = null
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    fun startParse(url: String , handler: (DownloadDetails) -> Unit) {
        thread {
            riskyCode {
                val downloadSection = Jsoup.connect("https://bitdownloader.com/download")
                        .userAgent("Mozilla/5.0")
                        .timeout(20 * 1000)
                        .method(Connection.Method.GET)
                        .data("video", url)
                        .followRedirects(true)
                        .execute().parse().select(".downloadSection")
                val urls = arrayListOf<DownloadDetails.ResolutionList>()
                // Thumbnail and title are taken only when exactly one match exists; zero or
                // several matches leave them null.
                val thumb: String? = if(downloadSection.select("img").size == 1) downloadSection.select("img").first().attr("src") else null
                val title = if(downloadSection.select(".title").size == 1) downloadSection.select(".title").first().text()  else null
                val mp4 = downloadSection.select("#mainDlBtn").first().attr("href")
                urls.add(DownloadDetails.ResolutionList(
                        720,
                        null,
                        mp4,
                        0))

                // A null title still yields a name, because the string template turns it into
                // null.mp4.
                val file = File(storagePath, fileNameOf("$title.mp4"))
                video = DownloadDetails(
                        file.path,
                        0,
                        urls.toMutableList(),
                        thumb,
                        url)
                handler(video!!)
            }
        }
    }

    private fun fileNameOf(name: String): String =
            name.replace('/', '_').replace('\\', '_')
}

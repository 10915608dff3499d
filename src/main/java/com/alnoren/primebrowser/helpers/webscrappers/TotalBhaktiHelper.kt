/*
 * Gets a download link for a page by sending its URL to bitdownloader.com and scraping the
 * returned downloadSection. It takes the title and the first download button from that page. The
 * original page is fetched separately to read its og:image poster. The result is stored in video
 * and passed to handler, all on a background thread.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import kotlin.concurrent.thread
import org.jsoup.Connection
import org.jsoup.Jsoup
import java.io.File

class TotalBhaktiHelper : DownloadHelper() {

    /**
     * Used only for the poster request; the bitdownloader request sends its own shorter agent.
     */
    val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    /**
     * Public, and holds the most recent successful result.
     */
    var video: DownloadDetails? = null

    private fun fileNameOf(title: String?): String =
        "$title".replace('/', '_').replace('\\', '_')

    /**
     * The scrape runs on a new thread, and handler is called from that thread, with null when the
     * scrape fails.
     */
    fun startParse(url: String, handler:(video: DownloadDetails?)->Unit){

        thread {
            try {
                // With GET, data("video", url) becomes a query parameter. Redirects are followed,
                // and the request has a 20-second limit.
                val doc =
                    Jsoup.connect("https://bitdownloader.com/download")
                        .userAgent("Mozilla/5.0")
                        .timeout(20 * 1000)
                        .method(Connection.Method.GET)
                        .data("video", url)
                        .followRedirects(true)
                        .execute().parse()

                val downloadSection = doc.select(".downloadSection")

                val downloadList = ArrayList<DownloadDetails.ResolutionList>()

                // A title is used only when exactly one .title element exists. Otherwise it is
                // null, and fileNameOf then produces "null.mp4".
                val videoTitle =  if(downloadSection.select(".title").size == 1) downloadSection.select(".title").first().text() else null

                // If the page has no og:image meta tag, first() is null and attr throws, so
                // handler gets null.
                val poster = Jsoup.connect(url).userAgent(USER_AGENT).get()
                    .select("meta[property=og:image]").first().attr("content")

                downloadList.add(
                    DownloadDetails.ResolutionList(
                        0,
                        720,
                        downloadSection.select(".downloadBtn").first().attr("href"),
                        null
                    )
                )

                val size = 0
                val filePath = File(storagePath, "${fileNameOf(videoTitle)}.mp4").path
                video =
                    DownloadDetails(filePath, size, downloadList.toMutableList(), poster,url)
                handler(video)
            } catch (e: Exception) {
                handler(null)
            }

        }
    }


}

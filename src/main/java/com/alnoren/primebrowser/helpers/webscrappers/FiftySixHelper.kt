/*
 * Scrapes an external download page for a video URL and converts its downloads table into a
 * DownloadDetails. startParse starts a new thread that fetches the page with Jsoup and reads the
 * optional preview image and title. It collects quality labels from the first table column and
 * links from the third, pairing them by row position. Labels become heights, non-numeric ones are
 * dropped and duplicate heights removed, and the result is stored in video and passed to handler
 * on that background thread.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import org.jsoup.Connection
import org.jsoup.Jsoup
import java.io.File
import kotlin.concurrent.thread

class FiftySixHelper : DownloadHelper() {

    /**
     * Overwritten by each successful parse and read back for the handler.
     */
    var video: DownloadDetails? = null
    private val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(
        url: String,
        handler: (DownloadDetails) -> Unit
    ) {
        // thread(true) starts the worker immediately, so startParse returns before any network
        // work, and handler later runs off the calling thread.
        thread(true) {
            riskyCode {
                // With GET, data() sends the page URL as the video query parameter. Redirects are
                // followed, and the request waits up to 20 seconds.
                val document = Jsoup.connect("https://bitdownloader.com/download")
                    .userAgent("Mozilla/5.0")
                    .timeout(20000)
                    .method(Connection.Method.GET)
                    .data("video", url)
                    .followRedirects(true)
                    .execute()
                    .parse()
                val downloadSection = document.select(".downloadSection")
                val resolutionList = mutableListOf<DownloadDetails.ResolutionList>()
                var image: String? = null
                // Image and title are taken only when exactly one matching element exists;
                // otherwise they stay null.
                if (downloadSection.select("img").size == 1) {
                    image = downloadSection.select("img").first().attr("src")
                }
                var title: String? = null
                if (downloadSection.select(".title").size == 1) {
                    title = downloadSection.select(".title").first().text().replace("/", " ")
                }
                val downloadsTable = downloadSection.select(".downloadsTable").first()
                // td:eq(0) matches cells that are the first child of their row, so each row
                // contributes its label column.
                val elements = downloadsTable.select("td:eq(0)")
                val heights = mutableListOf<String>()
                if (elements != null) {
                    val iterator = elements.iterator()
                    while (iterator.hasNext()) {
                        val element = iterator.next()
                        val height: String = element?.text()!!
                        // Map quality labels to a height in pixels
                        if (height.contains("p")) {
                            if (height.contains("-")) {
                                heights.add(height.replace("p", "").substringAfter(" - "))
                            } else {
                                heights.add(height.replace("p", ""))
                            }
                        } else if (height.contains("ori")) {
                            heights.add("480")
                        } else if (height.contains("super")) {
                            heights.add("720")
                        } else if (height.contains("high")) {
                            heights.add("1080")
                        } else {
                            heights.add("360")
                        }
                    }
                }
                // These are the third-column cells, and the first a[download] link in each one is
                // taken as the file URL.
                val linksElement = downloadsTable.select("td:eq(2)")
                val links = mutableListOf<String>()
                if (linksElement != null) {
                    val iterator = linksElement.iterator()
                    while (iterator.hasNext()) {
                        val element = iterator.next()
                        val link: String =
                            element.select("a[download]").first().attr("href")
                        links.add(link)
                    }
                }
                // Heights and links are matched by index, so both columns must list rows in the
                // same order. Entries rejected by isInt are skipped.
                for (i in 0 until links.size) {
                    if (isInt(heights[i])) {
                        resolutionList.add(
                            DownloadDetails.ResolutionList(
                                heights[i].toInt(),
                                0,
                                links[i], null
                            )
                        )
                    }
                }
                if (resolutionList.isNotEmpty()) {
                    val path = File(storagePath, "$title.mp4").path
                    // distinctBy keeps the first row for each height in table order. Unlike the
                    // JSON-based helpers, this list is not sorted.
                    video = DownloadDetails(
                        path,
                        0,
                        resolutionList.distinctBy { i -> i.height }.toMutableList(),
                        image,
                        url
                    )
                    handler(video!!)
                }

            }
        }
    }
}

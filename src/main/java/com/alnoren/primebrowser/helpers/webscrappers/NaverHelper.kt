/*
 * Looks up a video page URL through a remote download page and turns that page's download table
 * into a DownloadDetails. startParse does all its work on a new thread. It sends the URL as the
 * video query parameter, reads the thumbnail, title and table rows, and pairs each row's quality
 * label with that row's download link. The result goes to the handler on that same thread. A
 * successful result is also stored in video, so the field holds whatever the latest successful
 * parse produced.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.File
import kotlin.concurrent.thread

class NaverHelper : DownloadHelper() {

    var video: DownloadDetails? = null
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"


    fun startParse(url:String,handler:(DownloadDetails?)->Unit){


        thread {

            riskyCode {

                // Sends a GET request with the page URL as the video query parameter, allows 20
                // seconds and follows redirects, then parses the response body as HTML.
                val doc: Document = Jsoup.connect("https://bitdownloader.com/download")
                        .userAgent("Mozilla/5.0")
                        .timeout(20 * 1000)
                        .method(Connection.Method.GET)
                        .data("video", url)
                        .followRedirects(true)
                        .execute()
                        .parse()

                val downloadSection = doc.select(".downloadSection")
                var image: String? = null
                val resolutions: MutableList<DownloadDetails.ResolutionList> = mutableListOf()
                // Image and title are taken only when exactly one match exists, and otherwise stay
                // null. A null title later gives the file name null.mp4.
                if (downloadSection.select("img").size == 1) {
                    image = downloadSection.select("img").first().attr("src")
                }
                var title: String? = null
                if (downloadSection.select(".title").size == 1) {
                    title = downloadSection.select(".title").first().text()
                }
                val tableResolution = downloadSection.select(".downloadsTable").first()
                // jsoup's :eq(0) matches elements whose sibling index is 0, so this picks the
                // first cell of every row. The td:eq(2) further down picks the third cell.
                val tdQuality = tableResolution.select("td:eq(0)")
                val quality: MutableList<String> = mutableListOf()
                // Map the quality label of each row to a resolution number
                if (tdQuality != null) {
                    // The tests run in order and the first match wins. For example, 1280x720 keeps
                    // the text after the x, which gives 720, and 720p drops the p, which also
                    // gives 720.
                    for (cell in tdQuality) {
                        val cellText = cell.text()
                        if (cellText.contains("x")) {
                            val x = cellText.indexOf("x") + 1
                            val q = cellText.substring(x)
                            if (q == "0") {
                                quality.add("360")
                            } else {
                                quality.add(q)
                            }
                        } else if (cellText.contains("p")) {
                            if (cellText.contains("-")) {
                                val q = cellText.replace("p", "")
                                // Keeps the text starting three characters past the start of the
                                // dash marker.
                                val x = q.indexOf(" -  ") + 3
                                val qp = q.substring(x)
                                quality.add(qp)
                            } else {
                                quality.add(cellText.replace("p", ""))
                            }

                        } else if (cellText.endsWith("4")) {
                            quality.add("480")
                        } else if (cellText.endsWith("3")) {
                            quality.add("360")
                        } else if (cellText.endsWith("2")) {
                            quality.add("280")
                        } else if (cellText.endsWith("1")) {
                            quality.add("144")
                        } else if (cellText.contains("ori")) {
                            quality.add("480")
                        } else if (cellText.contains("super")) {
                            quality.add("720")
                        } else if (cellText.contains("high")) {
                            quality.add("1080")
                        } else if (cellText == "1") {
                            quality.add("720")
                        } else if (cellText == "0") {
                            quality.add("180")
                        } else {
                            quality.add("360")
                        }
                    }
                }
                val tdLink = tableResolution.select("td:eq(2)")
                val links: MutableList<String> = mutableListOf()
                if (tdLink != null) {
                    for (cell in tdLink) {
                        // Each third cell is expected to hold an anchor with a download attribute,
                        // and that anchor's href becomes the row's link.
                        val link = cell.select("a[download]").first().attr("href")
                        links.add(link)
                    }
                }
                val linksSize = links.size
                // Labels and links are paired by row position. Rows whose label fails isInt are
                // left out.
                for (x in 0 until linksSize) {
                    if (isInt(quality[x])) {
                        val height = quality[x].toInt()
                        resolutions.add(DownloadDetails.ResolutionList(height, 0, links[x], null))
                    }
                }


                // When no row yields a resolution, the handler gets null.
                if(resolutions.isNotEmpty()) {

                    // File(...).name keeps only the last path segment of the title, so the file
                    // stays directly inside storagePath. Entries that share a width are reduced to
                    // the first one.
                    video = DownloadDetails(
                        File(
                            storagePath,
                            File("$title.mp4").name
                        ).path, 0, resolutions
                            .distinctBy { it.width }.toMutableList(), image, url
                    )
                    handler(video)
                } else {
                    handler(null)
                }

            }


        }

    }
}

/*
 * Scrapes a page's meta tags for a video stream link, title and thumbnail and reports them as a
 * one-entry DownloadDetails. The link and thumbnail come from Twitter card tags and the title from
 * Open Graph. The work runs on a new thread, the result is stored in video, and then handler
 * receives it.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class WWEHelper : DownloadHelper() {
    var video: DownloadDetails ? = null
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    fun startParse(url: String , handler: (DownloadDetails) -> Unit) {
        thread {
            riskyCode {
                val doc = Jsoup.connect(url)
                        .userAgent(USER_AGENT)
                        .get()

                    val mp4Link: String = doc.select("meta[name=twitter:player:stream]").first().attr("content")
                    val title = doc.select("meta[property=og:title]").first().attr("content")
                    val thumb =  doc.select("meta[name=twitter:image]").first().attr("content")
                    val list = mutableListOf<DownloadDetails.ResolutionList>()
                    list.add(DownloadDetails.ResolutionList(0, 720, mp4Link, null))
                    val  file = File(storagePath, fileNameOf(title + ".mp4"))
                    video = DownloadDetails(
                            file.path,
                            0,
                            list.toMutableList(),
                            thumb,
                            url)
                    // handler is reached only when all three tags exist, because each lookup calls
                    // attr on the first match.
                    handler(video!!)

            }
        }
    }

    private fun fileNameOf(name: String): String =
            name.replace('/', '_').replace('\\', '_')

}

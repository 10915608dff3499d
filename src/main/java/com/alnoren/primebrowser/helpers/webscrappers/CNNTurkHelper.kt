/*
 * Scrapes a web page's meta tags on a background thread and builds a download entry with a single
 * stream. startParse fetches the HTML and reads the stream, title and thumbnail tags. It stores
 * the result in video and then passes it to the handler on the same worker thread.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class CNNTurkHelper : DownloadHelper() {

    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"


    var video: DownloadDetails? = null

    fun startParse(url: String, handler: (video: DownloadDetails) -> Unit) {
        thread(start = true) {
            riskyCode {
                val doc = Jsoup.connect(url).userAgent(USER_AGENT).get()
                // Jsoup's first() returns null when no tag matches, so on a page without this tag
                // attr throws, and neither video nor the handler is reached.
                val streamUrl = doc.select("meta[name=twitter:player:stream]").first().attr("content")
                val title = doc.select("meta[property=og:title]").first().attr("content")
                val thumb = doc.select("meta[property=og:image]").first().attr("content")
                // The page only exposes a single stream, so a fixed width is assumed
                val streamList: MutableList<DownloadDetails.ResolutionList> = mutableListOf(
                        DownloadDetails.ResolutionList(
                                null,
                                720,
                                streamUrl,
                                null))

                // Slashes and backslashes in the title become underscores so the title stays a
                // single file name under storagePath; for example, "A/B" becomes "A_B.mp4".
                val suggestFileName = File(storagePath, "${title.replace('/', '_').replace('\\', '_')}.mp4").path

                video = DownloadDetails(
                        suggestFileName,
                        0,
                        streamList.toMutableList(),
                        thumb,
                        url)

                // The handler runs on the worker thread, not on the caller's thread.
                handler.invoke(video!!)
            }
        }
    }

}

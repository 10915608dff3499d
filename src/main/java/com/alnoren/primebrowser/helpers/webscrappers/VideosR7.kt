/*
 * Scrapes a page's Open Graph meta tags for its video link, title and thumbnail and reports them
 * as a one-entry DownloadDetails. startParse fetches the page with a desktop browser user agent on
 * a new thread. It stores the result in video and then calls handler, so callers get the result
 * through the callback rather than a return value.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class VideosR7 : DownloadHelper(){
    var video: DownloadDetails ? = null
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    fun startParse(url: String , handler: (DownloadDetails) -> Unit) {
        thread {
            riskyCode {
                val doc = Jsoup.connect(url)
                        .userAgent(USER_AGENT)
                        .get()
                // Each lookup takes the first matching tag, so handler is reached only when all
                // three tags are present.
                val mp4Link :String = doc.select("meta[property=og:video]").first().attr("content")
                val title = doc.select("meta[property=og:title]").first().attr("content")
                val thumb =  doc.select("meta[property=og:image]").first().attr("content")
                val list = mutableListOf<DownloadDetails.ResolutionList>()
                list.add(DownloadDetails.ResolutionList(0, 720, mp4Link, null))
                val file = File(storagePath, fileNameOf(title + ".mp4"))
                video = DownloadDetails(
                        file.path,
                        0,
                        list.toMutableList(),
                        thumb,
                        url)
                handler(video!!)
            }
        }
    }

    private fun fileNameOf(name: String): String =
            name.replace('/', '_').replace('\\', '_')

}

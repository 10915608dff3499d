/*
 * Scrapes a track page directly with a desktop user agent on a background thread inside riskyCode.
 * It builds an .mp3 DownloadDetails from the first play button's track URL. The title and cover
 * image come from the page's og meta tags, and the handler runs only when the button exists.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class ReplayHelper : DownloadHelper() {

    var video: DownloadDetails? = null
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url:String,handler:(DownloadDetails?)->Unit)
    {
        thread(start = true)
        {
            riskyCode {
                val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                // The exact class string must match, and the button's data-track-url attribute
                // holds the audio link.
                val elements = doc.select("div[class=track song-play-btn]")
                val element = elements.first()
                if(element!=null)
                {
                    val dl_url=element.attr("data-track-url")
                    val title=doc.select("meta[property=og:title]").first().attr("content")
                    val img_url=doc.select("meta[property=og:image]").first().attr("content")
                    val resolutionList= mutableListOf(
                        ResolutionList(0,0,dl_url,null))
                    val path=File(storagePath,"${toFileName(title)}.mp3").path
                    video= DownloadDetails(path,0,resolutionList.toMutableList(),img_url,url)
                    handler(video)
                }
            }
        }

    }

    private fun toFileName(title: String?): String {
        return title.toString().replace('/', '_').replace('\\', '_')
    }
}

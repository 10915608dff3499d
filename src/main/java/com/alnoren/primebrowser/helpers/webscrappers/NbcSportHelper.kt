/*
 * Builds a single-entry DownloadDetails from a sports video page by reading its meta tags.
 * startParse fetches the page on a new thread using USER_AGENT. It takes the og title and image,
 * plus the twitter player stream URL and height, stores the result in video and calls the handler
 * from that thread.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.File
import kotlin.concurrent.thread

class NbcSportHelper :DownloadHelper(){

    var video: DownloadDetails? = null
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url:String,handler:(DownloadDetails?)->Unit){

        thread {

            riskyCode {

                val doc: Document = Jsoup.connect(url)
                        .userAgent(USER_AGENT)
                        .get()

                val title = doc.select("meta[property=og:title]").first().attr("content")
                val height = doc.select("meta[name=twitter:player:height]").first().attr("content")
                // A height that fails isInt falls back to 720.
                val h = if (isInt(height)) height.toInt()
                else 720
                val streamUrl = doc.select("meta[name=twitter:player:stream]").first().attr("content")

                val image = doc.select("meta[property=og:image]").first().attr("content")

                // The list always holds exactly one entry, built from the stream URL.
                val resolutionsList:MutableList<DownloadDetails.ResolutionList> = mutableListOf(DownloadDetails.ResolutionList(h,0,streamUrl,10*1024*1024))

                // File(...).name keeps only the last path segment of the title, so the file lands
                // directly in storagePath.
                video = DownloadDetails(File(storagePath, File("$title.mp4").name).path,
                        0, resolutionsList.toMutableList(),
                        image,
                        url)

                handler(video)
            }

        }

    }
}

/*
 * Resolves a page URL into a DownloadDetails by requesting pinterestdownloader.com with it and
 * reading its download buttons on a background thread inside riskyCode. The result is stored in
 * video and passed to the handler only when enough buttons are present. Otherwise the handler is
 * not called from here.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class PintrestHelper {

    var video: DownloadDetails? = null

    fun startParse(url:String,handler:(DownloadDetails?)->Unit)
    {
        thread (start = true) {
            riskyCode {
                val doc: Document = Jsoup.connect("https://pinterestdownloader.com/download").userAgent("Mozilla/5.0")
                    .timeout(10000)
                    .method(Connection.Method.GET)
                    .data("url",url)
                    .followRedirects(true)
                    .execute()
                    .parse()

                val elements = doc.select(".download_button")
                // At least three buttons are required. Index 1 supplies the video link and index 2
                // the value passed as the fourth argument, while index 0 is ignored.
                if(elements.size>=3)
                {
                    val dl_url=elements[1].attr("href")
                    val resolutionList= mutableListOf(
                        ResolutionList(0,720,dl_url,null))
                    val audio_url=elements[2].attr("href")
                    // No title is scraped, so the name is Pintrest_ followed by the current
                    // millisecond count.
                    val path=File(getStoragePath(),"Pintrest_${System.currentTimeMillis()}.mp4").path
                    video= DownloadDetails(path,0,resolutionList,audio_url,url)
                    handler(video)
                }
            }
        }

    }

    internal fun getStoragePath(): String{
        val helper = SharedPrefHelper(DownloaderIn.instance)
        return helper.setting.downloadLocation
    }
}

/*
 * Resolves a page URL to a single download link by requesting pscp.download with it and scraping
 * the returned page on a background thread inside riskyCode. When both the button link and the h2
 * title are found, startParse builds a one-entry DownloadDetails, stores it in video and calls the
 * handler. Otherwise this block never calls the handler.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class PSCPHelper : DownloadHelper() {

    var video: DownloadDetails? = null
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url:String,handler:(DownloadDetails?)->Unit)
    {
        thread (start = true) {
            riskyCode {
                val doc: Document = Jsoup.connect("https://www.pscp.download/").userAgent("Mozilla/5.0").timeout(10000).method(
                    Connection.Method.GET).data("url",url)
                    .followRedirects(true).execute().parse()
                // The class selector must match the whole attribute string exactly, so a reordered
                // or extra class on the button leaves element null.
                val elements = doc.select("a[class=btn btn-lg btn-danger mb-3 shadow]")
                val element = elements.first()
                var dl_url:String?=null
                if(element!=null)
                {
                    dl_url=element.attr("href")
                }
                val document = doc.select("h2[class=mb-3]")
                var title_element = document.first()
                val title_name=title_element?.text()
                val resolutionList = mutableListOf<ResolutionList>()
                if(dl_url!=null && title_name!=null)
                {
                    // One fixed entry with 0 and 720 stands for the only link found. Requiring a
                    // non-null title keeps the file name from becoming null.mp4.
                    resolutionList.add(ResolutionList(0,720,dl_url,null))
                }
                if(resolutionList.isNotEmpty())
                {
                    val path=File(storagePath,"${toFileName(title_name)}.mp4").path
                    video= DownloadDetails(path,0,resolutionList.toMutableList(),dl_url,url)
                    handler(video)
                }
            }
        }

    }

    private fun toFileName(title: String?): String {
        return title.toString().replace('/', '_').replace('\\', '_')
    }

}

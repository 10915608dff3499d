/*
 * Turns an OK.ru video URL into download options by sending it to okvid.download and scraping the
 * reply on a background thread. startParse pairs each table row's size text with its link, builds
 * a DownloadDetails, stores it in video and hands it to the handler on that worker thread. Any
 * exception, or a table with no usable rows, gives handler(null).
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class OkRuHelper  {

    private var video: DownloadDetails? = null
    fun startParse(url:String,handler:(DownloadDetails?)->Unit)
    {
        thread (start = true){
            try {
                var refinedUrl=url
                if(url.substringBefore("ok.ru").endsWith("m."))
                {
                    refinedUrl=url.replace("m.","")
                }
                val response = Jsoup.connect("https://okvid.download/").data("url",refinedUrl).get()
                val elementList = response.select(".mb-3")
                val title_element = elementList.firstOrNull { it.tag().name == "h2" }
                val title = title_element?.text()
                val resolutionCells=response.select(".table td:eq(0)") //taking children of 0 index
                val urlList = response.select(".table td:eq(3)")  // taking url list listed in children of 4th index
                val resolutionList = mutableListOf<DownloadDetails.ResolutionList>()

                for (i in 0 until resolutionCells.size)
                {
                    // Rows whose size text starts with x carry no width and are skipped. A cell
                    // like 1280x720 passes 720 as the first argument and 1280 as the second, and
                    // non-numeric text throws into the catch.
                    if(!resolutionCells[i].text().startsWith("x"))
                    {
                        val link = urlList[i].getElementsByTag("a")
                        resolutionList.add(DownloadDetails.ResolutionList(resolutionCells[i].text().split("x")[1].toInt(),resolutionCells[i].text().split("x")[0].toInt(),link.attr("href"),null))
                    }
                }
                if(resolutionList.isEmpty())
                {
                    handler(null)
                }
                else{
                    val path=File(getStoragePath(),"${toFileName(title)}.mp4").path
                    // The list is sorted by height ascending, while the fourth argument still
                    // takes the first table row's link.
                    val list=resolutionList.sortedBy { it.height }.toMutableList()
                    video= DownloadDetails(path,0,list,resolutionList[0].networkPath,url)
                    handler(video)
                }

            }catch (e:Exception)
            {
                handler(null)
            }

        }

    }

    private fun getStoragePath(): String{
        val helper = SharedPrefHelper(DownloaderIn.instance)
        return helper.setting.downloadLocation
    }

    private fun toFileName(title: String?): String {
        return title.toString().replace('/', '_').replace('\\', '_')
    }
}

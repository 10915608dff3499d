/*
 * Posts a tweet URL to the twdown.net form on a background thread and scrapes the result page. It
 * takes the first thumbnail image as the poster and names the file after the current time. It then
 * stores the built DownloadDetails in the video field.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import kotlin.concurrent.thread
import org.jsoup.Connection
import org.jsoup.Jsoup
import java.io.File

class TwitterHelper : DownloadHelper() {

    private var video: DownloadDetails? = null
    fun startParse(url: String, handler:(video: DownloadDetails?)->Unit){

        thread {
            // Everything that can throw runs inside riskyCode, which is inside the thread.
            riskyCode {
                val doc =
                    Jsoup.connect("https://twdown.net/download.php")
                        .timeout(10 * 1000)
                        .method(Connection.Method.POST)
                        .data("URL", url)
                        .followRedirects(true)
                        .execute().parse()

                // get(0) throws when the page has no .img-thumbnail element.
                val ele = doc.select(".img-thumbnail").get(0)

                val poster = ele.attr("src")

                val downloadList = ArrayList<DownloadDetails.ResolutionList>()

                // The millisecond timestamp gives each parse a different file name, since no title
                // is read from the page.
                val videoTitle = "Twitter_${System.currentTimeMillis()}"

                val size = 0
                // No fileNameOf is needed because the name contains no slashes.
                val filePath = File(storagePath, "$videoTitle.mp4").path
                video =
                    DownloadDetails(filePath, size, downloadList.distinctBy { e->e.height }.sortedBy { e->e.height }.toMutableList(), poster, url)
            }

        }
    }


}

/*
 * Scrapes a Times of India article page with Jsoup to find its embedded VideoObject metadata. It
 * takes the first script tag that mentions VideoObject, cuts out the JSON between its first "{"
 * and its last "}", and builds a single-entry DownloadDetails from it. All of this work happens on
 * a background thread.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.File

class TimesOfIndiaHelper{
    private var video: DownloadDetails? = null

    private fun fileNameOf(title: String?): String =
        "$title".replace('/', '_').replace('\\', '_')
    /**
     * Runs on a new thread, so handler is called off the caller's thread. It gets null when the
     * page fails or cannot be read, and is not called for embedded YouTube links or when
     * contentUrl is absent.
     */
    fun startParse(url: String, handler:(video: DownloadDetails?)->Unit){
        thread { try {
            val doc = Jsoup.connect(url).timeout(60*1000).get()
            // When no script matches, toString gives "null". indexOf then returns -1, substring
            // throws, and handler gets null.
            val script = doc.getElementsByTag("script").firstOrNull{s->
                s.toString().contains("VideoObject")
            }.toString()
            // The slice runs from the first "{" to the last "}" inclusive. Any other code with
            // braces inside the same script ends up in the slice and breaks parsing.
            val fromIndex = script.indexOf("{")
            val toIndex = script.lastIndexOf("}")+1
            val json = JSONObject(script.substring(fromIndex, toIndex))
            // Without contentUrl, handler is never called.
            if(json.has("contentUrl")){
                val playUrl = json.get("contentUrl").toString()
                // A missing thumbnailUrl or name makes get throw, which leads to null.
                val poster = json.get("thumbnailUrl").toString()
                val videoTitle = json.get("name").toString()
                // The match ignores case, and the thread exits without calling handler.
                if(playUrl.contains("www.youtube.com/embed/", true)){
                    return@thread
                }
                val downloadList = ArrayList<DownloadDetails.ResolutionList>()
                downloadList.add(
                        DownloadDetails.ResolutionList(
                                null,
                                480,
                                playUrl,
                                null
                        )
                )
                val size = 0
                val filePath = File(storagePath, "${fileNameOf(videoTitle)}.mp4").path
                video =
                    DownloadDetails(filePath, size, downloadList.distinctBy { e->e.height }.sortedBy { e->e.height }.toMutableList(), poster, url)
                handler(video)
            }
        } catch (e: Exception) {
            handler(null)
        } }
    }
    /**
     * The location is read from settings on every access, so a changed download folder applies to
     * the next parse.
     */
    private val storagePath: String
        get() {
            val sharedPref = SharedPrefHelper(DownloaderIn.instance)
            return sharedPref.setting.downloadLocation
        }
}

/*
 * Fetches a page with jsoup on a new thread, pulls the JSON object out of the script that declares
 * the html5 player data, and turns its title, its mp4 link and the page's og:image into a
 * DownloadDetails. The handler runs on that worker thread, and only when a non-empty mp4 link is
 * present.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup

class NDTVHelper : DownloadHelper() {

    private var video :DownloadDetails? = null
    private val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url: String, handler : (DownloadDetails)->Unit) {
        // The positional arguments mean: start at once, not a daemon, default class loader, no
        // name. A priority of 0 leaves the thread's priority unchanged.
        thread(true, false, null, null, 0) {
            riskyCode {
                val doc = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val scripts = doc.getElementsByTag("script");
                // If no script matches, the also block is skipped and the handler is not called.
                val jsonCode = scripts.firstOrNull { it.toString().contains("var __html5playerdata") };
                jsonCode?.also {
                    val data = it.toString()
                    // the player data is the JSON object literal inside the script tag
                    val startData = data.indexOf("{")
                    // The +1 makes the exclusive end include the final brace: in 'var x =
                    // {"a":1};' the braces sit at 8 and 14, so the call is substring(8, 15).
                    val endData = data.lastIndexOf("}") + 1
                    val code = data.substring(startData, endData).trim { ch -> ch <= ' ' }
                    val jsonObj = JSONObject(code)
                    val imagePath = doc.select("meta[property=og:image]").first().attr("content");
                    val title = jsonObj.getString("title")
                    val urlList = mutableListOf<ResolutionList>()
                    if (jsonObj.has("media_mp4")) {
                        val videoUrl = jsonObj.getString("media_mp4")
                        if (videoUrl.isNotEmpty()) {
                            urlList.add(ResolutionList(0, 360, videoUrl, null))
                        }
                    }
                    if (urlList.isNotEmpty()) {
                        val path = File(storagePath, "${fileNameOf(title)}.mp4").path
                        video = DownloadDetails(path, 0, urlList.toMutableList(), imagePath, url)
                        video?.also(handler);
                    }
                }
            }
        }
    }

    private fun fileNameOf(title: String): String =
            title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
}

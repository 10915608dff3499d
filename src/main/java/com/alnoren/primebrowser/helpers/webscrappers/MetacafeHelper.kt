/*
 * Scrapes a Metacafe-style page on a background thread and reports one downloadable mp4 to the
 * caller. startParse fetches the page with Jsoup, pulls the JSON embedded in a text/json script
 * tag, and builds a single resolution entry from its flashvars. It then names the file after the
 * page's og:title under storagePath. The handler runs on that worker thread, and only when a video
 * URL was found; otherwise it is never called.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MetacafeHelper : DownloadHelper() {

    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    private var video: DownloadDetails? = null

    /**
     * Adds ".mp4" and turns both slash kinds into underscores so a title cannot create
     * subdirectories, e.g. "a/b" gives "a_b.mp4"; a null title yields "null.mp4".
     */
    private fun fileNameOf(title: String?): String =
        "$title.mp4".replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (video: DownloadDetails) -> Unit) {

        thread {
            riskyCode {
                val doc: Document = Jsoup
                    .connect(url)
                    .userAgent(USER_AGENT)
                    .get()

                // REM ************** load videos ***************//

                var videoUrl = ""
                var thumbUrl: String? = null
                val vList = mutableListOf<DownloadDetails.ResolutionList>()

                val container = doc.getElementsByTag("script").firstOrNull { it.toString().contains("type=\"text/json\"") }
                if (container != null) {

                    val scriptHtml = container.toString()
                    // Keeps only the tag's inner text, everything after the first '>' and before
                    // the last '<', so `<script type="text/json">{…}</script>` becomes `{…}`.
                    val jsonStr = scriptHtml.substring(scriptHtml.indexOf(">") + 1, scriptHtml.lastIndexOf("<")).trim()
                    val json = JSONObject(jsonStr)
                    if( json.has("flashvars")){
                        val prefObj = json.getJSONObject("flashvars")
                        // Backslash escapes are removed from the URL before the postfix is
                        // appended. No height is read from the page, so 480 is passed as a fixed
                        // value.
                        videoUrl = prefObj.getString("video_url").replace("\\", "") + prefObj.getString("postfix")
                        vList.add(DownloadDetails.ResolutionList(0, 480, videoUrl, null))
                        thumbUrl = prefObj.getString("preview_url")
                    }


                    if (vList.isNotEmpty()) {

                        // REM ************** load title ***************//

                        var title = doc.select("meta[property=og:title]").first().attr("content")

                        val path = File(storagePath, fileNameOf(title)).path
                        video = DownloadDetails(path, 0, vList.toMutableList(), thumbUrl, url)
                        handler(video!!)

                    }
                }
            }

        }
    }

}

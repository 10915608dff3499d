/*
 * Loads a page on a background thread, finds the first script containing ".setup({", and parses
 * the argument object of that call as JSON. Only the first playlist item is read, and its
 * "video/mp4" sources become resolution entries keyed by height. Title and image come from the
 * og:title and og:image meta tags. Handler runs on the worker thread and only when at least one
 * mp4 source exists.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

class SmithSonianMagHelper : DownloadHelper() {

    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    private var video: DownloadDetails? = null

    private fun videoFileName(title: String): String =
        "$title.mp4".replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit)  {
        thread(start = true) {
            riskyCode {
                val document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                var jsscript: Element? = null
                var text: String = ""
                val scriptElements: Elements = document.getElementsByTag("script")
                for (element in scriptElements) {
                    text = element.toString()
                    if (text.contains(".setup({")) {
                        jsscript = element
                        break
                    }
                }

                if (jsscript != null) {
                    text = jsscript.toString()
                    // Keep only the argument object of the player setup call
                    text = text.substring(startIndex = text.indexOf("setup({") + 6, endIndex = text.indexOf(");"))
                    // Strips spaces, newlines and other control characters at both ends so the
                    // JSON parse starts at "{".
                    text = text.trim { it <= ' ' }
                    val json = JSONObject(text)
                    val playlistObj = json.getJSONArray("playlist")
                    // Other playlist items are ignored.
                    val sources = playlistObj.getJSONObject(0).getJSONArray("sources")
                    val resolutionList = ArrayList<DownloadDetails.ResolutionList>()
                    for (h in 0..sources.length()-1) {
                        val jsonObj = sources.getJSONObject(h)
                        // The type must equal "video/mp4" exactly; other formats are left out.
                        if (jsonObj.getString("type") == "video/mp4") {
                            resolutionList.add(DownloadDetails.ResolutionList(0, jsonObj.getInt("height"), jsonObj.getString("file"),null))
                        }
                    }
                    val videoTitle = document.select("meta[property=og:title]").first().attr("content")
                    val videoImage = document.select("meta[property=og:image]").first().attr("content")

                    // An empty list means no callback.
                    if (resolutionList.isNotEmpty()) {
                        val path = File(storagePath, videoFileName(videoTitle)).path
                        video = DownloadDetails(path, 0, resolutionList.toMutableList(), videoImage, url)
                        handler(video)
                    }

                }

            }
        }
    }
}

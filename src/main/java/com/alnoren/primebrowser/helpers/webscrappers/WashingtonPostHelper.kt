/*
 * Scrapes an article page on a background thread, finds the script tag holding the encoded player
 * data, turns it into JSON and collects each mp4 stream's height and URL. The page's og:image and
 * og:title meta tags supply the thumbnail and the file name. The handler is called only when at
 * least one mp4 stream was found, and the DownloadDetails passed to it is also kept in video.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class WashingtonPostHelper : DownloadHelper() {
    private lateinit var video: DownloadDetails
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url: String, handler: (DownloadDetails) -> Unit) {
        thread {
            riskyCode {
                val doc = Jsoup.connect(url).timeout(50000).userAgent(USER_AGENT).get()
                val tagList = doc.getElementsByTag("script")
                var scriptElement: Element? = null
                for (tag in tagList) {
                    val tagString = tag.toString()
                    // Only the first script whose markup carries this id is used; if none matches,
                    // scriptElement stays null, the let block is skipped and handler is never
                    // called.
                    if (tagString.contains("id=\"powa-data-encoded\"")) {
                        scriptElement = tag
                        break
                    }
                }
                scriptElement?.let { script ->
                    val string = script.toString()
                    // Keep the player data up to the subtitles entry and close the JSON array by hand
                    val filteredStr = string.substring(string.indexOf(">") + 1, string.lastIndexOf("<")).let {
                        // Example: "[{&#034;streams&#034;:[...],&#034;subtitles&#034;:...}]" is
                        // cut to "[{&#034;streams&#034;:[...]" and closed as "...]}]". The cut
                        // point is searched in the still-escaped text, so the quote replace has to
                        // come after it.
                        it.substring(0, it.indexOf(",&#034;subtitles")) + "}]"
                    }.replace("&#034;", "\"")

                    val jsonObject = JSONArray(filteredStr).getJSONObject(0).getJSONArray("streams")
                    val resolutionsList = mutableListOf<DownloadDetails.ResolutionList>()
                    for (i in 0 until jsonObject.length()) {
                        val jsonObj = jsonObject.getJSONObject(i)
                        if (jsonObj.getString("stream_type") == "mp4") {
                            // The height is read as a double and truncated, so 720.0 becomes 720.
                            val resolution = jsonObj.getDouble("height").toInt()
                            val resolutionUrl = jsonObj.getString("url")
                            resolutionsList.add(DownloadDetails.ResolutionList(0, resolution, resolutionUrl, 0))
                        }
                    }
                    val image = doc.select("meta[property=og:image]").first().attr("content")
                    val title = doc.select("meta[property=og:title]").first().attr("content")
                    if (resolutionsList.isNotEmpty()) {
                        val path = File(storagePath, "${fileNameOf(title)}.mp4").path
                        video = DownloadDetails(path, 0, resolutionsList.toMutableList(), image, url)
                        handler(video)
                    }
                }
            }
        }
    }

    /**
     * Replaces both path separators with underscores, so a title "A/B" gives the file "A_B.mp4"
     * directly in storagePath rather than a subdirectory.
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')
}

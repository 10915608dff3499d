/*
 * Loads a page on a background thread, finds the script that calls playerBaslat.setup(, cuts the
 * config object out of it and parses that as JSON. Its mp4 sources become resolution entries, and
 * its title and image fill a DownloadDetails under storagePath that is passed to handler. The
 * handler runs on the worker thread, not the caller's. If no script matches, handler is never
 * called.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class SeyredelimHelper : DownloadHelper() {

    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    /**
     * Holds the last parsed result; each startParse call overwrites it from its own thread.
     */
    private var video: DownloadDetails? = null

    /**
     * Replaces slashes and backslashes so the title cannot add directory levels, e.g. "a/b" gives
     * "a_b.mp4".
     */
    private fun videoFileName(title: String): String =
        "$title.mp4".replace('/', '_').replace('\\', '_')

    /**
     * Returns at once; the result comes only through handler.
     */
    fun startParse(url: String, handler: (DownloadDetails?) -> Unit)  {
        thread(start = true) {
            riskyCode {
                val document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val elements = document.getElementsByTag("script")
                var jsscript: Element? = null
                var text: String = ""
                for (element in elements) {
                    text = element.toString()
                    if (text.contains("playerBaslat.setup(")) {
                        jsscript = element
                        break
                    }
                }

                if (jsscript != null) {
                    text = jsscript.toString()
                    // Cut the player config object out of the setup call
                    val lastindex = text.indexOf("});") + 1
                    val firstindex = text.indexOf("{sources")
                    text = text.substring(startIndex = firstindex, endIndex = lastindex )
                    val json = JSONObject(text)
                    val sources = json.getJSONArray("sources")
                    val resolutionList = ArrayList<DownloadDetails.ResolutionList>()
                    val length = sources.length()
                    for (h in 0..length-1) {
                        val jsonObj = sources.getJSONObject(h)
                        val type = jsonObj.getString("type")
                        if (type == "mp4") {
                            val label = jsonObj.getString("label")
                            // Labels containing "hdp" are skipped; "720p" becomes height 720, and
                            // a label that is not digits after removing "p" makes toInt throw.
                            if (!label.contains("hdp")) {
                                resolutionList.add(DownloadDetails.ResolutionList(0, label.replace("p", "").toInt(), jsonObj.getString("file"),null))
                            }
                        }
                    }
                    val title = json.getString("title")
                    val image = json.getString("image")
                    val path = File(storagePath, videoFileName(title)).path

                    // The size is passed as 0, and handler is called even when no mp4 source was
                    // found.
                    video = DownloadDetails(path, 0, resolutionList.toMutableList(), image, url)
                    handler(video)
                }

            }
        }
    }
}

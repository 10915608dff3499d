/*
 * Fetches a page on a background thread, takes the first script tag of type text/json as a JSON
 * object, and collects up to three video URLs from its file_versions.html5.video entries. When at
 * least one URL is found, it builds a DownloadDetails whose path is the storage folder plus the
 * cleaned page title with an .mp4 extension. It stores that in video and passes it to the handler
 * on the worker thread; nothing is reported when no URL is found.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup

class CoubHelper : DownloadHelper() {
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    /**
     * Holds the last result built by startParse and stays null until a parse finds at least one
     * URL.
     */
    var video: DownloadDetails? = null

    fun startParse(url: String, handler: (DownloadDetails) -> Unit) {

        thread {
            riskyCode {
                val doc = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val scripts = doc.select("script[type=text/json]")
                val script = if (scripts.size > 0) scripts.first() else null

                if (script != null) {
                    val scriptHtml = script.toString()
                    // The JSON is the text between the first '>' (end of the opening tag) and the
                    // last '<' (start of the closing tag); trim then strips whitespace and control
                    // characters at or below a space.
                    val start = scriptHtml.indexOf(">")
                    val end = scriptHtml.lastIndexOf("<")
                    val jsonStr = scriptHtml.substring(start + 1, end).trim { it <= ' ' }
                    val json = JSONObject(jsonStr)
                    val list = ArrayList<ResolutionList>()

                    if (json.has("file_versions")) {
                        val fileVersion = json.getJSONObject("file_versions")
                        if (fileVersion.has("html5")) {
                            val html5 = fileVersion.getJSONObject("html5")
                            if (html5.has("video")) {
                                val videoObj = html5.getJSONObject("video")

                                // Quality keys map to fixed heights and are added highest first:
                                // higher is 1080, high is 720, med is 480; a missing key is
                                // skipped.
                                if (videoObj.has("higher")) {
                                    val videoUrl = videoObj.getJSONObject("higher").getString("url")
                                    list.add(ResolutionList(0, 1080, videoUrl, null))
                                }

                                if (videoObj.has("high")) {
                                    val videoUrl = videoObj.getJSONObject("high").getString("url")
                                    list.add(ResolutionList(0, 720, videoUrl, null))
                                }

                                if (videoObj.has("med")) {
                                    val videoUrl = videoObj.getJSONObject("med").getString("url")
                                    list.add(ResolutionList(0, 480, videoUrl, null))
                                }
                            }
                        }
                    }

                    if (list.isNotEmpty()) {
                        val title = doc.select("meta[property=og:title]").first().attr("content")
                        val image = doc.select("meta[property=og:image]").first().attr("content")
                        val path = File(storagePath, "${fileNameOf(title)}.mp4").path
                        video = DownloadDetails(path, 0, list.toMutableList(), image, url)
                        handler(video!!)
                    }
                }
            }
        }
    }

    private fun fileNameOf(title: String?): String {
        // A null title becomes the text "null". Slashes, backslashes and NUL characters become
        // underscores so the title stays one file name, e.g. "a/b" gives "a_b".
        return title.toString().replace('/', '_').replace('\\', '_').replace('\u0000', '_')
    }
}

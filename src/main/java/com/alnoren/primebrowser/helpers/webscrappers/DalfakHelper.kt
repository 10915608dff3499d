/*
 * Fetches a page on a background thread, finds the script that calls .setup({ and turns its setup
 * object into JSON, then builds one ResolutionList per non-null entry of the first playlist item's
 * sources. The result is named after the JSON title, carries the og:image URL, is stored in video
 * and is passed to the handler on the worker thread. Nothing happens when no such script exists.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup

class DalfakHelper : DownloadHelper() {
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    var video: DownloadDetails? = null

    fun startParse(url: String, handler: (DownloadDetails) -> Unit) {

        thread {
            riskyCode {
                val doc = Jsoup.connect(url).userAgent(USER_AGENT).get()

                val scripts = doc.getElementsByTag("script")

                val script = scripts.find {
                    it.toString().contains(".setup({")
                }

                if (script != null) {
                    val scriptHtml = script.toString()

                    // Adding 7 skips ".setup(" so the text begins at '{'. It ends before the first
                    // "event", which cuts the object short; that is why a closing brace is
                    // appended below and the trailing comma in "}],}" is removed.
                    val start = scriptHtml.indexOf(".setup({") + 7
                    val end = scriptHtml.indexOf("event")
                    var jsonStr = scriptHtml.substring(start, end).trim { it <= ' ' }

                    jsonStr = jsonStr.replace("//","")
                    jsonStr += "}"
                    jsonStr = jsonStr.replace("}],}","}]}")

                    val json = JSONObject(jsonStr)


                    val title = if (json.has("title"))
                        json.getString("title")
                    else null

                    val image = doc.select("meta[property=og:image]").first().attr("content")

                    val list = ArrayList<ResolutionList>()
                    val source = json.getJSONArray("playlist").getJSONObject(0).getJSONArray("sources")
                    val last = source.length() - 1
                    (0..last).forEach {
                        if (!source.isNull(it)) {
                            val src = source.getJSONObject(it)

                            // A label such as "720p" becomes "720" and then the height 720.
                            val label = src.getString("label").replace("p","")

                            val vidUrl = src.getString("file").let { url ->
                                val colon = url.indexOf(":")
                                url.substring(0,colon) + "://" + url.substring(colon + 1)
                            }
                            list.add(ResolutionList(null, label.toInt(), vidUrl, null))
                        }
                    }

                    val path = File(storagePath, "${fileNameOf(title)}.mp4").path
                    video = DownloadDetails(path, 0, list.toMutableList(), image, url)
                    handler(video!!)
                }
            }
        }

    }

    private fun fileNameOf(title: String?): String {
        return title.toString().replace('/', '_').replace('\\', '_').replace('\u0000', '_')
    }


}

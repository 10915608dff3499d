/*
 * Scrapes a MihanVideo page on a background thread and reports every mp4 source it lists.
 * startParse finds the script holding the player setup array, cuts that array out of the script
 * text, and reads the title, thumbnail and sources from its first element only. Each mp4 source
 * becomes a resolution entry with its own height. The handler runs on the worker thread, and only
 * if at least one such entry exists.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MihanVideoHelper : DownloadHelper() {

    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    private var video: DownloadDetails? = null

    /**
     * Same naming rule as the other helpers: ".mp4" is appended and '/' or '\' become '_', so
     * "x\y" gives "x_y.mp4".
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
                var thumbUrl: String? = null
                var title: String? = null
                val vList = mutableListOf<DownloadDetails.ResolutionList>()

                // Picks the first script whose HTML contains the opening of a sources list, which
                // is how the player configuration is recognised.
                val container = doc.getElementsByTag("script").firstOrNull { it.toString().contains("\"sources\":[{\"file\"") }
                if (container != null) {

                    val scriptHtml = container.toString()
                    // Slices out the array literal: the start index skips " = " to land on '[',
                    // and the end index stops just after "}] ". For example, `x = [{…}] ;` gives
                    // `[{…}] `. Both markers must be present for the slice to be the array.
                    val jsonStr = scriptHtml.substring(scriptHtml.indexOf(" = [{") + 3, scriptHtml.indexOf("}] ;") + 3)
                    val json = JSONArray(jsonStr)
                    var formats: JSONArray? = null
                    // Only the first element of the array is read; any further elements are
                    // ignored.
                    if (json.length() > 0) {
                        title = json.getJSONObject(0).getString("title")
                        thumbUrl = json.getJSONObject(0).getString("image")
                        formats = json.getJSONObject(0).getJSONArray("sources")
                    }

                    formats?.let {
                        for (i in 0 until it.length()) {
                            val item = it.getJSONObject(i)
                            // Non-mp4 sources are skipped, and an mp4 entry lacking a height makes
                            // getInt throw.
                            if (item.getString("type") == "mp4") {
                                val videoUrl = item.getString("file")
                                val height = item.getInt("height")
                                vList.add(DownloadDetails.ResolutionList(0, height, videoUrl, null))
                            }
                        }
                    }

                    if (vList.isNotEmpty()) {

                        val path = File(storagePath, fileNameOf(title)).path
                        video = DownloadDetails(path, 0, vList.toMutableList(), thumbUrl, url)
                        handler(video!!)

                    }
                }
            }

        }
    }

}

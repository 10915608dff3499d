/*
 * Loads a page on a background thread and reads a JSON string from the data-ht attribute of a div
 * whose class attribute is exactly "htplay". The second entry of its ht_files array supplies an
 * mp4 list, where each item's integer name becomes the resolution. Title and image come from the
 * page's og:title and og:image meta tags. Handler runs on the worker thread and only when at least
 * one mp4 entry is found.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup

class ShowTvHelper : DownloadHelper() {

    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"
    private var video: DownloadDetails? = null

    private fun videoFileName(title: String): String =
        "$title.mp4".replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit)  {
        thread(start = true) {
            riskyCode {
                val document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                // The attribute selector compares the whole class value, so a div with extra
                // classes does not match.
                var jsonStr = document.select("div[class=htplay]").first().attr("data-ht")
                val json = JSONObject(jsonStr)
                val videoTitle = document.select("meta[property=og:title]").first().attr("content")
                val videoImage = document.select("meta[property=og:image]").first().attr("content")
                val sources = json.getJSONArray("ht_files")
                var filesObj: JSONObject? = null
                // Only index 1 is read; with fewer than two entries filesObj stays null and the
                // block below is skipped, so no callback happens.
                if (sources.length() >= 2) {
                    filesObj = sources.getJSONObject(1)
                }

                filesObj?.let { files ->
                    if (files.has("mp4")) {
                        val mp4Files = files.getJSONArray("mp4")
                        val resolutionList = ArrayList<DownloadDetails.ResolutionList>()
                        val length = mp4Files.length()
                        for (h in 0..length-1) {
                            val jsonObj = mp4Files.getJSONObject(h)
                            // Each item must hold an integer name, e.g. {"name":480,"file":...}
                            // yields a 480 entry.
                            resolutionList.add(DownloadDetails.ResolutionList(0, jsonObj.getInt("name"),  jsonObj.getString("file"),null))
                        }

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
}

/*
 * Scrapes a news page for a video player's inline config and turns it into a download entry with
 * one link per quality. startParse fetches the page on a new thread and takes the script inside
 * the element with id video_0. It flattens that config into a key/value map, then rewrites the
 * file2 link once for each chosen quality label. The result is stored in video and passed to the
 * handler, which is called only when at least one link was built.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class IndiaTodayHelper {

    private var video: DownloadDetails? = null

    /**
     * Read from the saved settings on every access, so a changed download location applies to the
     * next parse.
     */
    private val storagePath: String
        get() {
            val sp = SharedPrefHelper(DownloaderIn.instance)
            return sp.setting.downloadLocation
        }

    /**
     * Slashes become underscores so a title cannot add folders to the path; a null title becomes
     * "null" through toString().
     */
    private fun fileNameOf(title: String?): String =
        title.toString().replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {
        thread { riskyCode {
            val doc = Jsoup.connect(url).timeout(60000).get()
            val eles = doc.select("#video_0")


            if (eles.isEmpty()) {
                video = null
            }
            else {
                val content = eles[0].getElementsByTag("script").first().toString()
                var string = content.substringAfterLast("jwConfig = ").substringBeforeLast(";")
                // Braces become spaces, and quotes and the hlslabels: prefix are dropped, so the
                // config splits on commas into pairs; for example "300":"lowest" becomes
                // 300:lowest.
                string = string.replace("\\{|\\}".toRegex(), " ").replace("\"", "").replace("hlslabels:", "")
                var list = string.split(",").toMutableList()

                val map = mutableMapOf<String, String>()

                for (item in list) {
                    // Splits at the first colon only, so values such as URLs keep their own
                    // colons; a repeated key keeps its last value.
                    map[item.substringBefore(":").trim()] = item.substringAfter(":").trim()
                }

                val qualities = arrayOf("lowest", "low", "medium", "high", "highest")

                val videoList = arrayListOf<DownloadDetails.ResolutionList>()

                // Throws when the config has no file2 entry.
                val baseLink = map["file2"]!!
                val title = map["title"]
                val image = map["image"]

                map.forEach {
                    val key: String = it.key
                    val value: String = it. value
                    if (qualities.contains(value.toLowerCase(Locale.getDefault()))) {
                        // only these labels yield a download link; "medium" and "high" are skipped
                        when (value.toLowerCase(Locale.getDefault())) {
                            "lowest" -> {
                                // The part after the last underscore is replaced with the map key,
                                // e.g. clip_abc.m3u8 with key 300 gives clip_300.mp4.
                                val link = baseLink.replaceAfterLast("_", "$key.mp4")
                                videoList.add(DownloadDetails.ResolutionList(null, 144, link, null))
                            }
                            "low" -> {
                                val link = baseLink.replaceAfterLast("_", "$key.mp4")
                                videoList.add(DownloadDetails.ResolutionList(null, 360, link, null))
                            }
                            "highest" -> {
                                val link = baseLink.replaceAfterLast("_", "$key.mp4")
                                videoList.add(DownloadDetails.ResolutionList(null, 720, link, null))
                            }
                        }
                    }
                }

                if (videoList.isNotEmpty()) {
                    val path = "${fileNameOf(title)}.mp4"
                    val fn = File(storagePath, path).path
                    // Keeps the first link for each width (the quality label), then orders the links
                    // from lowest to highest.
                    val vl = videoList.distinctBy { it.width }
                    videoList.clear()
                    videoList.addAll(vl)
                    val sortedlist = videoList.sortedBy { it.width }.toMutableList()
                    video = DownloadDetails(fn, 0, sortedlist, image, url)

                    handler(video)
                }


            }

        } }
    }


}

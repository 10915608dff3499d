/*
 * Loads a video page with Jsoup on a new thread, finds the inline script that holds the player
 * options, parses that object as JSON and turns the second multiSRC group into resolution links.
 * When links exist, the page's og:title names a .mp4 path under storagePath and the poster becomes
 * the image. The built details are stored in video and passed to the handler. The handler runs on
 * the background thread, and only from that one branch.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.jsoup.Jsoup

class AparatHelper : DownloadHelper() {

    var video: DownloadDetails? = null
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    /**
     * Swaps path separators for underscores so a title cannot add folders, e.g. "a/b\c" becomes
     * "a_b_c".
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')
    fun startParse(
        url: String,
        handler: (DownloadDetails?) -> Unit
    ) {
        thread(start = true) {
            riskyCode {
                val doc = Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .get()

                val scripts = doc.getElementsByTag("script")
                var script =
                    scripts.find { it.toString().contains("var options = {\"poster") }

                script?.let {
                    val scriptText = it.toString()
                    // Starts 14 characters past "var options = ", at the opening brace, and ends
                    // after the "}}}" of the first "}}} ;", dropping the " ;".
                    val scriptString = scriptText.substring(
                        scriptText.indexOf("var options = ") + 14,
                        scriptText.indexOf("}}} ;") + 3
                    )
                    val json = JSONObject(scriptString)
                    // Only the array at index 1 is read; any other groups are ignored.
                    val multiSrc = json.getJSONArray("multiSRC").getJSONArray(1)

                    val links = mutableListOf<DownloadDetails.ResolutionList>()
                    for (i in 0 until multiSrc.length()) {
                        // "720p" becomes "720" and then the height 720; a label that is still not
                        // a number once "p" is removed makes toInt throw.
                        val label =
                            (multiSrc[i] as JSONObject)["label"].toString()
                                .replace("p", "")
                        val src = (multiSrc[i] as JSONObject)["src"].toString()
                        links.add(
                            DownloadDetails.ResolutionList(
                                label.toInt(),
                                null, src, null
                            )
                        )
                    }

                    if (links.isNotEmpty()) {
                        val title = doc.select("meta[property=og:title]")
                            .first().attr("content")
                        val image = json.getString("poster")
                        video = DownloadDetails(
                            File(
                                storagePath,
                                fileNameOf(title) + ".mp4"
                            ).path, 0, links.toMutableList(), image, url
                        )
                        handler(video)
                    }
                }

            }

        }
    }

}

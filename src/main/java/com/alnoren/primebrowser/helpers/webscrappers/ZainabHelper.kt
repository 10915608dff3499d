/*
 * Fetches a page on a background thread and reads the src of its first iframe. When that src
 * contains the video-player path checked below, parsing is passed on to VimeoHelper. Pages without
 * such an iframe never reach handler.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class ZainabHelper {
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        thread {
            riskyCode {
                val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
                val iFrame = doc.select("iframe").first()
                if (iFrame != null) {
                    val videoUrl = iFrame.attr("src")
                    if (videoUrl != null && videoUrl.isNotEmpty() && videoUrl.contains("player.vimeo.com/video")) {
                         // The caller's handler is passed through unchanged, so any result comes
                         // from VimeoHelper's own parse.
                         VimeoHelper().startParse(videoUrl, handler)
                    }
                }
            }
        }
    }
}

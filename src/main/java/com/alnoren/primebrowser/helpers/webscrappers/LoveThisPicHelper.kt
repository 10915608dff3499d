/*
 * Builds a single-image download entry from a picture page's og:image and og:title meta tags.
 * startParse fetches the page on a new thread with a desktop browser user agent. It picks the file
 * extension by looking for gif, jpg/jpeg or png anywhere in the image URL, stores the entry in
 * video and passes it to the handler. If none of those appear, no handler call is made.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import kotlin.concurrent.thread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class LoveThisPicHelper : DownloadHelper() {


    /**
     * Sent so the page is served as it would be to a desktop browser.
     */
    val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"

    var video: DownloadDetails? = null

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {
        thread {
            riskyCode {
            val doc: Document = Jsoup.connect(url).userAgent(USER_AGENT).get()
            val imageLink = doc.select("meta[property=og:image]").first().attr("content")
            val title = doc.select("meta[property=og:title]").first().attr("content")
            // check if file is gif, jpg, or png
            val linkList = arrayListOf<DownloadDetails.ResolutionList>()
            // Tests run in order and match substrings anywhere in the URL, so a link containing
            // both gif and jpg is saved as .gif.
            when {
                imageLink.contains("gif") -> {
                    // No size is read from the page, so the resolution field is null.
                    linkList.add(DownloadDetails.ResolutionList(null, null, imageLink, null))
                    val path = "${fileNameOf(title)}.gif"
                    val fn = File(storagePath, path).path
                    video = DownloadDetails(
                        fn,
                        0,
                        linkList.toMutableList(),
                        imageLink,
                        url
                    )
                    handler(video)
                }
                // A jpeg link is saved with the .jpg extension too.
                imageLink.contains("jpg") || imageLink.contains("jpeg") -> {
                    linkList.add(DownloadDetails.ResolutionList(null, null, imageLink, null))
                    val path = "${fileNameOf(title)}.jpg"
                    val fn = File(storagePath, path).path
                    video = DownloadDetails(
                        fn,
                        0,
                        linkList.toMutableList(),
                        imageLink,
                        url
                    )
                    handler(video)
                }
                imageLink.contains("png") -> {
                    linkList.add(DownloadDetails.ResolutionList(null, null, imageLink, null))
                    val path = "${fileNameOf(title)}.png"
                    val fn = File(storagePath, path).path
                    video = DownloadDetails(
                        fn,
                        0,
                        linkList.toMutableList(),
                        imageLink,
                        url
                    )
                    handler(video)
                }
            }
        }
        }
    }

}

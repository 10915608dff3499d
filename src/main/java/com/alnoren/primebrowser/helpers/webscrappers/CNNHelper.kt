/*
 * Resolves a video URL through the dd.php backend call and keeps only the .mp4 entries among the
 * numbered Video_N fields of the JSON reply, one per height. Failures, empty bodies, malformed
 * JSON and replies with no usable link all reach the handler as null. Otherwise the details are
 * sorted by height, stored in video and passed on. Errors are also printed to standard output.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CNNHelper : DownloadHelper() {
    /**
     * Set only when at least one link survives the filters.
     */
    private var video: DownloadDetails? = null

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    fun startParse(
        url: String,
        handler: (DownloadDetails?) -> Unit
    ) {
        interFaceBuilder
            .get("dd.php?videourl=$url")
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    // A network failure reports null before its message is printed.
                    handler(null)
                    println(t.message)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) = riskyCode {
                    val body = response.body()?.string()
                    // An empty body, or a null one from an unsuccessful Retrofit response, goes
                    // straight to handler(null).
                    if (body != null && body.isNotEmpty()) {
                        try {
                            // Removes one character at each end; for example, a reply of length 10
                            // keeps indices 1 to 8.
                            val jsonText =
                                body.substring(1, body.length - 1)
                            // Malformed JSON is caught below and reported as null.
                            val json = JSONObject(jsonText)
                            val linkList =
                                mutableListOf<DownloadDetails.ResolutionList>()
                            var i = 1
                            // Reads from Video_1 upward and stops at the first missing index or
                            // after 119, so a gap in the numbering ends the scan.
                            while (i < 120 && json.has("Video_${i}_Url")) {
                                val videoLink =
                                    json["Video_${i}_Url"].toString()
                                // Case is ignored, so "A.MP4" passes, but a link with text after
                                // the extension, such as "a.mp4?t=1", is skipped.
                                if (videoLink.endsWith(".mp4", true)) {
                                    val widthHeight =
                                        json["Video_${i}_WH"].toString()
                                            .let {
                                                if (it.contains(
                                                        "x",
                                                        true
                                                    )
                                                ) it.split(
                                                    "x"
                                                ) else null
                                            }
                                    widthHeight?.let {
                                        // The first part is the width and the second is the
                                        // height, so "640x360" gives width 640 and height 360.
                                        val width =
                                            it[0].toInt()
                                        val height =
                                            it[1].toInt()
                                        // Keeps the first link seen for each height, so two 720
                                        // entries leave only the earlier one.
                                        if (linkList.none { it ->
                                                it.height == height
                                            })
                                            linkList.add(
                                                DownloadDetails.ResolutionList(
                                                    height,
                                                    width,
                                                    videoLink, null
                                                )
                                            )
                                    }
                                }
                                i++
                            }

                            // Title and image are read before the empty check, so a missing key
                            // here is caught and reported as null even when links exist.
                            val title =
                                json["Video_Title"].toString()
                            val image =
                                json["Video_Image"].toString()
                            if (linkList.isEmpty()) {
                                handler(null)
                            } else {
                                // Links are sorted ascending, so heights 720, 360 and 1080 become
                                // 360, 720 and 1080.
                                video =
                                    DownloadDetails(
                                        File(
                                            storagePath,
                                            fileNameOf(title) + ".mp4"
                                        ).path, 0, linkList
                                            .sortedBy { it.height }.toMutableList(), image,
                                        url
                                    )
                                handler(video)
                            }

                        } catch (e: Exception) {
                            println(e.message)
                            handler(null)
                        }

                    } else handler(null)

                }

            })
    }

}

/*
 * Resolves a MySpace video through a remote helper endpoint instead of parsing the page itself.
 * startParse sends the page URL to "dd.php" via the inherited interFaceBuilder and handles the
 * reply asynchronously in a Retrofit callback. The reply's JSON lists numbered video URLs with
 * size strings. The mp4 entries become resolution entries, deduplicated and sorted by height, and
 * the file is named after the video title. Every path through the callback ends with a handler
 * call, with null on any failure.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MySpaceHelper : DownloadHelper() {

    /**
     * Holds the most recent result; each successful parse overwrites it.
     */
    private var video: DownloadDetails? = null

    private fun fileNameOf(title: String?): String =
        "$title.mp4".replace('/', '_').replace('\\', '_')

    /**
     * The handler gets null on network failure, on a null or empty body, on a parse exception, or
     * when no mp4 entry is found.
     */
    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {

        interFaceBuilder.get(
            "dd.php?videourl=$url"
        ).enqueue(object : Callback<ResponseBody> {

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                // Reading the body as a string consumes it; Retrofit gives a null body for
                // unsuccessful HTTP responses, which then reaches the null branch.
                val body = response.body()?.string()
                // A null or empty body is reported as null.
                if (body != null && body.isNotEmpty()) {

                    try {
                        // the response wraps the JSON object in one extra character on each side
                        val jsonText = body.substring(1, body.length - 1)

                        val json = JSONObject(jsonText)
                        var title: String
                        var thumb: String
                        val vList = mutableListOf<DownloadDetails.ResolutionList>()

                        // Reads the keys Video_1_Url, Video_2_Url and onward, stopping at the
                        // first missing index or after index 49. i advances only when the key
                        // exists, so the else branch's break is the only other exit.
                        var i = 1
                        while (i < 50) {
                            if (json.has("Video_${i}_Url")) {

                                var videoUrl = json["Video_${i}_Url"].toString()
                                if (videoUrl.contains(".mp4", true)) {
                                    // Size strings are WIDTHxHEIGHT, e.g. "640x360" gives width
                                    // 640 and height 360. A missing WH key or a non-numeric part
                                    // throws and lands in the catch, which reports null.
                                    val resolution: String? = json["Video_${i}_WH"].toString()
                                    if (resolution?.contains("x") == true) {

                                        val layers = resolution.split("x")
                                        val width: Int = layers[0].toInt()
                                        val height: Int = layers[1].toInt()
                                        vList.add(DownloadDetails.ResolutionList(height, width, videoUrl, null))
                                    }
                                }
                                i++

                            } else {
                                break
                            }
                        }

                        // A missing title or image key throws here, so the handler gets null even
                        // when videos were found.
                        title = json["Video_Title"].toString()
                        thumb = json["Video_Image"].toString()

                        if (vList.isEmpty()) {
                            handler(null)
                        } else {
                            val path = File(storagePath, fileNameOf(title)).path
                            // distinctBy keeps the first entry for each height, then sortedBy
                            // orders the rest from the lowest height to the highest.
                            video = DownloadDetails(path, 0, vList.distinctBy { it.height }.sortedBy { it.height }.toMutableList(), thumb, url)
                            handler(video)
                        }

                    } catch (ex: Exception) {
                        println(ex.message)
                        handler(null)
                    }
                } else handler(null)
            }

        })

    }

}

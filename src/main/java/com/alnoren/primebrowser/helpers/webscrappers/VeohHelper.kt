/*
 * Turns a video page URL into a DownloadDetails by querying the inherited interFaceBuilder's
 * dd.php endpoint and parsing the JSON reply in the callback. Numbered .mp4 entries are collected
 * with a quality chosen from their format ID, then deduplicated and sorted. They are joined with
 * the title, the image and a file path under storagePath. Request failures, empty bodies, parse
 * errors and replies without any .mp4 source all reach handler as null.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VeohHelper : DownloadHelper() {

    /**
     * Last successful result, replaced on each response that yields at least one source.
     */
    private var video: DownloadDetails? = null

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {


        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler.invoke(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()?.string()
                // A missing or empty body reports null.
                if (body.isNullOrEmpty()) handler(null)
                // The null and empty cases were already reported just above, so this block only
                // works on a non-empty body, and the try turns a body too short to unwrap, invalid
                // JSON or a missing key into null.
                body?.run {
                    if (this.isNotEmpty())
                    try {

                        // strip the single wrapping character on each side of the JSON
                        val jsonText = this.substring(1, length - 1)


                        val json = JSONObject(jsonText)
                        run {
                            val srcs = arrayListOf<DownloadDetails.ResolutionList>()
                            val n = 50
                            var i = 1
                            // Scans from Video_1 upward and stops at the first missing index or
                            // after 49 entries.
                            while (i < n && json.has("Video_$i" + "_Url")) {
                                val videoUrl = json["Video_$i" + "_Url"].toString()
                                if (videoUrl.contains(".mp4", ignoreCase = true)) {
                                    val formatId = json["Video_$i" + "_Format_ID"].toString()
                                    // Format IDs map to fixed qualities: Regular to 720, HQ to 360
                                    // and any other ID to 480, while a missing Format_ID key
                                    // throws and ends in null through the catch.
                                    val quality = if (formatId.equals("Regular", true)) {
                                        720
                                    } else if (formatId.equals("HQ", true)) {
                                        360
                                    } else {
                                        480
                                    }
                                    srcs.add(DownloadDetails.ResolutionList(null, quality, videoUrl, null))
                                }
                                i++
                            }

                            val videoTitle = json["Video_Title"].toString().replace("/", " ")
                            val videoImage = json["Video_Image"].toString()

                            // return@run skips the final invoke, so the handler receives null only
                            // once on this path.
                            if (srcs.isEmpty()) {
                                handler(null)
                                return@run
                            } else {
                                // Entries with the same width keep only their first occurrence,
                                // and the rest are ordered from the smallest width up.
                                video = DownloadDetails(
                                    File(storagePath, "$videoTitle.mp4").path,
                                    0,
                                    srcs.distinctBy { it.width }.sortedBy { it.width }.toMutableList(),
                                    videoImage,
                                    url
                                )
                            }

                            handler.invoke(video)
                        }
                    } catch (exception: Exception) {
                        println(exception.message)
                        handler(null)

                    }

                }
            }
        })
    }
}

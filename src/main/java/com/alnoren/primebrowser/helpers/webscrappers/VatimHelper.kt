/*
 * Resolves a video page to downloadable sources by sending its URL to the dd.php endpoint of the
 * inherited interFaceBuilder and reading the JSON reply. The reply is unwrapped, and its numbered
 * Video_i_Url entries are filtered down to .mp4 links. Those links, the title and the image become
 * a DownloadDetails whose file path sits under storagePath. That object is stored in video and
 * passed to handler, while a failed request or an empty body passes null.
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

class VatimHelper : DownloadHelper() {
    /**
     * Holds the most recent result; each successful parse replaces it with the same object it
     * hands to the handler.
     */
    var video: DownloadDetails? = null
    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get(
            "dd.php?videourl=$url"

        ).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                riskyCode {
                    val body = response.body()?.string()
                    // A missing or empty body reports null.
                    if (body.isNullOrEmpty()) handler(null)
                    else body.run {
                        // strip the single wrapping character on each side of the JSON
                        val jsonText = this.substring(1, length - 1)


                        val json = JSONObject(jsonText)
                        run {
                            val srcs = arrayListOf<DownloadDetails.ResolutionList>()
                            val n = 50
                            var i = 1
                            // Keys are read from Video_1 upward, and the scan stops at the first
                            // missing index or after Video_49, so with only Video_1_Url and
                            // Video_3_Url present just Video_1 is seen.
                            while (i < n && json.has("Video_$i" + "_Url")) {
                                val videoUrl = json["Video_$i" + "_Url"].toString()
                                if (videoUrl.contains(".mp4",true)) {

                                    srcs.add(DownloadDetails.ResolutionList(0, 720, videoUrl, null))
                                    }

                                i++

                            }

                            // Slashes become spaces so the title cannot add directories to the
                            // file path built below.
                            val videoTitle = json["Video_Title"].toString().replace("/", " ")
                            val videoImage = json["Video_Image"].toString()

                            // distinctBy keeps only the first source found for each width value,
                            // in key order.
                            video = DownloadDetails(
                                File(storagePath, "$videoTitle.mp4").path,
                                0,
                                srcs.distinctBy { it.width }.toMutableList(),
                                videoImage,
                                url
                            )

                            handler.invoke(video)
                        }
                    }


                }
            }
        })
    }

}

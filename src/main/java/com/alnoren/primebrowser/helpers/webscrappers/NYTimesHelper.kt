/*
 * Sends a page URL to the dd.php endpoint and parses the reply in a Retrofit callback. The reply
 * loses its first and last characters and is read as JSON with numbered video keys. Entries whose
 * URL contains .mp4 in any letter case become ResolutionLists, which are sorted by height into a
 * DownloadDetails. Failures print their message and give the handler null.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NYTimesHelper : DownloadHelper() {

    private var video: DownloadDetails? = null

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A missing or empty body reports null.
                val responseText = response.body()?.string();

                if (!responseText.isNullOrEmpty()) {
                    try {
                        val text = responseText.substring(1, responseText.length - 1);
                        val jsonObj = JSONObject(text)
                        val urlList = mutableListOf<ResolutionList>()
                        var i = 1
                        // Scans Video_1 onward, stopping at the first absent index or after 99.
                        while (i < 100 && jsonObj.has("Video_" + i + "_Url")) {
                            val videoUrl = jsonObj.get("Video_" + i + "_Url").toString()
                            // The match ignores case, so ".MP4" also counts. A JSON null reads as
                            // "null" and fails this test.
                            if (videoUrl.contains(".mp4",true)) {
                                val resolution = jsonObj.get("Video_" + i + "_WH").toString()
                                // The size must be a plain "WxH": "640x360" gives w 640 and h 360.
                                // A value with no "x" yields one part, res[1] throws, and the
                                // catch reports null for the whole video.
                                val res = resolution.split("x").toTypedArray()
                                val w = Integer.parseInt(res[0])
                                val h = Integer.parseInt(res[1])
                                urlList.add(ResolutionList(h,w,videoUrl,null))
                            }
                            i++
                        }

                        val title = jsonObj.get("Video_Title").toString()
                        val videoImage = jsonObj.get("Video_Image").toString()
                        val absPath = File(storagePath, "${fileNameOf(title)}.mp4").path
                        // sortedBy orders ascending, so the lowest height comes first.
                        video = DownloadDetails(absPath, 0, urlList.sortedBy { it.height }.toMutableList(), videoImage, url)
                        video?.also(handler)
                    } catch (e: Exception) {
                        println(e.message)
                        handler(null)
                    }
                } else {
                    handler(null)
                }

            }
        })
    }

    private fun fileNameOf(title: String): String =
            title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
}

/*
 * Asks the backend endpoint about a page URL and builds a DownloadDetails from every mp4 link in
 * its JSON reply, without reading any resolution data. Links are read in numbered order. A success
 * is stored in video before the handler gets it. The title names the .mp4 file under storagePath.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class GodTubeHelper : DownloadHelper() {
    /**
     * Holds only a result that has at least one link.
     */
    private var video: DownloadDetails? = null

    /**
     * Turns slashes, backslashes and NUL into underscores, so the title stays one path segment.
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    /**
     * The handler gets null on a network failure, on a null or empty body, on an exception, or
     * when no mp4 link is found.
     */
    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {
                val result = response.body()?.string()
                if (result != null && result.isNotEmpty()) {
                    try {
                        // The JSON object is wrapped in one extra character on each side
                        val json = result.substring(1, result.length - 1)
                        val jsonObj = JSONObject(json)
                        val resolutionList = ArrayList<DownloadDetails.ResolutionList>()
                        val start = 1
                        val end = 10
                        // Reads Video_1_Url through Video_9_Url and stops at the first missing
                        // key.
                        for (i in start until end) {
                            if (!jsonObj.has("Video_${i}_Url")) break
                            val downloadUrl = jsonObj.get("Video_${i}_Url").toString()
                            if (downloadUrl != "null" && downloadUrl.contains(".mp4")) {
                                // Every link gets the same fixed height of 720, so the later
                                // stable sort keeps the order of the reply.
                                resolutionList.add(DownloadDetails.ResolutionList(720, null, downloadUrl, null))
                            }
                        }
                        // Title and image are read before the empty check, so a reply missing
                        // either key goes to the catch and yields null even when links were found.
                        val title = jsonObj.get("Video_Title").toString()
                        val image = jsonObj.get("Video_Image").toString()
                        if (resolutionList.isEmpty())
                            handler(null)
                        else {
                            val outputFile = File(storagePath, "${fileNameOf(title)}.mp4").path
                            video = DownloadDetails(outputFile, 0, resolutionList.sortedBy { it.height }.toMutableList(), image, url)
                            handler(video)
                        }
                    } catch (e: Exception) {
                        handler(null)
                    }
                } else handler(null)
            }
        })
    }

}

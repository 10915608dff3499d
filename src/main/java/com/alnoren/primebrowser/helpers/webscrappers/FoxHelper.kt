/*
 * Sends a page URL to the backend endpoint and turns the JSON reply into a DownloadDetails with
 * one entry per mp4 link that carries a width-by-height string, then hands it to the callback.
 * Only onResponse parses; onFailure reports null at once. Entries are sorted by height, and the
 * file is saved under storagePath with an .mp4 name built from the title.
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

class FoxHelper : DownloadHelper() {
    /**
     * Set only to the result that is passed to the handler on success.
     */
    private var video: DownloadDetails? = null

    /**
     * Replaces path separators and NUL with underscores, so the title cannot add directories to
     * the output path.
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    /**
     * The handler gets null on a network failure, on a null or empty body, or on any exception
     * inside the try.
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
                        val end = 100
                        // Scans Video_1_Url to Video_99_Url and stops at the first index that has
                        // no key.
                        for (i in start until end) {
                            if (!jsonObj.has("Video_${i}_Url")) break
                            val downloadUrl = jsonObj.get("Video_${i}_Url").toString()
                            // A JSON null reads back as the text null, so those entries are
                            // skipped before their size is looked at, and so is any link without
                            // .mp4.
                            if (downloadUrl != "null" && downloadUrl.contains(".mp4")) {
                                val resolution = jsonObj.get("Video_${i}_WH").toString()
                                if (resolution.contains("x")) {
                                    // Video_i_WH is split on x: 1280x720 gives width 1280 and
                                    // height 720, which are passed as height and then width. A
                                    // non-numeric part throws, and the whole parse then ends in
                                    // the catch with null.
                                    val split = resolution.split("x").toTypedArray()
                                    val width = split[0].toInt()
                                    val height = split[1].toInt()
                                    resolutionList.add(DownloadDetails.ResolutionList(height, width, downloadUrl, null))
                                }
                            }
                        }
                        val title = jsonObj.get("Video_Title").toString()
                        val image = jsonObj.get("Video_Image").toString()
                        val outputFile = File(storagePath, "${fileNameOf(title)}.mp4").path
                        video = DownloadDetails(outputFile, 0, resolutionList.sortedBy { it.height }.toMutableList(), image, url)
                        handler(video)
                    } catch (e: Exception) {
                        handler(null)
                    }
                } else handler(null)
            }
        })
    }

}

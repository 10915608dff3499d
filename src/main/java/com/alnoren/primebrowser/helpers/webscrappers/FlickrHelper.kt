/*
 * Asks a backend endpoint about a page URL, parses the JSON it returns into a DownloadDetails with
 * one entry per numbered video link, and reports the result once through a callback. The request
 * runs asynchronously through interFaceBuilder, and onFailure and onResponse each end by calling
 * the handler. A successful parse is also kept in video. The output path is built under
 * storagePath from the title, with an .mp4 extension.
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

class FlickrHelper : DownloadHelper() {
    /**
     * Holds the last successful parse and is written only just before the handler receives it.
     */
    private var video: DownloadDetails? = null

    /**
     * Swaps slashes, backslashes and NUL characters for underscores, so the title becomes a single
     * file name segment under storagePath.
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
                println(t.message)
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
                        val end = 50
                        // Keys are read as Video_1_Url, Video_2_Url and so on up to Video_49_Url,
                        // and the scan stops at the first missing index, so a gap ends it.
                        for (i in start until end) {
                            if (!jsonObj.has("Video_${i}_Url")) break
                            val downloadUrl = jsonObj.get("Video_${i}_Url").toString()
                            // The resolution is the last path segment without its extension. For
                            // .../720p.mp4, index1 points past the last slash and index2 at the
                            // last dot, giving 720p, which becomes height 720. Names that do not
                            // end in p or P are skipped.
                            val index1 = downloadUrl.lastIndexOf("/") + 1
                            val index2 = downloadUrl.lastIndexOf(".")
                            val resolution = downloadUrl.substring(index1, index2)
                            if (resolution.endsWith("p", true)) {
                                val resolutionNumber = resolution.substring(0, resolution.length - 1).toInt()
                                resolutionList.add(DownloadDetails.ResolutionList(resolutionNumber, null, downloadUrl, null))
                            }
                        }
                        val title = jsonObj.get("Video_Title").toString()
                        val image = jsonObj.get("Video_Image").toString()
                        val outputFile = File(storagePath, "${fileNameOf(title)}.mp4").path
                        // Entries are sorted by ascending height, and the other two slots of each
                        // entry stay null.
                        video = DownloadDetails(outputFile, 0, resolutionList.sortedBy { it.height }.toMutableList(), image, url)
                        handler(video)
                    } catch (e: Exception) {
                        println(e.message)
                        handler(null)
                    }
                } else handler(null)
            }
        })
    }

}

/*
 * Resolves a page URL into downloadable video variants by requesting a JSON description from the
 * backend reached through interFaceBuilder and building a DownloadDetails from it. startParse
 * enqueues the request. The Retrofit callback strips the wrapper characters, walks the numbered
 * Video_N entries and keeps only the mobile and tablet formats. When at least one format survives,
 * it stores the result in video and hands it to handler, so handler is not called if nothing
 * matches.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class DumpertHelper : DownloadHelper() {

    /**
     * Holds the last result built by startParse; each successful parse overwrites it and it is
     * read back at once for the handler.
     */
    var video: DownloadDetails? = null
    fun startParse(
        url: String,
        handler: (DownloadDetails) -> Unit
    ) {
        // The handler runs inside the Retrofit callback, so it is invoked only after the request
        // completes, never during startParse itself.
        interFaceBuilder
            .get("dd.php?videourl=$url")
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    riskyCode {
                        val body = response.body()?.string()
                        if (body != null) {
                            // The response wraps the JSON object in one extra character on each side
                            val json = body.substring(1, body.length - 1)
                            val jsonObject = JSONObject(json)
                            val resolutionList = mutableListOf<DownloadDetails.ResolutionList>()
                            var index = 1
                            // Entries are numbered from 1, and the scan stops at the first missing
                            // Video_N_Url or after index 99, whichever comes first.
                            while (index < 100) {
                                if (!jsonObject.has("Video_" + index + "_Url")) {
                                    break
                                }
                                val link = jsonObject.get("Video_" + index + "_Url").toString()
                                val key = jsonObject.get("Video_" + index + "_Format_ID").toString()
                                // Only two format ids are kept, each mapped to a fixed height with
                                // width 0. For example, Video_1 mobile and Video_2 tablet give
                                // heights 480 and 720, and any other id is skipped.
                                if (key == "mobile") {
                                    resolutionList.add(
                                        ResolutionList(480, 0, link, null)
                                    )
                                }
                                if (key == "tablet") {
                                    resolutionList.add(
                                        ResolutionList(720, 0, link, null)
                                    )
                                }
                                index++
                            }
                            if (resolutionList.isNotEmpty()) {
                                // Slashes in the title become spaces so the title cannot add
                                // directory levels to the file path.
                                val name = jsonObject.get("Video_Title").toString().replace("/", " ")
                                val image = jsonObject.get("Video_Image").toString()
                                val path = File(storagePath, "$name.mp4").path
                                // Variants are ordered by ascending height before they are handed
                                // over.
                                video = DownloadDetails(
                                    path,
                                    0,
                                    resolutionList.sortedBy { it.height }.toMutableList(),
                                    image,
                                    url
                                )
                                handler(video!!)
                            }

                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }
            })
    }
}

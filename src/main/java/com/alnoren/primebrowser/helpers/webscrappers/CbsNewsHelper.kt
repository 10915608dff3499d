/*
 * Asks a remote lookup endpoint for a page's video data and turns the JSON reply into a download
 * entry listing the MP4 resolutions. startParse only enqueues the request. The callback unwraps
 * the body, walks the numbered Video_N keys in order, sorts the streams by height and hands the
 * entry to the handler. Network errors, empty bodies and errors inside the parsing block reach the
 * handler as null.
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

class CbsNewsHelper : DownloadHelper() {


    private var video: DownloadDetails? = null


    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {
        // The call runs asynchronously, so startParse returns at once and the handler is called
        // later from one of the two callbacks.
        interFaceBuilder.get("dd.php?videourl=$url")
                .enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        handler.invoke(null)
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {

                        val body = response.body()?.string()
                        // A missing or empty body is reported as null.
                        if (!body.isNullOrEmpty() && body?.length ?: 0 > 0) {
                            try {
                                // The response is wrapped in one extra character on each side
                                val mainJson = body.substring(1, body.length - 1)
                                // Malformed JSON is caught below and reported as null.
                                val json = JSONObject(mainJson)

                                val resolutionList = ArrayList<DownloadDetails.ResolutionList>()

                                // Keys are read upward from Video_1_Url. The first missing key or
                                // a literal "null" value ends the scan, so entries after a gap are
                                // never seen, and at most 99 are read.
                                for (i in 1..99) {

                                    if (json.has("Video_${i}_Url")) {
                                        val cachedUrl = json.get("Video_${i}_Url").toString()
                                        if (cachedUrl == "null")
                                            break
                                        // The check ignores case, and URLs without ".mp4" are
                                        // skipped without ending the loop.
                                        if (cachedUrl.contains(".mp4", true)) {
                                            // The WH value is split on "x", so "1280x720" gives
                                            // width 1280 and height 720. A value without two
                                            // numeric parts throws, and the handler gets null.
                                            val sizes = json.get("Video_${i}_WH").toString().split("x").toTypedArray()
                                            val width = sizes[0].toInt()
                                            val height = sizes[1].toInt()
                                            resolutionList.add(DownloadDetails.ResolutionList(
                                                    height,
                                                    width,
                                                    cachedUrl,
                                                    null))
                                        }

                                    } else
                                        break
                                }

                                // Both keys are required, because JSONObject.get throws when a key
                                // is missing.
                                val titleVideo = json.get("Video_Title").toString()
                                val thumb = json.get("Video_Image").toString()

                                val suggestFileName = File(storagePath, "${titleVideo.replace('/', '_').replace('\\', '_')}.mp4").path

                                // sortedBy puts the lowest height first. If no MP4 entries were
                                // found, the entry is still built with an empty list.
                                video = DownloadDetails(
                                        suggestFileName,
                                        0,
                                        resolutionList.sortedBy { it.height }.toMutableList(),
                                        thumb,
                                        url)

                                handler.invoke(video)


                            } catch (ex: Exception) {
                                // Also reached when the body is a single character, because
                                // substring(1, 0) throws.
                                handler.invoke(null)


                            }
                        } else handler.invoke(null)
                    }
                })
    }


}

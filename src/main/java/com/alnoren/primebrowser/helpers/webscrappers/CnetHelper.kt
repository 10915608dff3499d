/*
 * Queries a remote lookup endpoint for a page's video data, checks that the reply reports a video,
 * and builds a download entry from its numbered MP4 streams. startParse enqueues the request.
 * onResponse strips the wrapping characters, parses the JSON, gathers Video_N streams until the
 * first missing key, sorts them by height and passes the entry to the handler. Network errors,
 * empty bodies, a flag other than YES and errors inside the parsing block all give the handler
 * null.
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

class CnetHelper : DownloadHelper() {


    private var video: DownloadDetails? = null

    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) {
        // The call is asynchronous, so startParse returns at once and the handler is called later
        // from one of the callbacks.
        interFaceBuilder.get("dd.php?videourl=$url")
                .enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        handler.invoke(null)
                        // The handler has already received null at this point; the message is only
                        // printed.
                        println(t.message)


                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {

                        val body = response.body()?.string()
                        // A null or empty body skips parsing and goes to the else branch, which
                        // reports null.
                        if (!body.isNullOrEmpty() && body?.length ?: 0 > 0) {
                            try {
                                // The response is wrapped in one extra character on each side
                                val mainJson = body.substring(1, body.length - 1)
                                // Malformed JSON is caught below and reported as null.
                                val json = JSONObject(mainJson)

                                // Only a literal "YES" goes on. A missing key makes get() throw,
                                // and the handler gets null.
                                if (json.get("Video_YESORNO").toString() != "YES") {
                                    // return@riskyCode leaves only the lambda, so nothing after
                                    // the check runs and the handler is called once on this path.
                                    handler.invoke(null)
                                    return@riskyCode
                                }


                                val resolutionList = ArrayList<DownloadDetails.ResolutionList>()

                                // Only a missing Video_N_Url key stops the scan, so at most 99
                                // streams are read. A value of "null" does not stop it, because it
                                // does not end in .mp4 and is just skipped.
                                for (i in 1..99) {

                                    if (json.has("Video_${i}_Url")) {
                                        val cachedUrl = json.get("Video_${i}_Url").toString()
                                        // endsWith is case-sensitive, so a URL ending in ".MP4",
                                        // or with a query string after ".mp4", is skipped.
                                        if (cachedUrl.endsWith(".mp4")) {
                                            // For example, "640x360" gives width 640 and height
                                            // 360. A size that is malformed or not numeric throws,
                                            // and the whole result becomes null.
                                            val res = json.get("Video_${i}_WH").toString().split("x").toTypedArray()
                                            val sizeWidth = res[0].toInt()
                                            val sizeHeight = res[1].toInt()
                                            resolutionList.add(DownloadDetails.ResolutionList(
                                                    sizeHeight,
                                                    sizeWidth,
                                                    cachedUrl,
                                                    null))
                                        }

                                    } else
                                        break
                                }

                                // Both keys must exist, or get() throws into the catch below.
                                val titleVideo = json.get("Video_Title").toString()
                                val thumb = json.get("Video_Image").toString()

                                val suggestFileName = File(storagePath, "${titleVideo.replace('/', '_').replace('\\', '_')}.mp4").path

                                // The streams are ordered by ascending height. The list may be
                                // empty if no URL ended in .mp4.
                                video = DownloadDetails(
                                        suggestFileName,
                                        0,
                                        resolutionList.sortedBy { it.height }.toMutableList(),
                                        thumb,
                                        url)

                                handler.invoke(video)


                            } catch (ex: Exception) {
                                // Reached for malformed JSON, a missing key, a body of one
                                // character or a non-numeric size.
                                handler.invoke(null)


                            }
                        } else handler.invoke(null)
                    }
                })
    }

}

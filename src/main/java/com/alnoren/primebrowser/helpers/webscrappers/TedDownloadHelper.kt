/*
 * Asks a backend endpoint for the video details of a TED page and turns its JSON reply into a
 * DownloadDetails. The request runs through Retrofit's enqueue, so handler is called later from
 * the callback and not from startParse itself. The numbered renditions in the reply are collected
 * until the sequence ends, then sorted by height. The finished result is also kept in the video
 * field.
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

class TedDownloadHelper: DownloadHelper() {
    private var video: DownloadDetails? = null

    /**
     * Interpolating "$title" turns null into the text "null". Slashes and backslashes become
     * underscores, so a title such as "a/b" gives "a_b" and adds no folder level under
     * storagePath.
     */
    private fun fileNameOf(title: String?): String =
        "$title".replace('/', '_').replace('\\', '_')
    /**
     * handler gets null on network failure, an empty or missing body, a flag other than "YES", or
     * an error while reading the reply.
     */
    fun startParse(url: String, handler:(video: DownloadDetails?)->Unit){
        // The page URL is put into the query string by plain string interpolation.
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>,t: Throwable) {
                handler(null)
                println(t.message)
            }

            // return@riskyCode leaves only this lambda, after handler has already been called.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {
                // string() reads the whole reply, and body() is null when Retrofit sees an
                // unsuccessful response.
                var body = response.body()?.string()
                if(body!=null && body.length > 0){
                    // A one-character body makes substring(1, 0) throw, and that is caught below
                    // as a null result.
                    try{
                        // The JSON object is wrapped in one extra character on each side
                        body = body.substring(1, body.length - 1)
                        val json = JSONObject(body)

                        // A missing flag makes get throw, which also ends in null through the
                        // catch.
                        if(json.get("Video_YESORNO").toString() != "YES"){
                           handler(null)
                            return@riskyCode
                        }
                        val downloadList = ArrayList<DownloadDetails.ResolutionList>()
                        // Keys are numbered from 1. The loop stops at the first missing index, at
                        // the first URL not ending in "?dnt", or after index 99.
                        var i = 1
                        while (i < 100) {
                            if (!json.has("Video_${i}_Url")) {
                                break
                            }
                            val videoUrl = json.get("Video_${i}_Url").toString()
                            if(!videoUrl.endsWith("?dnt")) {
                                break
                            }

                            // A value of "1280x720" gives width 1280 and height 720. A malformed
                            // value throws, and the whole parse then yields null.
                            val wh = json.get("Video_${i}_WH").toString().split("x")
                            val width = wh[0].toInt()
                            val height = wh[1].toInt()
                            downloadList.add(DownloadDetails.ResolutionList(height,width,videoUrl,null))
                            i++
                        }
                        val videoTitle = json.get("Video_Title").toString()

                        val poster = json.get("Video_Image").toString()

                        // Size is always 0 here.
                        val size = 0
                        val filePath = File(storagePath, "${fileNameOf(videoTitle)}.mp4").path
                        video =
                            DownloadDetails(filePath, size, downloadList.sortedBy { e->e.height }.toMutableList(), poster, url)
                        handler(video)
                    } catch (e: Exception) {
                        handler(null)
                    }
                } else {
                    handler(null)
                }
            }
        })
    }
}

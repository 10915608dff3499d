/*
 * Asks a remote service for a video's download links and turns its JSON reply into a download
 * entry. startParse queues a GET of dd.php with the page URL as videourl. onResponse strips the
 * characters around the body and reads the numbered Video_N_Url and Video_N_Format_ID fields. It
 * keeps links whose format starts with a number and hands the entry, sorted by height, to the
 * handler. An empty body, any exception while parsing, or a network failure passes null instead.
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

class LiveLeakHelper : DownloadHelper() {

    private var video: DownloadDetails? = null

    fun startParse(url: String, handler: (video: DownloadDetails?) -> Unit) =

        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {
                // Received string
                val body = response.body()?.string()
                // remove surrounding quotations
                if ((body != null) && (body.isNotEmpty())) {
                    try {
                        // The reply is a JSON object wrapped in one character on each side, so the
                        // first and last characters are dropped before parsing.
                        val jsonText = body.substring(1, body.length - 1)
                        val json = JSONObject(jsonText)

                        val linkList = ArrayList<DownloadDetails.ResolutionList>()
                        // Numbering starts at 1, and the loop ends at the first missing index or
                        // "null" URL, so links after a gap are never read.
                        for (x in 1..49) {
                            if (json.has("Video_${x}_Url")) {
                                val link = json["Video_${x}_Url"].toString()
                                if (link!="null") {
                                    var numericResolution:Int
                                    val resolution = json["Video_${x}_Format_ID"].toString()

                                    // Throws for a format shorter than three characters, and the
                                    // catch below turns that into handler(null).
                                    val nRes = resolution.substring(0 ,3)

                                    if (isInteger(nRes))
                                    {
                                        // Only the last character is cut, so "720p" gives 720, and
                                        // "1080p", whose first three characters 108 pass the
                                        // check, gives 1080.
                                        numericResolution = resolution.substring(0, resolution.length - 1).toInt()
                                        linkList.add(DownloadDetails.ResolutionList(null, numericResolution, link, null))
                                    }

                                }
                                else
                                    break
                            }
                            else{
                                break
                            }
                        }
                        // get throws when a key is absent, which also ends in handler(null).
                        val title = json["Video_Title"].toString()
                        val image = json["Video_Image"].toString()
                        val path = "${fileNameOf(title)}.mp4"
                        val fn = File(storagePath, path).path
                        val sortedLinkList = linkList.sortedBy { it.height }.toMutableList()
                        video = DownloadDetails(fn, 0, sortedLinkList, image, url)
                        handler(video)
                    }
                    catch (e: Exception) {
                        println(e.message)
                        handler(null)
                    }
                } else handler(null)

            }

            //called when the network requests fails
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null)
                println( "ON Fail" + t.message)
            }
        })

    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    private fun isInteger(formatId: String): Boolean {
        return try {
            Integer.parseInt(formatId)
            true
        } catch (e: Exception) {
            false
        }
    }
}

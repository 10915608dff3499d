/*
 * Asks an endpoint reached through interFaceBuilder for the MP4 variants of a video URL and
 * reports them as one DownloadDetails, or null on any failure. The request is enqueued
 * asynchronously, and handler runs from the Retrofit callback. The numbered Video_i entries of the
 * parsed JSON become resolution entries, which are deduplicated by height and sorted ascending
 * before being stored in video.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VimeoHelper : DownloadHelper(){
    private var video: DownloadDetails ? = null
    fun startParse(url: String , handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler(null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val responseData : String? = response.body()?.string()
                // A null or empty body reports null.
                if(responseData != null && responseData.isNotEmpty()){
                    try {
                        // The JSON object comes wrapped in one extra character on each side
                        val jsonText = responseData.substring(1, responseData.length - 1)
                        val json = JSONObject(jsonText)
                        val urls = arrayListOf<DownloadDetails.ResolutionList>()
                        // Entries are read from index 1 upward, and the loop stops at the first
                        // missing Video_i_Url or after index 49, so a gap hides every later entry.
                        var i = 1
                        while (i < 50){
                            if (json.has("Video_${i}_Url")) {
                                val url = json["Video_${i}_Url"].toString()
                                if(url.contains(".mp4", true)) {
                                    // Video_i_WH holds width and height joined by x; for example
                                    // "1280x720" gives width 1280 and height 720. A malformed
                                    // value throws and lands in the catch below.
                                    val resInt = json["Video_${i}_WH"].toString().split("x").toTypedArray()
                                    val width = resInt[0].toInt()
                                    val height = resInt[1].toInt()
                                    urls.add(DownloadDetails.ResolutionList(
                                            height,
                                            width,
                                            url,
                                            null))
                                }
                            }
                            else break
                            i++
                        }
                        val title = json["Video_Title"].toString()
                        val image = json["Video_Image"].toString()
                        if(urls.isEmpty()){
                            handler(null)
                        }else {
                            val file = File(storagePath, fileNameOf("$title.mp4"))
                            val seen = HashSet<Int?>()
                            // HashSet.add returns false for a height already seen, so only the
                            // first entry for each height survives. Heights 720, 360, 720 keep the
                            // first 720 and the 360, and the sort then orders them 360, 720.
                            val filtered = urls.filter { seen.add(it.height) }
                            video = DownloadDetails(
                                    file.path,
                                    0,
                                    filtered.sortedBy { it.height }.toMutableList(),
                                    image,
                                    url)
                            handler(video)
                        }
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

    private fun fileNameOf(name: String): String =
            name.replace('/', '_').replace('\\', '_')

}

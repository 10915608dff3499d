/*
 * Turns a news video page into a DownloadDetails by way of an asynchronous HTTP call made through
 * interFaceBuilder. The response body has its first and last characters removed and is read as
 * JSON. Numbered Video_N_Url and Video_N_WH keys become resolution entries, and each link is first
 * replaced by its redirect target. The title and image keys complete the record, which is stored
 * in video and passed to the handler. An empty body, a parse error or a network failure gives the
 * handler null instead.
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
import java.net.HttpURLConnection
import java.net.URL

class NbcNewsHelper:DownloadHelper(){

    private var video: DownloadDetails? = null



    fun startParse(site_url:String,handler:(DownloadDetails?)->Unit){


        interFaceBuilder.get("dd.php?videourl=$site_url").enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {

                val result = response.body()?.string()
                // An empty or missing body reports null.
                if(result!=null&&result.isNotEmpty()){

                    try {
                        // Strip the characters wrapping the JSON object
                        val jsonText = result.substring(1,result.length-1)


                        val json = JSONObject(jsonText)

                        val resolutionLists: MutableList<DownloadDetails.ResolutionList> = mutableListOf()
                        var index = 1
                        // Keys are tried from Video_1 up to Video_49. The loop stops at the first
                        // missing key or at a value that prints as null.
                        while (index < 50 && json.has("Video_" + index + "_Url")) {
                            var url = json.get("Video_" + index + "_Url").toString()
                            if (url == "null") break
                            // A value such as 640x360 gives width 640 and height 360. A value with
                            // no x, or with a non-number, throws and ends the whole parse with
                            // null.
                            val widthHeight = json.get("Video_" + index + "_WH").toString().split("x")
                            val width = widthHeight[0].toInt()
                            val height = widthHeight[1].toInt()
                            // Resolve the redirect target of the video link
                            // A link that fails or does not redirect is kept as it is.
                            val thread = Thread { riskyCode {

                                // Redirects are not followed, so the Location header of the first
                                // response is read. The thread is joined at once, so each lookup
                                // blocks the callback until it ends.
                                val connection = URL(url).openConnection()
                                (connection as HttpURLConnection).instanceFollowRedirects = false
                                connection.connect()
                                url = connection.getHeaderField("Location") ?: url
                            } }
                            thread.start()
                            thread.join()
                            resolutionLists.add(DownloadDetails.ResolutionList(height, width, url, null))
                            index++

                        }

                        // A missing title or image key throws here, which gives a null result even
                        // when links were found.
                        val title = json.get("Video_Title").toString()
                        val thumb = json.get("Video_Image").toString()
                        if(resolutionLists.isEmpty()){
                            handler(null)
                            return@riskyCode
                        }else {
                            val file = File(storagePath, File("$title.mp4").name)
                            // Of entries with equal height, the first one seen is kept, and the
                            // rest are sorted ascending: heights 720, 360, 720 become 360, 720.
                            video = DownloadDetails(
                                file.path,
                                0, resolutionLists
                                    .distinctBy { it.height }
                                    .sortedBy { it.height }
                                    .toMutableList(),
                                thumb,
                                site_url
                            )
                        }

                    }catch (e:Exception){

                        System.out.println(e.message)

                        handler(null)
                        return@riskyCode
                    }

                    handler(video)

                } else {
                    handler(null)
                }

            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null)
                System.out.println("ON Fail"+t.message)
            }
        })

    }

}

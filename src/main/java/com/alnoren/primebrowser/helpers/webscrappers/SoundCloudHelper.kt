/*
 * Sends the page URL to the dd.php endpoint through interFaceBuilder and reads a JSON object
 * wrapped in one extra character on each side. A non-"null" download URL becomes one
 * DownloadDetails entry with an .mp3 path and no known resolution. Handler gets null on network
 * failure, on an empty body, or when the URL is null. It uses a Retrofit callback rather than its
 * own thread.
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

class SoundCloudHelper : DownloadHelper() {

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {
                // The body can be read only once, so it is kept as a string here.
                var body = response.body()?.string()
                var video: DownloadDetails? = null
                if (body != null && body.length > 0) {
                    // Strip the wrapping first and last characters around the JSON object
                    body = body.substring(1, body.length - 1)
                    val jsonObj = JSONObject(body)
                    val videoDownloadUrl = jsonObj.get("Video_DownloadURL").toString()
                    // Both a JSON null and the text "null" turn into the string "null", so either
                    // one sends null to handler.
                    if (videoDownloadUrl != "null") {
                        val videoTitle = jsonObj.get("Video_Title").toString()
                        val videoImage = jsonObj.get("Video_Image").toString()
                        // The title names an .mp3 file in the download folder, with path
                        // separators replaced; resolution stays unknown.
                        val path = File(storagePath, "${videoTitle.replace('/', '_').replace('\\', '_')}.mp3").path
                        video = DownloadDetails(path, 0, mutableListOf(DownloadDetails.ResolutionList(null, null, videoDownloadUrl, null)), videoImage, url)
                        handler(video)
                    } else {
                        handler(null)
                    }
                }else {
                    handler(null)
                }
            }

            // Any transport error reports null.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null)
            }
        })
    }
}

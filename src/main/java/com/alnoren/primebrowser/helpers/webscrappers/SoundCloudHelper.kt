package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SoundCloudHelper : DownloadHelper() {

    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        interFaceBuilder.get("dd.php?videourl=$url").enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) = riskyCode {
                var body = response.body()?.string()
                var video: DownloadDetails? = null
                if (body != null && body.length > 0) {
                    // Strip the wrapping first and last characters around the JSON object
                    body = body.substring(1, body.length - 1)
                    val jsonObj = JSONObject(body)
                    val videoDownloadUrl = jsonObj.get("Video_DownloadURL").toString()
                    // A JSON null converts to the string "null", meaning no download link.
                    if (videoDownloadUrl != "null") {
                        val videoTitle = jsonObj.get("Video_Title").toString()
                        val videoImage = jsonObj.get("Video_Image").toString()
                        // The title is passed where the other helpers pass a storage path;
                        // resolution stays unknown.
                        video = DownloadDetails(videoTitle, 0, mutableListOf(DownloadDetails.ResolutionList(null, null, videoDownloadUrl, null)), videoImage, url)
                        handler(video)
                    } else {
                        handler(null)
                    }
                }else {
                    handler(null)
                }
            }

            // Network failures are not reported; the handler is not called.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
        })
    }
}

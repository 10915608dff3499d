/*
 * Asks the backend from interFaceBuilder to resolve a video URL through dd.php and builds download
 * details from the JSON it returns. The call is queued with Retrofit, so the result comes in
 * onResponse or onFailure, and each of these reports to the handler. A successful parse yields at
 * most one link, and the details are stored in video before the handler gets them.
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

class BiliBliHelper : DownloadHelper() {
    /**
     * Holds the last parsed details and is set only after a successful parse.
     */
    private var video: DownloadDetails? = null

    /**
     * Replaces path separators so the title stays one file name, e.g. "a/b" becomes "a_b".
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    fun startParse(
        url: String,
        handler: (DownloadDetails?) -> Unit
    ) {
        // Response arrives on the callback; every path below calls the handler once, with null for
        // an empty or null body.
        interFaceBuilder
            .get("dd.php?videourl=$url")
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    handler(null)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) = riskyCode {
                    // Retrofit gives a null body for an unsuccessful response, so an HTTP error
                    // status also ends in handler(null).
                    val body = response.body()?.string()
                    if (body != null && body.isNotEmpty()) {
                        try {
                            // Drops one leading and one trailing character before parsing. A
                            // one-character body or text that is not JSON reports null.
                            val jsonText =
                                body.substring(1, body.length - 1)
                            val json = JSONObject(jsonText)
                            val linkList =
                                mutableListOf<DownloadDetails.ResolutionList>()
                            // A missing key throws and is caught below. A JSON null reads back as
                            // the text "null", which the next check filters out.
                            val video1Url =
                                json["Video_1_Url"].toString()
                            if (video1Url != "null")
                                // The only link gets a fixed height of 720 and no width.
                                linkList.add(
                                    DownloadDetails.ResolutionList(
                                        720,
                                        null, video1Url, null
                                    )
                                )
                            val title =
                                json["Video_Title"].toString()
                            val image =
                                json["Video_Image"].toString()

                            // When the URL was "null" the list is empty, yet the details are still
                            // built and handed on.
                            this@BiliBliHelper.video =
                                DownloadDetails(
                                    File(
                                        storagePath,
                                        fileNameOf(title) + ".mp4"
                                    ).path, 0, linkList
                                        .sortedBy { it.height }.toMutableList(), image,
                                    url
                                )
                            handler(this@BiliBliHelper.video)
                        } catch (e: Exception) {
                            handler(null)
                        }

                    } else handler(null)

                }

            })
    }

}

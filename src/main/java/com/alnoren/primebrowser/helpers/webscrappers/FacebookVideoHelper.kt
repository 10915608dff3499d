/*
 * Turns a page URL into a list of downloadable SD stream variants with real dimensions, using the
 * same backend request as the other JSON-based helper. startParse enqueues the call, and
 * onResponse unwraps the body and scans the numbered Video_N entries. It keeps those whose format
 * contains the dash_sd_src marker and whose dimensions parse, then sorts and de-duplicates them
 * into a DownloadDetails that is stored in video and passed to handler. Failures are only printed,
 * and handler is not called when no variant qualifies.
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

class FacebookVideoHelper : DownloadHelper() {

    private var video: DownloadDetails? = null
    fun startParse(
        url: String,
        handler: (DownloadDetails) -> Unit
    ) {
        interFaceBuilder
            .get("dd.php?videourl=$url")
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) = riskyCode {
                    val body = response.body()?.string()
                    // A null or empty body ends the callback without calling handler.
                    if (body != null && body.isNotEmpty()) {
                        // The response wraps the JSON object in one extra character on each side
                        val json = body.substring(1, body.length - 1)
                        val jsonObject = JSONObject(json)
                        // Exceptions from missing keys or non-numeric dimensions are caught here
                        // and only printed, so handler is skipped.
                        try {
                            val resolutionList = mutableListOf<ResolutionList>()
                            var index = 1
                            while (index < 100) {
                                if (!jsonObject.has("Video_" + index + "_Url")) {
                                    break
                                }
                                val key = jsonObject.getString("Video_" + index + "_Format")
                                // Only entries whose format string contains this exact marker are
                                // considered; all others just advance index.
                                if (key.contains("dash_sd_src - unknown")) {
                                    val link = jsonObject.get("Video_" + index + "_Url").toString()
                                    // A JSON null stringifies as "null", and it ends the whole
                                    // scan, so later entries are never read.
                                    if (link == "null") {
                                        break
                                    }
                                    var width: Int = 0
                                    var height: Int = 0
                                    val heightTemp =
                                        jsonObject.get("Video_" + index + "_WH").toString()
                                    // Dimensions come as "<width>x<height>"
                                    if (heightTemp.contains("x")) {
                                        // For example, "640x360" splits into width 640 and height
                                        // 360. A value without an x adds nothing.
                                        val heightArr = heightTemp.split("x").toTypedArray()
                                        height = heightArr[1].toInt()
                                        width = heightArr[0].toInt()
                                        resolutionList.add(
                                            ResolutionList(
                                                height,
                                                width,
                                                link, null
                                            )
                                        )
                                    }
                                }
                                index++
                            }
                            // Title and image are read before the empty check, so a response
                            // missing either key throws into the catch even when variants were
                            // found.
                            val name = jsonObject.get("Video_Title").toString().replace("/", " ")
                            val image = jsonObject.get("Video_Image").toString()
                            if (resolutionList.isNotEmpty()) {
                                val path = File(storagePath, "$name.mp4").path
                                // After sorting by ascending height, distinctBy keeps the first
                                // entry for each width, which is the lowest height for that width.
                                // For example, 640x360 and 640x480 reduce to 640x360.
                                video = DownloadDetails(
                                    path,
                                    0,
                                    resolutionList.sortedBy { it.height }
                                        .distinctBy { it.width }.toMutableList(),
                                    image,
                                    url
                                )
                                handler(video!!)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                    }
                }
            })
    }

}
